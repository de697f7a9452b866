package com.telbeza.chess;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * This class implements a {@link ScrollView} holding a {@link TextView} that
 * scrolls to the bottom automatically while the user stays near the last lines.
 */
public class AutoScrollView extends ScrollView {

    /**
     * Controls whether the automatic scrolling is enabled
     */
    public boolean autoScroll = true;

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The first child must be the TextView; any other child type makes this cast fail.
        TextView content = (TextView) getChildAt(0);
        int totalHeight = content.getBottom();
        int scrollViewHeight = getHeight();
        // Example: line height 20 gives a 200 px band. With content bottom 1000, view height 400
        // and scrollY 450, the gap is 150, so auto-scroll stays on.
        int scrollY = getScrollY();
        // Keep scrolling automatically only within ten lines of the bottom
        autoScroll = (totalHeight - (scrollY + scrollViewHeight)) < content.getLineHeight() * 10;
    }

    public AutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Posting the scroll defers it until after the pending layout pass. Scrolling at once would
     * use the height from before the new text was added.
     */
    public void scrollToBottom() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                fullScroll(View.FOCUS_DOWN);
            }
        };
        post(r);
    }

    /**
     * Method that sets the {@link TextView} contents.
     *
     * @param value the new contents as a {@link String}
     * @param html if the string should be rendered as html
     */
    public void setText(String value, boolean html) {
        TextView content = (TextView) getChildAt(0);
        // Null clears the view, the same as passing an empty string.
        if (value == null)
            value = "";
        // Unchanged plain text is not set again, so the view is not reset needlessly.
        if (!value.equals(content.getText())) { // Changed
            if (html)
                content.setText(Html.fromHtml(value),
                        TextView.BufferType.SPANNABLE);
            else
                content.setText(value);
            content.invalidate();
        }
        // The view scrolls down even when the text did not change, as long as the user is near the
        // bottom.
        if (autoScroll)
            scrollToBottom();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the last lines in sight when the view is resized, for example by rotation or the
        // keyboard.
        if (autoScroll)
            scrollToBottom();
    }

}
