/*
 * Drives the choice rows of a pick-list question: it is the click listener for each row and
 * toggles that row's selected state. On each click it enforces the question's maximum number of
 * responses, saves the answer through OnChoiceChangeListener, and clears other rows when the
 * question takes one answer or the N/A choice is picked. Each checkbox ImageView's tag holds its
 * row's ANSWER_STATE, and each row view's tag holds its index into mChoices. mSelectedCount starts
 * from the stored RAnswer and is adjusted on every click. Subclasses supply the N/A row, the row
 * views and the visual reactions through the abstract handle* hooks and an overridable animate.
 */
package com.zenlavo.pollingsdk.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.QuestionResponse;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Choice.choiceTypeEnum;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice.ANSWER_STATE;
import com.zenlavo.pollingsdk.utils.ViewUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractPicklistAdapter implements View.OnClickListener {

    public static final String TAG = "CVT_Polling" + AbstractPicklistAdapter.class;
    protected OnChoiceChangeListener mChoiceChangeListener;
    protected LayoutInflater mInflater;
    protected QuestionResponse mQuestionResponse;
    protected List<Choice> mChoices;
    /**
     * A Context, used for toasts, resources and showing or hiding the keyboard.
     */
    protected Context mActivity;
    protected ViewGroup mContainerView;
    /**
     * Number of currently selected choices, checked against getMaxResponses before a new selection
     * is accepted.
     */
    protected int mSelectedCount = 0;

    /**
     * The question response must already hold its question; the choice list is read once here, so
     * row tags index into this list.
     */
    public AbstractPicklistAdapter(Context activity, OnChoiceChangeListener inListener, LayoutInflater inflater, QuestionResponse inQuestionResponse, ViewGroup inContainerView) {
        mActivity = activity;
        mChoiceChangeListener = inListener;
        mInflater = inflater;
        mQuestionResponse = inQuestionResponse;
        mChoices = mQuestionResponse.getQuestion().getChoices();
        mContainerView = inContainerView;
        // Must run after mQuestionResponse and mChoices are assigned, since the count reads both.
        mSelectedCount = getSelectedCount();
    }

    /**
     * Counts the choices whose stored RAnswerChoice is SELECTED. A missing RAnswer, or no entry
     * for a choice, counts that choice as unselected, so a fresh question yields 0.
     */
    private int getSelectedCount() {
        int selectedCount = 0;
        for (Choice choice : mChoices) {
            RAnswer rAnswer = mQuestionResponse.getrAnswer();
            if (null != rAnswer) {
                RAnswerChoice rAnswerChoice = rAnswer.getAnswerForChoice(choice.getId());
                if (null != rAnswerChoice && rAnswerChoice.getState() == RAnswerChoice.ANSWER_STATE.SELECTED) {
                    ++selectedCount;
                }
            }
        }
        return selectedCount;
    }

    /**
     * Handles a tap on a choice row. The new state is the opposite of the checkbox tag, so a null
     * or NOT_SELECTED tag makes the tap a selection. The count check runs first and may veto the
     * tap before anything is saved. Saving reports whether the keyboard stayed hidden, and that
     * result is passed on to the view updates.
     */
    @Override
    public void onClick(View view) {
        // The row's tag must be an Integer index into mChoices; a missing tag fails on unboxing.
        int posInChoices = (Integer) view.getTag();
        Choice choice = mChoices.get(posInChoices);
        ImageView checkBox = (ImageView) view.findViewById(R.id.checkbox);
        ANSWER_STATE ansState = (checkBox.getTag() == ANSWER_STATE.SELECTED) ? ANSWER_STATE.NOT_SELECTED : ANSWER_STATE.SELECTED;

        boolean becameChecked = (ansState == ANSWER_STATE.SELECTED) ? true : false;
        if (!hasCorrectCountForSelectedChoices(choice, ansState))
            return;

        TextView textView = (TextView) view.findViewById(R.id.text);
        EditText editText = (EditText) view.findViewById(R.id.edittext);

        ChoiceViewHolder viewHolder = new ChoiceViewHolder(view, checkBox, textView, editText);
        boolean didNotShowKeyboard = saveAnswer(choice, ansState, becameChecked, editText, viewHolder);
        updateCheckBoxes(choice, becameChecked, viewHolder, didNotShowKeyboard);

    }

    /**
     * Rejects a new selection when the question allows other than one answer and mSelectedCount
     * already equals the maximum, and shows a toast naming the limit. For example, with a maximum
     * of 3 and 3 rows ticked, a fourth tick is refused; unticking always passes. Single-answer
     * questions and the N/A choice skip the check, because selecting them clears the other rows.
     * An accepted selection under the check increments mSelectedCount here, before the answer is
     * saved.
     */
    private boolean hasCorrectCountForSelectedChoices(Choice choice, ANSWER_STATE ansState) {
        if (mQuestionResponse.getQuestion().getMaxResponses() != 1 && !(choice.getValue().equals("N/A"))) {
            if (mSelectedCount == mQuestionResponse.getQuestion().getMaxResponses() && ansState == ANSWER_STATE.SELECTED) {
                // The toast uses a custom view inflated from survey_required_popup, with the
                // maximum count formatted into survey_picklist_max.
                Toast toast = new Toast(mActivity);
                toast.setDuration(Toast.LENGTH_SHORT);
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View requiredView = inflater.inflate(R.layout.survey_required_popup, null);
                TextView requiredText = (TextView) requiredView.findViewById(R.id.required_text);
                requiredText.setText(String.format(mActivity.getResources().getString(R.string.survey_picklist_max), mQuestionResponse.getQuestion().getMaxResponses()));
                toast.setView(requiredView);
                toast.show();
                return false;
            } else if (ansState == ANSWER_STATE.SELECTED) {
                ++mSelectedCount;
            }
        }
        return true;
    }

    /**
     * Applies the view and count changes after the tap's answer has been saved; didNotShowKeyboard
     * is forwarded to the subclass hooks for every row it clears.
     */
    private void updateCheckBoxes(Choice choice, boolean becameChecked, ChoiceViewHolder viewHolder, boolean didNotShowKeyboard) {
        if (becameChecked) {
            handleCheck(viewHolder);
            animate(choice, viewHolder.checkBox, viewHolder.labelText, true);
            // When the question takes one answer, or N/A was picked, every other row in the
            // listener's view map is cleared; unselectChoice leaves rows that are already
            // unselected untouched.
            if (mQuestionResponse.getQuestion().getMaxResponses() == 1 || choice.getValue().equals("N/A")) {
                for (Choice choiceIter : mChoiceChangeListener.getChoiceViews().keySet()) {
                    // Compares by reference, so the clicked Choice from mChoices must be the same
                    // object as its key in the view map to be skipped.
                    if (choice != choiceIter) {
                        View choiceViewIter = mChoiceChangeListener.getChoiceViews().get(choiceIter);
                        unselectChoice(choiceViewIter, choiceIter, didNotShowKeyboard);
                    }
                }
            }
            // Picking N/A leaves it as the only selection, so the count is reset to 1 rather than
            // incremented.
            if (choice.getValue().equals("N/A")) {
                mSelectedCount = 1;
            } else {
                /**
                 * A regular choice was checked: clear the N/A choice, and once
                 * N/A is unselected let the subclass react for this choice
                 */
                View choiceView = getNAView();
                if (null != choiceView) {
                    // Read before unselectChoice, because that call flips the tag.
                    boolean wasNASelected = choiceView.findViewById(R.id.checkbox).getTag() == ANSWER_STATE.SELECTED;
                    unselectChoice(choiceView, getNAChoice(), didNotShowKeyboard);
                    // True both for an N/A row just cleared and for one already tagged
                    // NOT_SELECTED; a row whose tag was never set skips the hook.
                    if (choiceView.findViewById(R.id.checkbox).getTag() == ANSWER_STATE.NOT_SELECTED) {
                        if (wasNASelected) {
                            // Example: with N/A selected the count is 1; ticking a regular choice
                            // on a multi-answer question raises it to 2 in
                            // hasCorrectCountForSelectedChoices, and dropping N/A here brings it
                            // back to 1.
                            --mSelectedCount;
                        }
                        handleUncheck(choice, didNotShowKeyboard);
                    }
                }
            }
        } else {
            // Unticking: the subclass hook and the reverse animation run for the tapped row.
            handleUncheck(viewHolder);
            animate(choice, viewHolder.checkBox, viewHolder.labelText, false);

            // Only multi-answer questions keep a running count, matching the increment in
            // hasCorrectCountForSelectedChoices; with a maximum of 3 and two rows ticked,
            // unticking one leaves 1.
            if (mQuestionResponse.getQuestion().getMaxResponses() > 1) {
                --mSelectedCount;
            }
        }
    }

    /**
     * Returns true unless the keyboard was shown. On selection it shows the keyboard for the row's
     * text field; on deselection it hides it for the whole container.
     */
    private boolean showOrHideKeyboard(boolean becameChecked, EditText editText) {
        boolean didNotShowKeyboard = true;
        if (becameChecked) {
            // Show the keyboard for the text entry on selection
            ViewUtils.showKeyboard(mActivity, editText);
            didNotShowKeyboard = false;
        } else {
            ViewUtils.hideKeyboard(mActivity, mContainerView);
        }
        return didNotShowKeyboard;
    }

    /**
     * Saves the new state through the listener with a value that depends on the choice type. It
     * returns whether the keyboard stayed hidden, which can be false only for SHORT_TEXT.
     */
    private boolean saveAnswer(Choice choice, ANSWER_STATE ansState, boolean becameChecked, EditText editText, ChoiceViewHolder viewHolder) {
        boolean didNotShowKeyboard = true;
        switch (choice.getChoiceTypeEnum()) {
            case SHORT_TEXT:
                // For short text the pre-answer hook runs before the keyboard change and the save,
                // and the saved value is the edit field's current text.
                handleShortTextPreAnswer(viewHolder, becameChecked);
                didNotShowKeyboard = showOrHideKeyboard(becameChecked, editText);
                mChoiceChangeListener.onSaveAnswer(choice.getId(), ansState, editText.getText().toString(), choice.getChoiceTypeEnum());
                handleShortTextPostAnswer(viewHolder, becameChecked);
                break;
            case IMAGE_UPLOAD:
                // A null or empty choice value is saved as "" for image uploads.
                String url = !TextUtils.isEmpty(choice.getValue()) ? choice.getValue() : "";
                mChoiceChangeListener.onSaveAnswer(choice.getId(), ansState, url, choice.getChoiceTypeEnum());
                break;
            default:
                mChoiceChangeListener.onSaveAnswer(choice.getId(), ansState, choice.getValue(), choice.getChoiceTypeEnum());
                break;
        }
        return didNotShowKeyboard;
    }

    /**
     * Clears a row only when its checkbox tag is SELECTED, so calling it on an unselected row does
     * nothing. The tag is flipped first, then the subclass hook and the animation run. The answer
     * is saved as NOT_SELECTED with the value already stored for that choice, so existing text or
     * a URL is kept.
     */
    private void unselectChoice(View choiceView, Choice choice, boolean didnotBringUpKeyboard) {
        ImageView checkBoxIter = (ImageView) choiceView.findViewById(R.id.checkbox);
        if (checkBoxIter.getTag() == ANSWER_STATE.SELECTED) {
            checkBoxIter.setTag(ANSWER_STATE.NOT_SELECTED);
            TextView labelTextIter = (TextView) choiceView.findViewById(R.id.text);
            EditText editText = (EditText) choiceView.findViewById(R.id.edittext);

            ChoiceViewHolder viewHolder = new ChoiceViewHolder(choiceView, checkBoxIter, labelTextIter, editText);
            handleUncheckBySingleCheck(viewHolder, didnotBringUpKeyboard);
            animate(choice, checkBoxIter, labelTextIter, false);
            // Requires a stored RAnswer with an entry for this choice; a null from getrAnswer or
            // getAnswerForChoice throws here.
            Object value = mQuestionResponse.getrAnswer().getAnswerForChoice(choice.getId()).getValue();
            mChoiceChangeListener.onSaveAnswer(choice.getId(), ANSWER_STATE.NOT_SELECTED, value, choice.getChoiceTypeEnum());
        }
    }

    /**
     * Returns unstarted animators for the row label's padding and for the checkbox's slide and
     * fade; the caller starts them.
     */
    static class AnimationUtil {
        public static ValueAnimator getLeftPaddingValueAnimator(final TextView textView, final boolean becameChecked) {
            return getLeftPaddingValueAnimator(textView, becameChecked, true);
        }

        /**
         * Animates the left padding between the unchecked value (large for simple pick lists,
         * standard otherwise) and small padding plus the checkmark width, which leaves room for
         * the checkbox. becameChecked sets the direction. Each frame also sets the vertical
         * padding (standard for simple lists, 0 otherwise) and keeps the current right padding.
         */
        public static ValueAnimator getLeftPaddingValueAnimator(final TextView textView, final boolean becameChecked, final boolean isSimplePickListChoice) {
            int notCheckedPadding = isSimplePickListChoice ?
                    (int) textView.getResources().getDimension(R.dimen.survey_large_padding) :
                    (int) textView.getResources().getDimension(R.dimen.survey_standard_padding);
            int checkedPadding = (int) textView.getResources().getDimension(R.dimen.survey_small_padding) +
                    (int) textView.getResources().getDimension(R.dimen.survey_simple_choice_checkmark_width);
            final int verticalPadding = isSimplePickListChoice ?
                    (int) textView.getResources().getDimension(R.dimen.survey_standard_padding) :
                    0;
            int padStart = becameChecked ? notCheckedPadding : checkedPadding;
            int padEnd = becameChecked ? checkedPadding : notCheckedPadding;

            ValueAnimator changePadding = ValueAnimator.ofInt(padStart, padEnd);
            changePadding.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
                    textView.setPadding(animatedValue, verticalPadding, textView.getPaddingRight(), verticalPadding);
                }
            });
            return changePadding;
        }

        public static ValueAnimator getRightPaddingValueAnimator(final TextView textView, final boolean becameChecked) {
            return getRightPaddingValueAnimator(textView, becameChecked, true);
        }

        /**
         * Mirrors the left-padding animator on the right edge, but the checked value is small
         * padding alone, with no room added for the checkmark.
         */
        public static ValueAnimator getRightPaddingValueAnimator(final TextView textView, final boolean becameChecked, final boolean isSimplePickListChoice) {
            int notCheckedPadding = isSimplePickListChoice ?
                    (int) textView.getResources().getDimension(R.dimen.survey_large_padding) :
                    (int) textView.getResources().getDimension(R.dimen.survey_standard_padding);
            final int verticalPadding = isSimplePickListChoice ?
                    (int) textView.getResources().getDimension(R.dimen.survey_standard_padding) :
                    0;
            int checkedPadding = (int) textView.getResources().getDimension(R.dimen.survey_small_padding);
            int padStart = becameChecked ? notCheckedPadding : checkedPadding;
            int padEnd = becameChecked ? checkedPadding : notCheckedPadding;

            ValueAnimator changePadding = ValueAnimator.ofInt(padStart, padEnd);
            changePadding.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
                    textView.setPadding(textView.getPaddingLeft(), verticalPadding, animatedValue, verticalPadding);
                }
            });
            return changePadding;
        }

        /**
         * On check the checkbox slides from one width to the left into place at 0; on uncheck it
         * slides from its current position out by its width. The width is read when the animator
         * is built, so an unlaid-out view gives 0 and no movement.
         */
        public static ObjectAnimator getCheckboxSlideAnimator(final ImageView checkbox, boolean becameChecked) {
            return becameChecked ?
                    ObjectAnimator.ofFloat(checkbox, "translationX", -checkbox.getWidth(), 0) :
                    ObjectAnimator.ofFloat(checkbox, "translationX", -checkbox.getWidth());
        }

        /**
         * Fades the checkbox in on check and out on uncheck, from fixed start values rather than
         * the current alpha.
         */
        public static ObjectAnimator getCheckboxAlphaAnimator(final ImageView checkbox, boolean becameChecked) {
            return becameChecked ?
                    ObjectAnimator.ofFloat(checkbox, "alpha", 0f, 1f) :
                    ObjectAnimator.ofFloat(checkbox, "alpha", 1f, 0f);
        }
    }

    protected int getTextViewStandardPadding(Resources resources) {
        return (int) resources.getDimension(R.dimen.survey_standard_padding);
    }

    protected int getTextViewRightPadding(boolean shouldAnimate, Resources resources) {
        return getTextViewRightPadding(shouldAnimate, resources, true);
    }

    /**
     * Returns the right padding a row ends with after the padding animation: small padding when
     * shouldAnimate is true, otherwise large for simple pick lists and standard for the rest.
     */
    protected int getTextViewRightPadding(boolean shouldAnimate, Resources resources, boolean isSimplePickList) {
        int textViewRightPadding = isSimplePickList ?
                (int) resources.getDimension(R.dimen.survey_large_padding) :
                (int) resources.getDimension(R.dimen.survey_standard_padding);
        textViewRightPadding = shouldAnimate ?
                (int) resources.getDimension(R.dimen.survey_small_padding) :
                textViewRightPadding;
        return textViewRightPadding;
    }

    protected int getTextViewLeftPadding(boolean shouldAnimate, Resources resources) {
        return getTextViewLeftPadding(shouldAnimate, resources, true);
    }

    /**
     * Returns the left padding a row ends with after the padding animation: small padding plus the
     * checkmark width when shouldAnimate is true, otherwise large or standard as in the
     * right-padding helper.
     */
    protected int getTextViewLeftPadding(boolean shouldAnimate, Resources resources, boolean isSimplePickList) {
        int textViewLeftPadding = isSimplePickList ?
                (int) resources.getDimension(R.dimen.survey_large_padding) :
                (int) resources.getDimension(R.dimen.survey_standard_padding);
        textViewLeftPadding = shouldAnimate ?
                (int) resources.getDimension(R.dimen.survey_small_padding) +
                        (int) resources.getDimension(R.dimen.survey_simple_choice_checkmark_width) :
                textViewLeftPadding;
        return textViewLeftPadding;
    }

    /**
     * Empty by default, so no animation runs unless a subclass overrides it; it is called for
     * every check and uncheck, including rows cleared by another selection.
     */
    protected void animate(Choice choice, final ImageView checkBox, final TextView textView, final boolean becameChecked) {
    };

    /**
     * The choice_border view is optional; rows without it are left as they are.
     */
    protected void setChoiceSelectedState(View choiceView, boolean isSelected) {
        ImageView choiceBorder = (ImageView) choiceView.findViewById(R.id.choice_border);
        if (null != choiceBorder)
            choiceBorder.setSelected(isSelected);
    }

    protected abstract Choice getNAChoice();

    protected abstract View getNAView();

    protected abstract View getView(int position);

    protected abstract void handleCheck(ChoiceViewHolder viewHolder);

    /**
     * Called when a regular choice is checked and the N/A row ends up NOT_SELECTED.
     */
    protected abstract void handleUncheck(Choice choice, boolean didNotShowKeyboard);

    protected abstract void handleUncheck(ChoiceViewHolder viewHolder);

    /**
     * Called for rows cleared because another row was selected, not for a row's own untick.
     */
    protected abstract void handleUncheckBySingleCheck(ChoiceViewHolder viewHolder, boolean didNotShowKeyboard);

    /**
     * Runs before the keyboard change and the save of a short-text answer; the post-answer hook
     * runs after the save.
     */
    protected abstract void handleShortTextPreAnswer(ChoiceViewHolder viewHolder, boolean becameChecked);

    protected abstract void handleShortTextPostAnswer(ChoiceViewHolder viewHolder, boolean becameChecked);

    /**
     * Bundles the views of one row, looked up by id; a new holder is built on each click or clear
     * rather than cached.
     */
    protected class ChoiceViewHolder {
        public View choiceView;
        public ImageView checkBox;
        public TextView labelText;
        public EditText editText;

        public ChoiceViewHolder(View choiceView, ImageView checkBox, TextView labelText, EditText editText) {
            this.choiceView = choiceView;
            this.checkBox = checkBox;
            this.labelText = labelText;
            this.editText = editText;
        }
    }

    /**
     * Receives every save made by the adapter and supplies the Choice-to-row map that is used to
     * find the rows to clear.
     */
    public interface OnChoiceChangeListener {
        public void onSaveAnswer(UUID uuid, ANSWER_STATE ansState, Object value, choiceTypeEnum choiceTypeEnum);

        public Map<Choice, View> getChoiceViews();
    }
}
