// Stand-in for the Alipay SDK's result activity (a billing service, not rebuilt); nothing starts it.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayResultActivity extends Activity {
}
