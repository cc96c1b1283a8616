/*
 * Builds an alert from texts kept in the fragment's arguments. Each text is stored either as a
 * string or as a string resource id under its own key. createBuilder resolves each one through
 * argumentText, where a string beats an id, and adds a title (plain or a custom layout), a
 * message, and positive and negative buttons only for texts that resolve. Button taps go to the
 * delegate, which lives in a field and must be set again after recreation. Set arguments before
 * the dialog is created, since createBuilder reads them once.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * An alert with a title, a message and up to three buttons. Texts are kept in the arguments, as
 * strings or as string resource ids (-1 = none), so they survive recreation. The click delegate is
 * not: a host that recreates the dialog sets it again (by the dialog's tag).
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * String and id variants use separate keys, so both may be present; argumentText prefers the
     * string.
     */
    static final String ARG_TITLE = "title";
    static final String ARG_MESSAGE = "message";
    static final String ARG_POSITIVE = "positiveButton";
    static final String ARG_NEGATIVE = "negativeButton";
    static final String ARG_TITLE_ID = "titleId";
    static final String ARG_MESSAGE_ID = "messageId";
    static final String ARG_POSITIVE_ID = "positiveButtonId";
    static final String ARG_NEGATIVE_ID = "negativeButtonId";
    static final String ARG_CUSTOM_TITLE_LAYOUT = "customTitleLayout";

    /**
     * Not saved with the fragment; it is null after recreation until the host sets it, and clicks
     * are dropped while it is null.
     */
    private DialogOnClickListener delegate;

    /**
     * Receives the button clicks. Every method does nothing unless overridden.
     */
    public static class DialogOnClickListener {
        public void doPositiveClick(AlertDialogFragment dialogFragment) {
        }

        public void doNegativeClick(AlertDialogFragment dialogFragment) {
        }

        public void doNeutralClick(AlertDialogFragment dialogFragment) {
        }
    }

    public AlertDialogFragment() {
    }

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    /**
     * Cancelable stays at the DialogFragment default here, unlike AccessDialog.buildDialog, which
     * sets it.
     */
    public static AlertDialogFragment buildDialog(String title, String message, String positiveButton, String negativeButton, DialogOnClickListener delegate) {
        AlertDialogFragment dialog = newInstance();
        dialog.setArguments(title, message, positiveButton, negativeButton);
        dialog.setDelegate(delegate);
        return dialog;
    }

    public void setDelegate(DialogOnClickListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Texts as strings; a null text leaves that part out.
     */
    public void setArguments(String title, String message, String positiveButton, String negativeButton) {
        Bundle args = getOrCreateArguments();
        // A null string is still stored, so getString returns null and the id key is tried next.
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveButton);
        args.putString(ARG_NEGATIVE, negativeButton);
    }

    /**
     * Texts as string resource ids; -1 leaves that part out.
     */
    public void setArguments(int title, int message, int positiveButton, int negativeButton) {
        Bundle args = getOrCreateArguments();
        args.putInt(ARG_TITLE_ID, title);
        args.putInt(ARG_MESSAGE_ID, message);
        args.putInt(ARG_POSITIVE_ID, positiveButton);
        args.putInt(ARG_NEGATIVE_ID, negativeButton);
    }

    /**
     * Title and message with a single OK button.
     */
    public void setArgumentsWithDefaultButtons(int title, int message) {
        // -1 for the negative id means no negative button, leaving OK alone.
        setArguments(title, message, android.R.string.ok, -1);
    }

    /**
     * Shows the title through the given layout; its first TextView (or the layout itself, if it is
     * one) gets the title text.
     */
    public void setCustomTitleView(int layoutId) {
        // 0 means no custom title, which is the default createBuilder reads when the key is
        // missing.
        getOrCreateArguments().putInt(ARG_CUSTOM_TITLE_LAYOUT, layoutId);
    }

    public void show(FragmentManager manager) {
        // The tag is the runtime class name, e.g. "AccessDialog" for that subclass, so a host can
        // find the dialog again to reattach its delegate.
        show(manager, getClass().getSimpleName());
    }

    private Bundle getOrCreateArguments() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            // The new bundle is attached at once, so later puts land in the fragment's own
            // arguments.
            setArguments(args);
        }
        return args;
    }

    /**
     * The text under the string key, else the resource under the id key, else null.
     */
    protected String argumentText(String key, String idKey) {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        // For example, with title "Hi" and a title id both set, "Hi" is used.
        String text = args.getString(key);
        if (text == null) {
            int id = args.getInt(idKey, -1);
            // Both -1 and 0 count as none; resolving an id needs the fragment to be attached to an
            // activity.
            if (id != -1 && id != 0) {
                text = getActivity().getString(id);
            }
        }
        return text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createBuilder().create();
    }

    protected AlertDialog.Builder createBuilder() {
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String title = argumentText(ARG_TITLE, ARG_TITLE_ID);
        int customTitle = getArguments() != null ? getArguments().getInt(ARG_CUSTOM_TITLE_LAYOUT, 0) : 0;
        // A custom title replaces the plain one even when the title text is null; its TextView
        // then gets null text.
        if (customTitle != 0) {
            View titleView = LayoutInflater.from(context).inflate(customTitle, null);
            TextView titleText = findTextView(titleView);
            if (titleText != null) {
                titleText.setText(title);
            }
            builder.setCustomTitle(titleView);
        } else if (title != null) {
            builder.setTitle(title);
        }

        String message = argumentText(ARG_MESSAGE, ARG_MESSAGE_ID);
        if (message != null) {
            builder.setMessage(message);
        }

        String positive = argumentText(ARG_POSITIVE, ARG_POSITIVE_ID);
        if (positive != null) {
            // A button is added only when its text resolved, so no text means no button.
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The delegate is read at click time, so one set after the dialog was built
                    // still receives the click.
                    if (delegate != null) {
                        delegate.doPositiveClick(AlertDialogFragment.this);
                    }
                }
            });
        }

        String negative = argumentText(ARG_NEGATIVE, ARG_NEGATIVE_ID);
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (delegate != null) {
                        delegate.doNegativeClick(AlertDialogFragment.this);
                    }
                }
            });
        }

        return builder;
    }

    /**
     * Depth-first, in child order: for a LinearLayout holding an ImageView then a TextView, the
     * TextView is returned.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
