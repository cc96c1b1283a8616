/*
 * onCreate loads the instance's stored responses, or starts an empty RSurvey. It then reads or
 * downloads the survey definition on a background thread and builds the screen from it on the main
 * thread. show adds a bold text view and a QuestionAnswers per question. Each QuestionAnswers
 * builds its rows through a PicklistAdapter; on every choice change the adapter reports, it puts a
 * new RAnswer into the single RSurvey all questions share and rewrites the stored file. The
 * changed flag links saving to uploading: only a pause after a successful save starts
 * UploadIntentService.
 */
package com.zenlavo.pollingsdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.QuestionResponse;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice.ANSWER_STATE;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.SurveyStorage;
import com.zenlavo.pollingsdk.sync.UploadIntentService;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's survey screen (PollingSDK.launchSurvey): the questions of a survey, each with its
 * choices as a picklist. The definition is the one DownloadIntentService keeps, downloaded here
 * when it is not there yet. Every change of an answer is kept at once, with a new version, as the
 * respondent's responses of the response instance (survey id and context, the extras); leaving the
 * screen hands them to UploadIntentService, which sends them when there is a network (and
 * NetworkChangeReciever starts it again when the network comes back).
 */
public class SurveyActivity extends Activity {

    private static final String TAG = "CVT_Polling" + SurveyActivity.class;

    public static final String EXTRA_SURVEY_ID = "com.zenlavo.pollingsdk.surveyId";
    public static final String EXTRA_CONTEXT = "com.zenlavo.pollingsdk.context";

    /**
     * Built from the extras; a missing context extra becomes "" through ResponseInstanceKey.
     */
    private ResponseInstanceKey key;
    private SurveyStorage storage;
    /**
     * One RSurvey for the whole screen, shared by every QuestionAnswers; each save writes all of
     * it.
     */
    private RSurvey<RAnswerSet, RAnswer> responses;
    private LinearLayout questionsView;
    /**
     * Set by each successful save and cleared by onPause, so an upload starts only when something
     * was stored since the last pause.
     */
    private boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = new ResponseInstanceKey(getIntent().getStringExtra(EXTRA_SURVEY_ID), getIntent().getStringExtra(EXTRA_CONTEXT));
        storage = new SurveyStorage(this);
        String stored = storage.getRSurvey(key);
        // A missing file, or a parse that yields null, leads to a fresh RSurvey whose id is the
        // survey id and whose answer set is keyed by the context.
        responses = stored != null ? JSONHelper.<RAnswerSet, RAnswer>parseRSurvey(stored) : null;
        if (responses == null) {
            responses = new RSurvey<RAnswerSet, RAnswer>(key.getSurveyId());
            responses.setAnswerSet(new RAnswerSet(key.getContext()));
        }

        ScrollView scroll = new ScrollView(this);
        questionsView = new LinearLayout(this);
        questionsView.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(questionsView);
        setContentView(scroll);

