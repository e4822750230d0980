/*
 * target, arg1 and arg2 are reinterpreted for each mode and cast to concrete types, so each
 * constructor call must pass the types its mode expects or run throws ClassCastException. Modes 0
 * and 3 toggle a follow and then post a UI-thread Runnable with the result; mode 0 chains into
 * mode 1 of this class. Mode 6 and the default mode do blocking HTTP work and deliver their
 * results through a poster or the shop's main handler.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

// Runs one of several background or UI tasks, selected by mode
public final class TaskRunnable2 implements Runnable {
   public final int mode;
   public final Object target;
   public final Object arg1;
   public final Object arg2;

   public TaskRunnable2(Object target, Object arg1, Object arg2, int mode) {
      this.mode = mode;
      this.target = target;
      this.arg1 = arg1;
      this.arg2 = arg2;
   }

   @Override
   public final void run() {
      Object listener = this.arg2;
      Object context = this.arg1;
      Object target = this.target;
      switch(this.mode) {
      case 0: {
         CommunityActivity activity = (CommunityActivity) target;
         // Toggles following of the post's author, then re-enters this class as mode 1 on the UI
         // thread with the result and the profile to update.
         ActionResult result = activity.communityStore.toggleFollow(((Post) context).authorId);
         activity.runOnUiThread(new TaskRunnable2(activity, result, (ProfileTarget) listener, 1));
         return;
      }
      case 1: {
         CommunityActivity activity = (CommunityActivity) target;
         ActionResult result = (ActionResult) context;
         // On success the result's data becomes the profile's following state and the profile
         // section is redrawn; on failure the result message is shown as a toast.
         if (result.success) {
            ((ProfileTarget) listener).following = result.data;
            activity.switchSection("user_profile", false);
         } else {
            Toast.makeText(activity, (String) result.message, Toast.LENGTH_SHORT).show();
         }
         return;
      }
      case 2: {
         CommunityActivity activity = (CommunityActivity) target;
         String city = (String) context;
         if (!TextUtils.isEmpty(city)) {
            String district = (String) listener;
            if (!TextUtils.isEmpty(district)) {
               // City and district are saved only when both are non-empty; otherwise a retry toast
               // is shown and nothing is stored.
               activity.getSharedPreferences("community_location", Context.MODE_PRIVATE).edit().putString("city_v1", city)
                     .putString("district_v1", district).apply();
               // A pending location request is used once: the flag is cleared and the feed section
               // reopens with a confirmation toast. Without a pending request, the district is
               // stored in returnSection instead.
               if (activity.locationPending) {
                  activity.locationPending = false;
                  Toast.makeText(activity, "已切换到“" + city + "”同城动态", Toast.LENGTH_SHORT).show();
                  activity.switchSection("feed", true);
                  return;
               }
               activity.returnSection = district;
               return;
            }
         }
         activity.showToast("暂时无法识别所在区/县，请稍后重试");
         return;
      }
      case 3: {
         CommunityActivity activity = (CommunityActivity) target;
         CommunityApiClient client = activity.communityStore;
         FollowUser record = (FollowUser) context;
         ActionResult result = client.toggleFollow(record.id);
         // Same toggle as mode 0, but for a FollowUser; TaskRunner mode 2 gets the TextView, the
         // result and the record on the UI thread.
         activity.runOnUiThread(new TaskRunner(activity, (TextView) listener, result, record, 2));
         return;
      }
      case 4: {
         ImageView view = (ImageView) target;
         Object tag = view.getTag();
         // The bitmap is set only if the view's tag still equals this Uri's string, so an image
         // arriving after the view was re-tagged for another Uri is dropped.
         if (tag != null && ((Uri) context).toString().equals(tag.toString())) {
            view.setImageBitmap((Bitmap) listener);
         }
         return;
      }
      case 5: {
         MainActivity activity = (MainActivity) target;
         // Skips all UI work once the activity is finishing or destroyed; otherwise the button is
         // re-enabled and its label restored before the outcome is shown.
         if (!activity.isFinishing() && !activity.isDestroyed()) {
            TextView view = (TextView) context;
            view.setEnabled(true);
            view.setText("保存新密码并进入");
            AuthResult result = (AuthResult) listener;
            if (!result.success) {
               Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
               if (result.expired) {
                  activity.showAuthScreen(false);
               }
            } else {
               Toast.makeText(activity, "新密码设置成功", Toast.LENGTH_SHORT).show();
               activity.onPasswordReset();
               activity.fetchRemoteData(true);
            }
         }
         return;
      }
      case 6: {
         String token = (String) context;
         ActivityPoster poster = (ActivityPoster) listener;
         ApiClient client = (ApiClient) target;
         HttpURLConnection connection = null;
         try {
            connection = client.openConnection("/api/v1/shares", "GET", token);
            int responseCode = connection.getResponseCode();
            JSONObject object = ApiClient.parseResponse(connection, responseCode);
            // Only 2xx responses yield entries: shares are added first with flag false, then
            // invitations with flag true, all in one list. Other status codes and any exception
            // post a failed result with an empty list.
            if (responseCode >= 200 && responseCode < 300) {
               ArrayList list = new ArrayList<>();
               ApiClient.addEntries(list, object.optJSONArray("shares"), false);
               ApiClient.addEntries(list, object.optJSONArray("invitations"), true);
               poster.post(new ApiResult(true, list));
            } else {
               poster.post(new ApiResult(false, new ArrayList()));
            }
         } catch (Exception e) {
            poster.post(new ApiResult(false, new ArrayList()));
         } finally {
            if (connection != null) {
               connection.disconnect();
            }
         }
         return;
      }
      default: {
         String productId = (String) target;
         Context appContext = (Context) context;
         Object product = null;
         try {
            Charset charset = StandardCharsets.UTF_8;
            // URLEncoder turns spaces into '+', which is replaced by %20 for the URL path; for
            // example, the id "red cap" becomes red%20cap.
            String json = ShopCatalog.fetchJson(ServerConfig.url("https://app-backend.example/api/v1/shop/products/")
                  + URLEncoder.encode(productId, charset.name()).replace("+", "%20"));
            // The fetched product is parsed together with its entry from the local catalog, and
            // then the raw JSON is cached for productId.
            product = ShopCatalog.parseProduct(ShopCatalog.unwrapObject("product", new JSONObject(json)),
                  ShopCatalog.findProduct(ShopCatalog.getCatalog(appContext), productId));
            ShopCatalog.writeFileAtomic(ShopCatalog.productCacheFile(appContext, productId), json.getBytes(charset));
         } catch (Exception e) {
            // on failure the callback gets whatever product was parsed, or null
         }
         DialogResultHandler callback = (DialogResultHandler) listener;
         // Posted through the shop's main handler as MultiTaskRunnable mode 14, so the callback
         // runs there even after a failure.
         ShopCatalog.mainHandler.post(new MultiTaskRunnable(callback, product, 14));
         return;
      }
      }
   }
}
