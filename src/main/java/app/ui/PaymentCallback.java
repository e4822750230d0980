package app.ui;

import com.zalvivex.memory.MainActivity;

/** Guard of one payment dialog: it holds while the same account is logged in and no newer dialog was opened. */
public final class PaymentCallback {
    public final int requestId;
    public final String userId;
    public final MainActivity activity;

    public PaymentCallback(int requestId, String userId, MainActivity activity) {
        this.requestId = requestId;
        this.userId = userId;
        this.activity = activity;
    }

    public boolean isReady() {
        AccountApi session = activity.session;
        return requestId == activity.requestCounter && activity.isPrivacyAccepted() && session != null
                && session.isLoggedIn() && userId.equals(session.getUserId());
    }

    public boolean isValid() {
        return isReady();
    }
}
