/*
 * Shows or hides the session's progress dialog depending on action. Action 0 creates the dialog on
 * first use as non-cancelable, shows it and schedules message 1 on the session handler after 10
 * seconds. Any other action cancels that message and dismisses the dialog if it is showing.
 */
package app.ui;

import android.app.Dialog;

public final class DialogTask implements Runnable {
  public final int action;
  public final PaySession session;

  public DialogTask(PaySession paySession, int action) {
    this.action = action;
    this.session = paySession;
  }

  @Override
  public final void run() {
    int action = this.action;
    PaySession paySession = this.session;
    switch (action) {
      case 0:
        if (paySession.callback == null) {
          paySession.callback = new ProgressDialog(paySession, paySession.activity);
          paySession.callback.setCancelable(false);
        }
        try {
          // The timeout is scheduled only when the dialog actually appears, so repeating action 0
          // while it is visible adds no extra message.
          if (!paySession.callback.isShowing()) {
            paySession.callback.show();
            paySession.handler.sendEmptyMessageDelayed(1, 10000);
          }
          return;
        } catch (Exception e) {
          LogUtil.printError(e);
          return;
        }

      default:
        Dialog dialog = paySession.callback;
        if (dialog != null && dialog.isShowing()) {
          try {
            // Message 1 is removed before dismissing so the pending 10-second timeout cannot fire
            // for a dialog that is already gone.
            paySession.handler.removeMessages(1);
            paySession.callback.dismiss();
          } catch (Exception e2) {
            LogUtil.printError(e2);
          }
          return;
        }
        return;
    }
  }
}