        // The file read and the blocking network call run in doInBackground; onPostExecute runs on
        // the main thread, where the views are built.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String definition = storage.getSurvey(key.getSurveyId());
                // The stored definition is used first. The network is asked only when none is on
                // disk, and a downloaded definition is stored so the next opening reads it from
                // disk. A failed store is only logged, and the downloaded text is still shown.
                if (definition == null) {
                    NetworkResponse response = Network.getSurvey(key.getSurveyId());
                    // Any other code, including 0 when the server could not be reached, leaves the
                    // definition null, and show then displays the not-available message.
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getBody() != null) {
                        definition = response.getBody();
                        try {
                            storage.storeSurvey(key.getSurveyId(), definition);
                        } catch (FailedToSave failedToSave) {
                            if (Logger.E) {
                                Logger.e(TAG, "failed to save survey " + key.getSurveyId(), failedToSave);
                            }
                        }
                    }
                }
                return definition;
            }

            @Override
            protected void onPostExecute(String definition) {
                show(definition);
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Example: two answer changes followed by a pause start the service once; a second pause
        // with no change in between starts nothing.
        if (changed) {
            changed = false;
            startService(new Intent(this, UploadIntentService.class));
        }
    }

    private void show(String definition) {
        // No definition, or a definition that parseQuestions cannot turn into questions, ends in
        // the message with no questions shown.
        List<Question> questions = definition != null ? JSONHelper.parseQuestions(definition) : null;
        if (questions == null) {
            TextView message = new TextView(this);
            message.setText(R.string.survey_not_available);
            questionsView.addView(message);
            return;
        }
        try {
            // A definition without "name" gives an empty title.
            setTitle(new JSONObject(definition).optString("name", ""));
        } catch (JSONException e) {
            // parseQuestions read it already
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        // getDimension gives pixels as a float; the cast drops the fraction.
        int padding = (int) getResources().getDimension(R.dimen.survey_large_padding);
        for (Question question : questions) {
            TextView text = new TextView(this);
            text.setText(question.getText());
            text.setTypeface(Typeface.DEFAULT_BOLD);
            // There is no bottom padding, so the choice rows follow straight under the question
            // text.
            text.setPadding(padding, padding, padding, 0);
            questionsView.addView(text);
            LinearLayout choices = new LinearLayout(this);
            choices.setOrientation(LinearLayout.VERTICAL);
            questionsView.addView(choices);
            // Not kept in a field; the adapter it creates holds it as its listener.
            new QuestionAnswers(question, inflater, choices);
        }
    }

    /**
     * Serializes the whole RSurvey and replaces the file. On FailedToSave the flag is left as it
     * was, so a failed write by itself starts no upload. The change stays in memory and goes out
     * with the next successful save.
     */
    private void save() {
        try {
            storage.storeRSurvey(key, JSONHelper.serializeRSurvey(responses));
            changed = true;
        } catch (FailedToSave failedToSave) {
            if (Logger.E) {
                Logger.e(TAG, "failed to save the answers of " + key, failedToSave);
            }
        }
    }

    /**
     * The answer to one question: each change replaces it with a new version holding the change.
     */
    private class QuestionAnswers implements AbstractPicklistAdapter.OnChoiceChangeListener {
        private final Question question;
        /**
         * Each choice's row, in question order; PicklistAdapter.getNAView finds the N/A row
         * through getChoiceViews.
         */
        private final Map<Choice, View> choiceViews = new LinkedHashMap<Choice, View>();
        private final PicklistAdapter adapter;

        QuestionAnswers(Question question, LayoutInflater inflater, ViewGroup container) {
            this.question = question;
            adapter = new PicklistAdapter(SurveyActivity.this, this, inflater,
                    new QuestionResponse(question, responses.getAnswer(question.getId())), container);
            for (int i = 0; i < question.getChoices().size(); i++) {
                View row = adapter.getView(i);
                choiceViews.put(question.getChoices().get(i), row);
                container.addView(row);
            }
        }

        @Override
        public void onSaveAnswer(UUID uuid, ANSWER_STATE ansState, Object value, Choice.choiceTypeEnum choiceTypeEnum) {
            RAnswer previous = responses.getAnswer(question.getId());
            // Version example: a previous answer at version 3 gives 4; no previous answer, or one
            // without a version, gives 1.
            RAnswer answer = new RAnswer(question.getId(), previous != null && previous.getVersion() != null ? previous.getVersion() + 1 : 1L);
            if (previous != null) {
                // A new RAnswer is built instead of changing the previous one; copying its choice
                // states keeps the other choices' entries.
                answer.getChoices().putAll(previous.getChoices());
            }
            // This choice's entry is replaced, not removed: unchecking choice X leaves X stored as
            // NOT_SELECTED.
            answer.getChoices().put(uuid, new RAnswerChoice(ansState, value, choiceTypeEnum));
            responses.putAnswer(answer);
            // putAnswer comes before save so the serialized RSurvey holds this version. setAnswer
            // points the adapter at the same answer, so its view of the answer matches what was
            // stored.
            adapter.setAnswer(answer);
            save();
        }

        @Override
        public Map<Choice, View> getChoiceViews() {
            return choiceViews;
        }
    }

    /**
     * A question's choices as rows (layout survey_choice): a tap checks or unchecks one; a text
     * choice, once checked, shows its field, whose text is kept as the choice's value.
     */
    static class PicklistAdapter extends AbstractPicklistAdapter {

        PicklistAdapter(Context activity, OnChoiceChangeListener listener, LayoutInflater inflater,
                        QuestionResponse questionResponse, ViewGroup containerView) {
            super(activity, listener, inflater, questionResponse, containerView);
        }

        void setAnswer(RAnswer answer) {
            mQuestionResponse = new QuestionResponse(mQuestionResponse.getQuestion(), answer);
        }

        @Override
        protected Choice getNAChoice() {
            // Returns the first choice whose value is exactly "N/A"; null when the question has
            // none.
            for (Choice choice : mChoices) {
                if ("N/A".equals(choice.getValue())) {
                    return choice;
                }
            }
            return null;
        }

        @Override
        protected View getNAView() {
            Choice na = getNAChoice();
            return na != null ? mChoiceChangeListener.getChoiceViews().get(na) : null;
        }

        @Override
        protected View getView(int position) {
            final Choice choice = mChoices.get(position);
            View row = mInflater.inflate(R.layout.survey_choice, mContainerView, false);
            // The row's index into mChoices is kept on the row, and the adapter itself takes the
            // row's clicks.
            row.setTag(position);
            row.setOnClickListener(this);
            ((TextView) row.findViewById(R.id.text)).setText(choice.getValue());
            RAnswer answer = mQuestionResponse.getrAnswer();
            RAnswerChoice saved = answer != null ? answer.getAnswerForChoice(choice.getId()) : null;
            // Only a saved SELECTED state checks the row; no entry and NOT_SELECTED both show it
            // unchecked.
            boolean selected = saved != null && saved.getState() == ANSWER_STATE.SELECTED;
            final ImageView checkBox = (ImageView) row.findViewById(R.id.checkbox);
            // The checkbox tag carries the live state: handleCheck and handleUncheck change it,
            // and afterTextChanged reads it.
            checkBox.setTag(selected ? ANSWER_STATE.SELECTED : ANSWER_STATE.NOT_SELECTED);
            // INVISIBLE rather than GONE keeps the checkbox's space, so checked and unchecked rows
            // keep the same layout.
            checkBox.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            if (choice.getChoiceTypeEnum() == Choice.choiceTypeEnum.SHORT_TEXT) {
                EditText editText = (EditText) row.findViewById(R.id.edittext);
                if (saved != null && saved.getValue() != null) {
                    // Saved text is restored before the watcher is added, so restoring it does not
                    // call onSaveAnswer.
                    editText.setText(saved.getValue().toString());
                }
                editText.setVisibility(selected ? View.VISIBLE : View.GONE);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only a checked row saves, and it saves on every edit: typing "abc" makes
                        // three calls, three new versions and three file writes.
                        if (checkBox.getTag() == ANSWER_STATE.SELECTED) {
                            mChoiceChangeListener.onSaveAnswer(choice.getId(), ANSWER_STATE.SELECTED, s.toString(), choice.getChoiceTypeEnum());
                        }
                    }
                });
            }
            setChoiceSelectedState(row, selected);
            return row;
        }

        @Override
        protected void handleCheck(ChoiceViewHolder viewHolder) {
            viewHolder.checkBox.setTag(ANSWER_STATE.SELECTED);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            setChoiceSelectedState(viewHolder.choiceView, true);
        }

        @Override
        protected void handleUncheck(Choice choice, boolean didNotShowKeyboard) {
        }

        @Override
        protected void handleUncheck(ChoiceViewHolder viewHolder) {
            viewHolder.checkBox.setTag(ANSWER_STATE.NOT_SELECTED);
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            setChoiceSelectedState(viewHolder.choiceView, false);
        }

        @Override
        protected void handleUncheckBySingleCheck(ChoiceViewHolder viewHolder, boolean didNotShowKeyboard) {
            // Besides unchecking, hides the row's text field.
            handleUncheck(viewHolder);
            viewHolder.editText.setVisibility(View.GONE);
        }

        @Override
        protected void handleShortTextPreAnswer(ChoiceViewHolder viewHolder, boolean becameChecked) {
            // Shows the field when the choice became checked and hides it otherwise; its text
            // stays in the field.
            viewHolder.editText.setVisibility(becameChecked ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void handleShortTextPostAnswer(ChoiceViewHolder viewHolder, boolean becameChecked) {
        }
    }
}
