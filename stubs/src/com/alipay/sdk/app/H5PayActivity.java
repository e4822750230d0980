// Stand-in for the Alipay SDK's web cashier activity (a billing service, not rebuilt); nothing starts it.
package com.alipay.sdk.app;

import android.app.Activity;

public class H5PayActivity extends Activity {
}
