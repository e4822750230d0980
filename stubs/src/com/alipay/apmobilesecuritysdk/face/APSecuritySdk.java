// Stand-in for the Alipay device-security SDK's entry class: only the callback types the app's
// SDK code implements; no device token is ever produced here.
package com.alipay.apmobilesecuritysdk.face;

public class APSecuritySdk {
    public interface InitResultListener {
        void onResult(TokenResult tokenResult);
    }

    public static class TokenResult {
        public String apdidToken;
    }
}
