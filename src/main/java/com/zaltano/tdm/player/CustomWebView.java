package com.zaltano.tdm.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * Makes the WebView behave as visible and shown regardless of the real window or parent state.
 */
public class CustomWebView extends WebView {
    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Always reports the window as visible, whatever visibility is passed in, so the WebView keeps
     * rendering.
     *
     * @param visibility The visibility enum value
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Any value passed in, including INVISIBLE or GONE, reaches WebView as VISIBLE, so
        // rendering does not pause when the window is hidden.
        super.onWindowVisibilityChanged(View.VISIBLE);
    }

    /**
     * Called by a parent to determine if a child view is currently shown. If the WebView is painted
     * on the signage screen, the process running automatically enforces that the visibility stays
     * true at all times. There is no need for user input to validate.
     *
     * @return Always true to signal that the View is shown.
     */
    @Override
    public boolean isShown() {
        return true;
    }

}
