package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Message 1: the loading dialog has shown for 10 s, so it is taken down. */
public final class PaymentHandler extends Handler {
    public final PaySession session;

    public PaymentHandler(PaySession session, Looper looper) {
        super(looper);
        this.session = session;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 1) new DialogTask(session, 1).run();
    }
}
