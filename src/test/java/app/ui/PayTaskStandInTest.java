package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PayTaskStandInTest {
    @Test
    public void anAlipayPurchaseIsNeverConfirmedByTheSdk() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.getSharedPreferences("privacy_consent", 0).edit().putInt("accepted_policy_version", 20261106).commit();
        SharedPreferences auth = activity.getSharedPreferences("account_auth", 0);
        new SyncStore(auth, 1).writeSecret("remote_access_token_v1", "token");
        auth.edit().putString("remote_phone_v1", "13800000000").commit();
        activity.session = new AccountApi(activity);
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        alipay.applicationInfo = new ApplicationInfo();
        alipay.applicationInfo.packageName = alipay.packageName;
        shadowOf(activity.getPackageManager()).installPackage(alipay);

        PaymentManager payments = new PaymentManager(activity, new PaymentCallback(activity.requestCounter, "13800000000", activity));
        List<String> messages = new ArrayList<>();
        payments.pay(new JSONObject().put("channel", "alipay").put("orderString", "app_id=1&biz_content={}"),
                new MainActivityTask(activity, 5), messages::add);
        payments.executor.shutdown();
        assertTrue(payments.executor.awaitTermination(5, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("支付结果待确认，请查询原订单"), messages);
    }
}
