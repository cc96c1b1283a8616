package com.pelnenix.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Helpers for the links (URLSpans) in a TextView's text.
 */
public abstract class TextViewUtility {

    /**
     * Draws every link in the text without an underline.
     */
    public static void stripUnderlines(TextView textView) {
        Spannable text = new SpannableString(textView.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            replaceSpan(text, span, new LinkSpan(span.getURL(), false, null, null));
        }
        textView.setText(text);
    }

    /**
     * Opens every link in the text through the Navigator (so nx:// links stay in the app) and
     * logs http and https links as external web pages for the given context. Links keep their
     * underline setting.
     */
    public static void setNavigatorForLinks(TextView textView, Context context, TrackedParameterContext trackedContext) {
        Spannable text = new SpannableString(textView.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            boolean underline = !(span instanceof LinkSpan) || ((LinkSpan) span).underline;
            replaceSpan(text, span, new LinkSpan(span.getURL(), underline, context, trackedContext));
        }
        textView.setText(text);
    }

    private static void replaceSpan(Spannable text, URLSpan oldSpan, URLSpan newSpan) {
        int start = text.getSpanStart(oldSpan);
        int end = text.getSpanEnd(oldSpan);
        int flags = text.getSpanFlags(oldSpan);
        text.removeSpan(oldSpan);
        text.setSpan(newSpan, start, end, flags);
    }

    /**
     * A URLSpan with a chosen underline. With a context it opens its URL through the Navigator;
     * without one it opens it like a plain URLSpan.
     */
    private static class LinkSpan extends URLSpan {
        private final boolean underline;
        private final Context context;
        private final TrackedParameterContext trackedContext;

        LinkSpan(String url, boolean underline, Context context, TrackedParameterContext trackedContext) {
            super(url);
            this.underline = underline;
            this.context = context;
            this.trackedContext = trackedContext;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            paint.setUnderlineText(underline);
        }

        @Override
        public void onClick(View widget) {
            if (context == null) {
                super.onClick(widget);
                return;
            }
            String url = getURL();
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                AnalyticsEngine.logExternalWebPageMetrics(trackedContext, url);
            }
            Navigator.getInstance().openUrl(url, context);
        }
    }
}
