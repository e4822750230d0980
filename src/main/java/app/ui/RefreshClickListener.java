/*
 * Handles taps on a page's close and reload buttons. When the page holds an ActivityHolder, the
 * tapped view is disabled and a TaskRunnable in mode 4 is posted to run 256 ms later. The holder
 * is then closed, or the web view reloaded, while synchronized on the holder.
 */
package app.ui;

import android.view.View;

public final class RefreshClickListener implements View.OnClickListener {
    public final AnimatedChildView page;

    public RefreshClickListener(AnimatedChildView page) {
        this.page = page;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // With no holder, the tap does nothing and the button stays enabled.
        ActivityHolder browserHandle = (ActivityHolder) page.holder;
        if (browserHandle != null) {
            view.setEnabled(false);
            AnimatedChildView.uiHandler.postDelayed(new TaskRunnable(4, view), 256L);
            AnimatedChildView animatedChildView = page;
            if (view == animatedChildView.closeButton) {
                synchronized (browserHandle) {
                    browserHandle.close();
                }
            } else if (view == animatedChildView.reloadButton) {
                synchronized (browserHandle) {
                    animatedChildView.getWebView().reload();
                    // The button is hidden but keeps its layout space.
                    animatedChildView.getRefreshButton().setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
