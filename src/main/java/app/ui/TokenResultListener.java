/*
 * Receives the security SDK's init result, stores its token in slot 0 of a shared array and opens
 * a ConditionVariable so a waiting thread can read it.
 */
package app.ui;

import android.os.ConditionVariable;

import com.alipay.apmobilesecuritysdk.face.APSecuritySdk;

public final class TokenResultListener implements APSecuritySdk.InitResultListener {
    public final String[] tokenHolder;
    public final ConditionVariable lock;

    public TokenResultListener(String[] tokenHolder, ConditionVariable lock) {
        this.tokenHolder = tokenHolder;
        this.lock = lock;
    }

    @Override
    public void onResult(APSecuritySdk.TokenResult tokenResult) {
        if (tokenResult != null) tokenHolder[0] = tokenResult.apdidToken;
        // Opened even on a null result, so the waiter is released with the slot left unchanged.
        lock.open();
    }
}
