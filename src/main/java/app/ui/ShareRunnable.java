/*
 * Runs one of three jobs, chosen by the constructor used, which sets kind and reuses four Object
 * fields and one boolean for different arguments. Kind 0 fills a community dialog's follow-list
 * container from a FollowState. Kind 1 applies the outcome of a share-invite reply on
 * MainActivity, adding the invite to shareStore or removing it. Kind 2 sends that reply over HTTP
 * through ApiClient and reports a SyncResult, of the type kind 1 consumes, to a ResultCallback.
 * Kinds 0 and 1 touch views and so must run on the UI thread, while kind 2 blocks on network I/O,
 * which Android forbids on the main thread.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

public final class ShareRunnable implements Runnable {
    // 0: fill the follow list, 1: apply a share-invite answer, 2: send a share-invite answer
    public final int kind;

    /**
     * Kind 0 keeps the following-tab flag in accept and the FollowState in payload.
     */
    public ShareRunnable(CommunityActivity communityActivity, Dialog dialog, LinearLayout linearLayout, FollowState loadResult, boolean followingTab) {
        kind = 0;
        this.context = communityActivity;
        this.dialog = dialog;
        this.container = linearLayout;
        this.payload = loadResult;
        this.accept = followingTab;
    }

    
    /**
     * Field slots per kind: context holds the activity or ApiClient, dialog holds a Dialog or, for
     * kind 2, the share id, and container holds a LinearLayout, a SyncResult or the session token.
     * run casts each slot back according to kind.
     */
    public final Object container;
    
    public final Object context;
    
    public final Object dialog;
    public final boolean accept;
    public final Object payload;

    /**
     * Kind 1 keeps the SyncResult in container and the invite in payload.
     */
    public ShareRunnable(MainActivity mainActivity, SyncResult syncResult, boolean accept, ShareInvite shareInvite, Dialog dialog) {
        kind = 1;
        context = mainActivity;
        container = syncResult;
        this.accept = accept;
        payload = shareInvite;
        this.dialog = dialog;
    }

    /**
     * Kind 2 stores the share id in dialog and the token in container, so those fields are not
     * views for this kind.
     */
    public ShareRunnable(ApiClient apiClient, boolean accept, String shareId, String token, ResultCallback callback) {
        kind = 2;
        context = apiClient;
        this.accept = accept;
        dialog = shareId;
        container = token;
        payload = callback;
    }


    @Override
    public final void run() {
 switch (kind) {
            case 0: {
                final CommunityActivity communityActivity = (CommunityActivity) context;
                final Dialog dialog = (Dialog) this.dialog;
                final LinearLayout linearLayout = (LinearLayout) container;
                final FollowState loadResult = (FollowState) payload;
                final boolean followingTab = accept;
                // If the dialog was closed before the load result arrived, nothing is drawn into a
                // container that is no longer shown.
                if (!dialog.isShowing()) {
                    return;
                }
                // Clearing first means a repeated run replaces the list instead of appending a
                // second copy.
                linearLayout.removeAllViews();
                // A failed load shows the FollowState's own message under a "!" icon instead of
                // any rows.
                if (!loadResult.success) {
                    final View emptyState = communityActivity.createEmptyState("!", loadResult.message);
                    // The empty state spans the width at a fixed 160dp height.
                    linearLayout.addView(emptyState, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, communityActivity.dpToPx(160.0f)));
                    return;
                }
                final List<FollowUser> items = loadResult.items;
                if (items.isEmpty()) {
                    // followingTab picks which of the two empty-list messages is shown.
                    final View emptyState = communityActivity.createEmptyState("\ud83d\udc3e", followingTab ? "\u8fd8\u6ca1\u6709\u5173\u6ce8\u5176\u4ed6\u5ba0\u53cb" : "\u8fd8\u6ca1\u6709\u5ba0\u53cb\u5173\u6ce8\u4f60");
                    linearLayout.addView(emptyState, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, communityActivity.dpToPx(160.0f)));
                    return;
                }
                for (final FollowUser userEntry : items) {
                    final LinearLayout row = new LinearLayout(communityActivity);
                    // The avatar, name and button share a centre line.
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    // Every size in the row is given in dp and converted through dpToPx, so the
                    // row scales with screen density.
                    row.setPadding(communityActivity.dpToPx(9), communityActivity.dpToPx(7), communityActivity.dpToPx(9), communityActivity.dpToPx(7));
                    row.setMinimumHeight(communityActivity.dpToPx(62));
                    row.setBackground(communityActivity.createRoundedBackground(CommunityActivity.cardColor, Color.rgb(238, 225, 212), 1, 15.0f));
                    // A fixed 44dp square, matching the size passed to createAvatarView.
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(communityActivity.dpToPx(44), communityActivity.dpToPx(44));
                    row.addView(communityActivity.createAvatarView("builtin:" + userEntry.avatar, 44), layoutParams);
                    final TextView textView = communityActivity.createTextView(userEntry.nickname, 14.0f, CommunityActivity.parseHexColor(userEntry.colorHex), Gravity.START | Gravity.CENTER_VERTICAL);
                    textView.setTypeface(communityActivity.typeface, Typeface.BOLD);
                    // Zero width with weight 1 makes the name take all the space left by the
                    // avatar and the button, which pushes the button to the right edge.
                    final LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    nameParams.leftMargin = communityActivity.dpToPx(10);
                    row.addView(textView, nameParams);
                    // The following flag chooses the label and text colour here, and the
                    // background on the next line.
                    final TextView followButton = communityActivity.createTextView(userEntry.following ? "已关注" : "＋关注", 11.0f, userEntry.following ? CommunityActivity.mutedInkColor : Color.rgb(111, 77, 59), Gravity.CENTER);
                    followButton.setBackground(communityActivity.createRoundedBackground(userEntry.following ? CommunityActivity.paperBackground : Color.rgb(247, 232, 217), Color.rgb(225, 201, 182), 1, 12.0f));
                    // The listener receives both the button and the user entry.
                    followButton.setOnClickListener(new ActionClickListener4(communityActivity, followButton, userEntry, 1));
                    row.addView(followButton, new LinearLayout.LayoutParams(communityActivity.dpToPx(62.0f), communityActivity.dpToPx(31.0f)));
                    linearLayout.addView(row, communityActivity.createLayoutParams(-1, -2, 0, 7));
                }
                return;
            }
            case 1: {
                final MainActivity mainActivity = (MainActivity) context;
                final SyncResult syncResult = (SyncResult) container;
                final ShareInvite shareInvite = (ShareInvite) payload;
                final Dialog dialog = (Dialog) this.dialog;
                // On failure only a toast is shown; the dialog stays open and shareStore is
                // unchanged.
                if (!syncResult.success) {
                    Toast.makeText(mainActivity, syncResult.message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Accepting marks the invite active, stores it and sets its sync status to
                // waiting; rejecting removes it from shareStore by id.
                if (accept) {
                    shareInvite.status = "active";
                    mainActivity.shareStore.add(shareInvite);
                    mainActivity.updateSyncStatus(0, shareInvite.id, "\u7b49\u5f85\u5bf9\u65b9\u53d1\u9001\u5168\u90e8\u5386\u53f2\u6570\u636e");
                    Toast.makeText(mainActivity, "\u5df2\u63a5\u53d7\u5171\u4eab\uff0c\u53cc\u65b9\u5728\u7ebf\u540e\u5c06\u540c\u6b65\u5168\u90e8\u5386\u53f2\u6570\u636e", Toast.LENGTH_SHORT).show();
                } else {
                    mainActivity.shareStore.remove(shareInvite.id);
                    Toast.makeText(mainActivity, "\u5df2\u62d2\u7edd\u5171\u4eab\u9080\u8bf7", Toast.LENGTH_SHORT).show();
                }
                // The dialog closes only after a successful reply.
                dialog.dismiss();
                return;
            }
            default: {
                final ApiClient apiClient = (ApiClient) context;
                final String shareId = (String) dialog;
                final String sessionToken = (String) container;
                final ResultCallback resultCallback = (ResultCallback) payload;
                HttpURLConnection httpURLConnection = null;
                try {
                    // The action becomes the last path segment. URLEncoder form-encodes the id, so
                    // a space becomes "+": an id "a b" gives /api/v1/shares/a+b/accept.
                    final String action = accept ? "accept" : "reject";
                    final StringBuilder path = new StringBuilder();
                    path.append("/api/v1/shares/");
                    path.append(URLEncoder.encode(shareId, "UTF-8"));
                    path.append("/");
                    path.append(action);
                    // The path, the POST method and the session token all go to ApiClient.open,
                    // which returns the connection.
                    httpURLConnection = apiClient.open(path.toString(), "POST", sessionToken);
                    httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    httpURLConnection.setDoOutput(true);
                    // The body is an empty JSON object; fixed-length mode with its 2-byte length
                    // sends a Content-Length header instead of chunked encoding.
                    final byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
                    httpURLConnection.setFixedLengthStreamingMode(bytes.length);
                    // try-with-resources closes the output stream before the response is read.
                    try (final OutputStream outputStream = httpURLConnection.getOutputStream()) {
                        outputStream.write(bytes);
                    }
                    final int responseCode = httpURLConnection.getResponseCode();
                    // The body is parsed before the status check so that a server error message
                    // can be used below.
                    final JSONObject responseAsJson = ApiClient.parseResponse(httpURLConnection, responseCode);
                    // Only 2xx counts as success; a successful SyncResult carries the share id,
                    // and a failed one carries an empty string.
                    if (responseCode >= 200 && responseCode < 300) {
                        final String message = accept ? "已接受共享" : "已拒绝邀请";
                        resultCallback.onResult(new SyncResult(true, message, shareId));
                    }
                    else {
                        // The fallback embeds the numeric status, such as 403, and is used only
                        // when the response has no "message" field.
                        final StringBuilder fallback = new StringBuilder();
                        fallback.append("处理邀请失败（");
                        fallback.append(responseCode);
                        fallback.append("）");
                        resultCallback.onResult(new SyncResult(false, responseAsJson.optString("message", fallback.toString()), ""));
                    }
                }
                catch (final Exception ex) {
                    // Any exception while encoding, connecting, writing or reading ends in a
                    // failure result with a fixed message instead of propagating.
                    resultCallback.onResult(new SyncResult(false, "连接中转服务器失败，请稍后重试", ""));
                }
                finally {
                    // The connection is null here when building the path or opening the connection
                    // threw.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        }
    }
}
