/*
 * Bundles many unrelated small jobs into one Runnable class: taskId picks the job, and target and
 * extra carry its two inputs, cast to whatever that job expects. Some jobs do blocking work such
 * as geocoding or HTTP calls and then post a follow-up runnable to the activity's UI thread.
 * Others touch views or activity state directly, so they must themselves run on the UI thread.
 * Passing objects of the wrong types for a taskId fails with a ClassCastException when run is
 * called.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Runs one of several small tasks, selected by taskId.
public final class MultiTaskRunnable implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 13 falls into the default dialog branch.
     */
    public final int taskId;
    public final Object target;
    public final Object extra;

    public MultiTaskRunnable(Object target, Object extra, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.extra = extra;
    }

    @Override public void run() {
        switch (taskId) {
            case 0: {
                // Case 0: target is a one-element listener array used as a mutable holder;
                // removing updates stops location callbacks, and any exception from the location
                // manager is ignored.
                LocationManager lm = (LocationManager) extra; LocationListener[] listeners = (LocationListener[]) target;
                LocationListener listener = listeners[0];
                if (listener != null) {
                    try {
                        lm.removeUpdates(listener);
                    } catch (Exception ignored) {
                    }
                }
                return;
            }

            case 1: {
                // Case 1: extra is another task that runs inline on this thread before the check,
                // and the toast appears only when both the return section and the city are still
                // empty afterwards.
                CommunityActivity activity = (CommunityActivity) target;
                ((MultiTaskRunnable) extra).run();
                if (TextUtils.isEmpty(activity.returnSection) && TextUtils.isEmpty(activity.getCity())) {
                    activity.showToast("暂时无法获取位置，请稍后重试");
                }
                return;
            }

            case 2: {
                // Case 2 turns a location into a city and a province string; both start empty, so
                // the UI task gets non-null strings even when no geocoder is present or the lookup
                // throws.
                Location location = (Location) extra; Activity activity = (CommunityActivity) target; String city, province;
                city = province = "";
                try {
                    if (Geocoder.isPresent()) {
                        Geocoder geocoder = new Geocoder(activity, Locale.CHINA);
                        // getFromLocation blocks during the lookup, so this case belongs on a
                        // background thread; one address is enough.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            // City falls back from locality to sub-admin area to admin area and is
                            // trimmed; for example, an empty locality with sub-admin area " X "
                            // gives "X".
                            String[] cities = {address.getLocality(), address.getSubAdminArea(), address.getAdminArea()};
                            for (String value : cities) {
                                if (!TextUtils.isEmpty(value)) {
                                    city = value.trim();
                                    break;
                                }
                            }
                            // The province value checks sub-locality first, then locality, then
                            // sub-admin area.
                            String[] provinces = {address.getSubLocality(), address.getLocality(), address.getSubAdminArea()};
                            for (String value : provinces) {
                                if (!TextUtils.isEmpty(value)) {
                                    province = value.trim();
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Both strings go back to the UI thread through TaskRunnable2 with mode 2.
                activity.runOnUiThread(new TaskRunnable2(
                        activity, city, province, 2));
                return;
            }

            case 3: {
                // Case 3 loads an author's profile and up to 50 of their posts in two separate
                // requests, so a failure in one still lets the other's result reach the UI.
                CommunityActivity activity = (CommunityActivity) target;
                Post post = (Post) extra;
                String authorId = post.authorId;
                ProfileResult profile;
                try {
                    HttpResponse response = activity.communityStore.requestWithRefresh("GET",
                            "/api/v1/community/users/" + CommunityApiClient.encode(authorId) + "/profile", null);
                    JSONObject body = response.body;
                    int status = response.status;
                    // Only 2xx statuses count as success; other statuses use the server's error
                    // message with a fixed fallback, and exceptions use the fallback alone.
                    if (status >= 200 && status < 300) {
                        ProfileTarget user = new ProfileTarget();
                        user.userId = body.optString("id", authorId);
                        user.nickname = body.optString("nickname", "猫狗盆用户");
                        user.colorHex = body.optString("nicknameColor", "#3B302A");
                        user.bio = body.optString("certification", "");
                        // The avatar index is clamped to 0..19 (25 becomes 19, -3 becomes 0), and
                        // the counts are floored at 0, so negative or missing values show as 0.
                        user.avatarIndex = Math.max(0, Math.min(19, body.optInt("avatar", 0)));
                        user.followerCount = Math.max(0, body.optInt("followers", 0));
                        user.likeCount = Math.max(0, body.optInt("likesReceived", 0));
                        user.favoriteCount = Math.max(0, body.optInt("favoritesReceived", 0));
                        user.postCount = Math.max(0, body.optInt("posts", 0));
                        user.following = body.optBoolean("following", false);
                        profile = new ProfileResult(true, "", user);
                    } else {
                        profile = new ProfileResult(false, response.errorMessage("社区主页载入失败"),
                                (ProfileTarget) null);
                    }
                } catch (Exception e) {
                    profile = new ProfileResult(false, "社区主页载入失败", (ProfileTarget) null);
                }
                ItemList posts;
                try {
                    HttpResponse response = activity.communityStore.requestWithRefresh("GET",
                            "/api/v1/community/posts?limit=50&authorId=" + CommunityApiClient.encode(post.authorId), null);
                    JSONObject body = response.body;
                    int status = response.status;
                    if (status >= 200 && status < 300) {
                        ArrayList<Post> list = new ArrayList<>();
                        // A missing posts array gives an empty successful list, and entries that
                        // are not objects are skipped.
                        JSONArray array = body.optJSONArray("posts");
                        if (array != null) {
                            for (int index = 0; index < array.length(); index++) {
                                JSONObject object = array.optJSONObject(index);
                                if (object != null) {
                                    list.add(CommunityApiClient.parsePost(object));
                                }
                            }
                        }
                        // nextCursor and hasMore carry the paging state; their defaults, empty and
                        // false, mean there is no further page.
                        posts = new ItemList(true, "", list, body.optString("nextCursor", ""),
                                body.optBoolean("hasMore", false));
                    } else {
                        posts = new ItemList(false, response.errorMessage("用户动态载入失败"), null, "", false);
                    }
                } catch (Exception e) {
                    posts = new ItemList(false, "用户动态载入失败", null, "", false);
                }
                // Both results reach the UI thread together in one TaskRunner with mode 0.
                activity.runOnUiThread(new TaskRunner(
                        activity, post, profile, posts, 0));
                return;
            }

            case 4: {
                // Case 4 shows the failure message as a toast, or calls loadFeed(false) when the
                // result succeeded.
                CommunityActivity activity = (CommunityActivity) target;
                ApiResult result = (ApiResult) extra;
                if (!result.success) {
                    Toast.makeText(activity, (String) result.message, Toast.LENGTH_SHORT).show();
                } else {
                    activity.loadFeed(false);
                }
                return;
            }

            case 5: {
                // Case 5 deletes each carousel item's stored image by its URI string, then returns
                // to the home page.
                MainActivity activity = (MainActivity) target;
                ArrayList<CarouselItem> items = (ArrayList<CarouselItem>) extra;
                for (CarouselItem item : items) {
                    MainActivity.deleteMemberImage(activity, item.uri.toString());
                }
                activity.showPage("home");
                return;
            }

            case 6: {
                // Case 6 resets an image view to hidden, empty and unshifted, then writes -1 into
                // the one-element int array held in extra.
                ImageView imageView = (ImageView) target;
                imageView.setTranslationX(0f);
                imageView.setImageBitmap(null);
                imageView.setVisibility(View.INVISIBLE);
                ((int[]) extra)[0] = -1;
                return;
            }

            case 7: {
                // Case 7 switches the progress bar to indeterminate and sets the download label.
                ProgressBar progressBar = (ProgressBar) target;
                progressBar.setIndeterminate(true);
                ((TextView) extra).setText("正在下载更新…");
                return;
            }

            case 8: {
                MainActivity activity = (MainActivity) target;
                // Case 8 clears offline mode in every case, but touches the session and UI only
                // while the activity is still alive.
                activity.isOfflineMode = false;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    AuthResult authResult = (AuthResult) extra;
                    // Only a failed result that is also marked expired clears the session and
                    // shows the login screen; other failures are ignored here.
                    if (!authResult.success && authResult.expired) {
                        activity.session.clear();
                        Toast.makeText(activity, "登录已失效，请重新登录", Toast.LENGTH_LONG).show();
                        activity.showAuthScreen(false);
                    }
                }
                return;
            }

            case 9: {
                MainActivity activity = (MainActivity) target;
                // Case 9 clears the checking flag even when the result is null, and then no dialog
                // is shown.
                activity.checkingUpdate = false;
                ResultHolder result = (ResultHolder) extra;
                if (result != null) {
                    if (result.success) {
                        // A successful result is saved to the app_update preferences by reusing
                        // ResultHolder fields: code is the version code, message the version name,
                        // cursor the download URL, nextCursor the APK SHA-256, and items the
                        // release notes joined with U+001F.
                        SharedPreferences preferences = activity.getSharedPreferences("app_update", Context.MODE_PRIVATE);
                        preferences.edit()
                                .putInt("required_version_code", result.code)
                                .putString("required_version_name", result.message)
                                .putString("required_download_url", result.cursor)
                                .putString("required_apk_sha256", result.nextCursor)
                                .putString("required_release_notes", TextUtils.join("\u001F", result.items))
                                .apply();
                    }
                    // The dialog is shown for failed results as well as successful ones.
                    activity.showUpdateDialog(result);
                }
                return;
            }

            case 10: {
                // Case 10 hides and re-centres the swap view, clears the staged direction, and
                // re-arms auto-sliding only while the banner is visible.
                BannerCarousel carousel = (BannerCarousel) target;
                ImageView swapView = (ImageView) extra;
                swapView.setVisibility(View.INVISIBLE);
                swapView.setTranslationX(0f);
                carousel.stagedDirection = 0;
                if (carousel.isBannerVisible()) {
                    carousel.scheduleAutoSlide();
                }
                return;
            }

            case 11: {
                // Case 11 posts the refresh token to the logout endpoint; any failure is ignored
                // and nothing is reported back.
                AccountApi api = (AccountApi) target; String refreshToken = (String) extra;
                try {
                    JSONObject body = new JSONObject().put("refreshToken", refreshToken);
                    api.post("/api/v1/auth/logout", body);
                } catch (Exception ignored) {
                }
                return;
            }

            case 12: {
                PaymentManager pm = (PaymentManager) target; MainActivityTask task = (MainActivityTask) extra;
                // Cases 12 and 13 act only while the payment manager is not released and its
                // session is valid, so callbacks arriving after release do nothing.
                if (!pm.released && pm.session.isValid()) {
                    task.run();
                }
                return;
            }

            case 13: {
                PaymentManager pm = (PaymentManager) target; PayCallback callback = (PayCallback) extra;
                if (!pm.released && pm.session.isValid()) {
                    // Reports that the payment result is pending and the user should check the
                    // original order.
                    callback.accept("支付结果待确认，请查询原订单");
                }
                return;
            }

            // Any other taskId treats target as a dialog handler and extra as a product.
            default: 
                ((DialogResultHandler) target).notifyIfShowing((Product) extra);
                return;
        }
    }
}
