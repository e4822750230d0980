/*
 * Starts a sharing-plan payment and calls the payment API. pay() runs on the caller's thread and
 * checks that the manager is not released, the session is ready and the activity is alive. It then
 * accepts one channel, only with its app installed and a non-empty orderString, and queues a
 * TaskRunner on the worker. Each refusal goes to callback.accept as a message, never as an
 * exception. request() makes one blocking HTTP call, so it cannot run on the main thread, and
 * returns parsed JSON or throws an Exception whose message is meant for display.
 */
package app.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zalvivex.memory.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** 分享套餐支付：校验登录状态、调起支付宝订单并请求支付接口。 */
public final class PaymentManager {
    public final Activity activity;
    public final String baseUrl;
    public final PaymentCallback session;
    /**
     * One worker thread, so queued payments run one after another in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile so a change made on one thread is seen by pay() on another; once true, pay()
     * refuses.
     */
    public volatile boolean released;

    public PaymentManager(Activity activity, PaymentCallback session) {
        this.activity = activity;

        this.baseUrl = ServerConfig.url("https://api.example");
        this.session = session;
    }

    public final void pay(JSONObject data, MainActivityTask target, PayCallback callback) {
        if (released || !session.isReady() || activity.isFinishing() || activity.isDestroyed()) { callback.accept("请重新登录后支付"); return; }

        String channel = data.optString("channel"); if ("alipay".equals(channel)) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, which is
                // what fails the install check.
                activity.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
            } catch (PackageManager.NameNotFoundException ignored) {
                callback.accept("请先安装支付宝，再继续支付原订单");
                return;
            }
            String orderString = data.optString("orderString");
            if (orderString.isEmpty()) { callback.accept("支付参数暂不可用，请刷新原订单"); return; }

            // Hands the order string, target and callback to TaskRunner mode 9 on the worker;
            // pay() returns at once.
            executor.execute(new TaskRunner(this, orderString,target, callback, 9));
            return;
        }
        callback.accept("支付方式不受支持，请刷新原订单");
    }

    public final JSONObject request(String path, JSONObject body) throws Exception {
        // Checked here too, so any caller fails before a connection is opened.
        if (!session.isReady()) throw new Exception("请先登录并确认隐私政策后支付");

        // path follows the fixed sharing prefix, so "status" gives baseUrl +
        // "/api/v1/payments/sharing/status".
        URL url = new URL(baseUrl + "/api/v1/payments/sharing/" + path); HttpURLConnection connection = (HttpURLConnection) url.openConnection(); try {
            connection.setConnectTimeout(10000); connection.setReadTimeout(25000);
            // session.activity must be a MainActivity, because the bearer token is read from its
            // session.
            connection.setRequestProperty("Authorization", "Bearer " + ((MainActivity) session.activity).session.getToken()); connection.setRequestProperty("Accept", "application/json");
            // A null body leaves the default GET with no payload; otherwise the JSON goes out as a
            // fixed-length UTF-8 POST.
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setDoOutput(true);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(payload.length);
                try (java.io.OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            // Error statuses read the error stream so the server's JSON message can still be
            // shown.
            int status = connection.getResponseCode(); java.io.InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new Exception("暂时无法查询支付服务，请稍后重试"); java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            // Caps the body at 65536 bytes: with 65000 bytes read, a further 4096-byte chunk
            // throws before it is written.
            try (java.io.InputStream stream = input) { byte[] buffer = new byte[4096]; int count; while ((count = stream.read(buffer)) != -1) { if (bytes.size() + count > 65536) throw new Exception("支付服务响应异常"); bytes.write(buffer, 0, count); } }
            JSONObject response; try { response = new JSONObject(bytes.toString("UTF-8")); } catch (JSONException ignored) {
                // A body that is not JSON becomes a general message, with separate wording for
                // 404.
                throw new Exception(status == 404 ? "支付服务正在配置，请联系官方微信demo_support" : "支付服务暂不可用，请稍后查询原订单");
            }
            // Error responses that did parse still throw, using their message field when present.
            if (status < 200 || status >= 300) throw new Exception(response.optString("message", "暂时无法确认支付，请稍后查询原订单"));
            return response;
        } finally { connection.disconnect(); }
    }

}
