package com.pelnenix.bearing.client.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders HTML lists that Html.fromHtml leaves to a tag handler: each list item starts on a new
 * line, indented by its nesting depth, with "• " in unordered lists and "1. ", "2. ", ... in
 * ordered ones.
 */
public class ListTagHandler implements Html.TagHandler {
    private static final String BULLET = "\u2022 ";
    private static final String INDENT = "    ";

    /** One entry per open list: -1 for an unordered list, else the last item number. */
    private final Deque<Integer> lists = new ArrayDeque<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("ul".equalsIgnoreCase(tag)) {
            handleList(opening, -1, output);
        } else if ("ol".equalsIgnoreCase(tag)) {
            handleList(opening, 0, output);
        } else if ("li".equalsIgnoreCase(tag)) {
            if (opening) {
                startLine(output);
                for (int i = 1; i < lists.size(); i++) {
                    output.append(INDENT);
                }
                Integer number = lists.peek();
                if (number == null || number < 0) {
                    output.append(BULLET);
                } else {
                    lists.pop();
                    lists.push(number + 1);
                    output.append(String.valueOf(number + 1)).append(". ");
                }
            } else {
                startLine(output);
            }
        }
    }

    private void handleList(boolean opening, int start, Editable output) {
        if (opening) {
            lists.push(start);
        } else {
            lists.poll();
        }
        startLine(output);
    }

    private static void startLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
