/*
 * Runs one of four steps chosen by mode, so one Runnable type carries both halves of two flows.
 * For the community screen, mode 0 does the network work: it builds a post query and, unless the
 * append flag is set, also fetches notification counts, profile stats and the announcement. It
 * then posts a mode 1 task through runOnUiThread, which stores those results in the activity's
 * repository and preferences and redraws the section. For the nickname dialog, mode 2 validates
 * and sends the nickname, then posts a mode 3 task that updates the dialog views. The five Object
 * slots hold different types per mode, and each branch casts them back.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances cannot change once built. Each constructor fixes mode and fills the slots, and run
 * reads them with casts that match that mode, so a slot must only be read with the type its mode's
 * constructor stored.
 */
public final class BackgroundTask
        implements Runnable {

    public final Activity             activity;
    /**
     * Holds the section name in mode 0, the request key in mode 1, the nickname in mode 2, and the
     * AuthResult in mode 3.
     */
    public final Object               first;
    /**
     * Holds the category in mode 0, the ItemList in mode 1, and the save button view in the
     * nickname modes.
     */
    public final Object               second;
    /**
     * Holds the city in mode 0, the NotificationSummary in mode 1, and the nickname input field in
     * the nickname modes.
     */
    public final Object               third;
    /**
     * Holds the paging cursor in mode 0, the ProfileResult in mode 1, and the dialog that is
     * always dismissed on success or expiry in the nickname modes.
     */
    public final Object               fourth;
    /**
     * In modes 0 and 1, true means an append load: only the posts request runs, and fetched posts
     * are merged into the stored list. In the nickname modes, true means the profile section opens
     * after a successful save.
     */
    public final boolean              skipRemote;
    /**
     * Holds the request key in mode 0, the AnnouncementResult in mode 1, and an optional parent
     * dialog, which may be null, in the nickname modes.
     */
    public final Object               fifth;
    public final int                  mode;

    /**
     * Builds a mode 0 load task. The requestKey is not used here; it is passed on so the mode 1
     * task can compare it with the section shown when the results arrive.
     */
    public BackgroundTask(CommunityActivity activity, String section, String category, String city, String cursor,
            boolean append, String requestKey) {
        mode        = 0;
        this.activity = activity;
        first       = section;
        second      = category;
        third       = city;
        fourth      = cursor;
        skipRemote  = append;
        fifth       = requestKey;
    }

    /**
     * Built by mode 0 with its results. The three side results are null when the append flag
     * skipped their requests, and mode 1 checks each one for null.
     */
    public BackgroundTask(CommunityActivity activity, ItemList itemsCopy, String requestKey, boolean refresh,
            NotificationSummary notifications, ProfileResult profile, AnnouncementResult announcement) {
        mode          = 1;
        this.activity   = activity;
        second        = itemsCopy;
        first         = requestKey;
        skipRemote    = refresh;
        third         = notifications;
        fourth        = profile;
        fifth         = announcement;
    }

    /**
     * Used for both nickname steps. Callers pass mode 2 for the request, and mode 2 builds the
     * follow-up with mode 3, putting the AuthResult into the payload slot.
     */
    public BackgroundTask(MainActivity activity, Object payload, TextView saveButton, EditText nicknameInput,
            Dialog dialog, Dialog parentDialog, boolean openProfile, int mode) {
        this.mode  = mode;
        this.activity = activity;
        first      = payload;
        second     = saveButton;
        third      = nicknameInput;
        fourth     = dialog;
        fifth      = parentDialog;
        skipRemote = openProfile;
    }

    @Override
    public final void run() {
        // 0: load community data in the background, 1: apply it on the UI thread,
        // 2: save the nickname in the background, otherwise: show the nickname result
        switch (mode) {
            case 0: {
                String sectionCopy  = (String) first;
                String categoryCopy = (String) second;
                String cityCopy     = (String) third;
                String cursorCopy   = (String) fourth;

                CommunityActivity comActivity = (CommunityActivity) activity;
                // When this is true, only the posts request below runs; the three side requests
                // are skipped and their results stay null.
                boolean useCache = skipRemote;

                ItemList    itemList;
                NotificationSummary notificationSummary     = null;
                ProfileResult profileResult = null;
                AnnouncementResult announcementResult = null;

                CommunityApiClient client = comActivity.communityStore;
                try {
                    // The query always asks for 50 posts, and filters are appended after that. For
                    // example, section saved with city X and no category or cursor gives
                    // limit=50&saved=true&cityName=X, with X encoded.
                    StringBuilder pathBuilder = new StringBuilder("/api/v1/community/posts?limit=50");
                    // Sections mine and profile both request the user's own posts, and saved and
                    // liked each add their own flag. Any other section, such as feed, adds no
                    // flag.
                    if (!"mine".equals(sectionCopy) && !"profile".equals(sectionCopy)) {
                        if ("saved".equals(sectionCopy)) {
                            pathBuilder.append("&saved=true");
                        } else if ("liked".equals(sectionCopy)) {
                            pathBuilder.append("&liked=true");
                        }
                    } else {
                        pathBuilder.append("&mine=true");
                    }
                    // Empty or null filter values are left out. Other values go through
                    // encodeSegment before they are joined into the query.
                    if (!TextUtils.isEmpty(categoryCopy)) {
                        pathBuilder.append("&category=");
                        pathBuilder.append(CommunityApiClient.encodeSegment(categoryCopy));
                    }
                    if (!TextUtils.isEmpty(cityCopy)) {
                        pathBuilder.append("&cityName=");
                        pathBuilder.append(CommunityApiClient.encodeSegment(cityCopy));
                    }
                    if (!TextUtils.isEmpty(cursorCopy)) {
                        pathBuilder.append("&cursor=");
                        pathBuilder.append(CommunityApiClient.encodeSegment(cursorCopy));
                    }
                    HttpResponse response = client.requestWithRefresh("GET", pathBuilder.toString(), null);
                    JSONObject body = response.body;
                    int status = response.statusCode;
                    // Only a 2xx status counts as success. Any other status gives a failed
                    // ItemList with the response's error message and a fixed fallback text, null
                    // items, an empty cursor and no further pages.
                    if (status >= 200 && status < 300) {
                        ArrayList<Post> posts = new ArrayList<>();
                        JSONArray postsJson = body.optJSONArray("posts");
                        // A missing posts array gives an empty list, and entries that are not
                        // objects are skipped, so neither case counts as a failure.
                        if (postsJson != null) {
                            for (int i = 0; i < postsJson.length(); i++) {
                                JSONObject postJson = postsJson.optJSONObject(i);
                                if (postJson != null) {
                                    posts.add(CommunityApiClient.parsePost(postJson));
                                }
                            }
                        }
                        // A missing nextCursor becomes an empty string and a missing hasMore
                        // becomes false, which stops further paging.
                        itemList = new ItemList(true, "", posts, body.optString("nextCursor", ""),
                                body.optBoolean("hasMore", false));
                    } else {
                        itemList = new ItemList(false,
                                response.errorMessage("\u793e\u533a\u540c\u6b65\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"),
                                null, "", false);
                    }
                } catch (Exception exception) {
                    // Any exception thrown while requesting or parsing is caught here and gives a
                    // failed list with a fixed message, so the task still reaches the UI hand-off.
                    itemList = new ItemList(false,
                            "\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\u793e\u533a\u670d\u52a1\u5668\uff0c\u5df2\u663e\u793a\u672c\u673a\u7f13\u5b58",
                            null, "", false);
                }

                // Each side request catches its own errors, so one failing does not stop the
                // others or discard the posts result.
                if (!useCache) {
                    client = comActivity.communityStore;
                    try {
                        HttpResponse response = client.requestWithRefresh("GET", "/api/v1/community/notifications/summary", null);
                        JSONObject body = response.body;
                        int status = response.statusCode;
                        if (status >= 200 && status < 300) {
                            notificationSummary = new NotificationSummary(true, "");
                            // Missing counts default to 0. Negative values are passed on as they
                            // are and clamped only in mode 1.
                            notificationSummary.dm = body.optInt("dm", 0);
                            notificationSummary.like = body.optInt("like", 0);
                            notificationSummary.comment = body.optInt("comment", 0);
                            notificationSummary.follow = body.optInt("follow", 0);
                        } else {
                            notificationSummary = new NotificationSummary(false,
                                    response.errorMessage("\u6d88\u606f\u540c\u6b65\u5931\u8d25"));
                        }
                    } catch (Exception exception) {
                        notificationSummary = new NotificationSummary(false, "\u6d88\u606f\u540c\u6b65\u5931\u8d25");
                    }
                }

                if (!useCache) {
                    client = comActivity.communityStore;
                    try {
                        HttpResponse response = client.requestWithRefresh("GET", "/api/v1/community/me/stats", null);
                        JSONObject body = response.body;
                        int status = response.statusCode;
                        if (status >= 200 && status < 300) {
                            CommunityStats stats = new CommunityStats();
                            stats.synced = true;
                            stats.postCount = body.optInt("posts", 0);
                            stats.favoriteCount = body.optInt("favorites", 0);
                            stats.likeCount = body.optInt("likes", 0);
                            stats.followingCount = body.optInt("following", 0);
                            stats.followerCount = body.optInt("followers", 0);
                            // The avatar index is clamped to 0..19, so 25 becomes 19 and -3
                            // becomes 0.
                            stats.avatarIndex = Math.max(0, Math.min(19, body.optInt("avatar", 0)));
                            stats.colorHex = body.optString("nickname_color", "#3B302A");
                            // The bio is taken from the community_certification field, and
                            // defaults to an empty string when that field is missing.
                            stats.bio = body.optString("community_certification", "");
                            profileResult = new ProfileResult(true, "", stats);
                        } else {
                            profileResult = new ProfileResult(false,
                                    response.errorMessage("\u4e3b\u9875\u6570\u636e\u540c\u6b65\u5931\u8d25"),
                                    (CommunityStats) null);
                        }
                    } catch (Exception exception) {
                        profileResult = new ProfileResult(false, "\u4e3b\u9875\u6570\u636e\u540c\u6b65\u5931\u8d25",
                                (CommunityStats) null);
                    }
                }

                if (!useCache) {
                    client = comActivity.communityStore;
                    try {
                        // The announcement uses executeRequest with an empty fourth argument
                        // instead of requestWithRefresh, unlike the other three requests.
                        HttpResponse response = client.executeRequest("GET", "/api/v1/community/announcement", null, "");
                        JSONObject body = response.body;
                        int status = response.statusCode;
                        if (status >= 200 && status < 300) {
                            String title = body.optString("title", "").trim();
                            String content = body.optString("content", "").trim();
                            // Both title and content must be non-empty after trimming. Otherwise
                            // the result fails, and mode 1 leaves the stored announcement as it
                            // was.
                            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
                                announcementResult = new AnnouncementResult(true, "", title, content);
                            } else {
                                announcementResult = new AnnouncementResult(false,
                                        "\u670d\u52a1\u5668\u516c\u544a\u5185\u5bb9\u4e0d\u5b8c\u6574", "", "");
                            }
                        } else {
                            announcementResult = new AnnouncementResult(false,
                                    response.errorMessage("\u516c\u544a\u8f7d\u5165\u5931\u8d25"), "", "");
                        }
                    } catch (Exception exception) {
                        announcementResult = new AnnouncementResult(false, "\u516c\u544a\u8f7d\u5165\u5931\u8d25", "", "");
                    }
                }

                // Hands every result to a mode 1 task on the UI thread. The request key moves from
                // the fifth slot to the first.
                comActivity.runOnUiThread(new BackgroundTask(comActivity, itemList, (String) fifth, useCache,
                        notificationSummary, profileResult, announcementResult));
                break;
            }
            case 1: {
                CommunityActivity comActivity      = (CommunityActivity) activity;
                ItemList        itemList         = (ItemList) second;
                NotificationSummary notificationSummary = (NotificationSummary) third;
                ProfileResult    profileResult     = (ProfileResult) fourth;
                AnnouncementResult announcementResult = (AnnouncementResult) fifth;
                String          requestKeyCopy   = (String) first;
                boolean         useCache        = skipRemote;

                // The loading flag is cleared before any check, so a stale or failed response
                // still allows the next load to start.
                comActivity.loadingMore = false;

                String section = comActivity.currentSection;
                String currentTab = "";

                // The tab joins the key only in feed, and only when it is neither of the two
                // built-in tab labels.
                if ("feed".equals(section)) {
                    boolean builtInTab = "\u63a8\u8350".equals(comActivity.activeTab)
                            || "\u540c\u57ce".equals(comActivity.activeTab);
                    if (!builtInTab) {
                        currentTab = comActivity.activeTab;
                    }
                }

                String currentCity = "";
                // The city joins the key only in feed on the second built-in tab label.
                if ("feed".equals(section)) {
                    boolean nearbyTab = "\u540c\u57ce".equals(comActivity.activeTab);
                    if (nearbyTab) {
                        currentCity = comActivity.getCity();
                    }
                }

                StringBuilder keyBuilder = new StringBuilder();
                // Rebuilds the key from what is shown now, as section|tab|city. A custom feed tab
                // T gives feed|T|, and section saved gives saved||.
                keyBuilder.append(comActivity.currentSection).append('|').append(currentTab).append('|').append(currentCity);
                String currentKey = keyBuilder.toString();

                boolean success = itemList.success;
                // Posts are stored only when the load succeeded and the section, tab and city
                // still match the request. A stale response is dropped, but the side results below
                // are still saved.
                if (success && requestKeyCopy.equals(currentKey)) {
                    boolean useCacheFlag = useCache;
                    SyncStore postRepo = comActivity.postRepository;
                    ArrayList<Post> mergedPosts;
                    // For an append, each fetched post replaces the stored post with the same id
                    // in place, or is added at the end if none matches. Stored [a,b] plus fetched
                    // [b',c] gives [a,b',c].
                    if (useCacheFlag) {
                        mergedPosts = postRepo.getPosts();
                        List<Post> remoteItems = itemList.items;
                        if (remoteItems != null) {
                            for (Post remote : remoteItems) {
                                boolean replaced = false;
                                for (int i = 0; i < mergedPosts.size(); ++i) {
                                    Post localPost = mergedPosts.get(i);
                                    String localId = localPost.id;
                                    String remoteId = remote.id;
                                    boolean isMatch = localId.equals(remoteId);
                                    if (isMatch) {
                                        mergedPosts.set(i, remote);
                                        replaced = true;
                                        break;
                                    }
                                }
                                if (!replaced) {
                                    mergedPosts.add(remote);
                                }
                            }
                        }
                        postRepo.setPosts(mergedPosts);
                    } else {
                        // A fresh load replaces the stored list outright, and null items become an
                        // empty list.
                        List<Post> items2 = itemList.items;
                        if (items2 == null) {
                            items2 = new ArrayList<>();
                        }
                        postRepo.setPosts(items2);
                    }

                    // The cursor and hasMore change only together with accepted posts, so a stale
                    // page cannot move the paging position.
                    comActivity.feedCursor = itemList.cursor;
                    comActivity.hasMorePosts = itemList.hasMore;
                }

                if (notificationSummary != null) {
                    boolean summarySuccess = notificationSummary.success;
                    if (summarySuccess) {
                        SyncStore postRepo = comActivity.postRepository;
                        // Negative counts are clamped to 0 before they are stored.
                        int dm = Math.max(0, notificationSummary.dm);
                        int like = Math.max(0, notificationSummary.like);
                        int comment = Math.max(0, notificationSummary.comment);
                        int follow = Math.max(0, notificationSummary.follow);
                        // The unread_share key is removed on every successful summary, since the
                        // summary carries no such count.
                        android.content.SharedPreferences.Editor editor = postRepo.prefs.edit()
                                .putInt("unread_dm", dm)
                                .putInt("unread_like", like)
                                .putInt("unread_comment", comment)
                                .putInt("unread_follow", follow)
                                .remove("unread_share");
                        editor.apply();
                    }
                }

                if (profileResult != null) {
                    boolean profileSuccess = profileResult.success;
                    if (profileSuccess) {
                        // Stats are replaced only on success, so a failed profile request keeps
                        // the stats already shown.
                        comActivity.stats = (CommunityStats) profileResult.stats;
                        SyncStore postRepo = comActivity.postRepository;
                        // The stored index is clamped to 0..19, the same range mode 0 applied to
                        // the remote index. Preferences are written only when the two indexes
                        // differ.
                        int currentAvatarIndex = Math.max(0, Math.min(19, postRepo.prefs.getInt("profile_avatar_index_v1", 0)));
                        int remoteAvatarIndex = comActivity.stats.avatarIndex;
                        int normalizedRemote = Math.max(0, Math.min(19, remoteAvatarIndex));
                        if (currentAvatarIndex != remoteAvatarIndex) {
                            postRepo.prefs.edit().putInt("profile_avatar_index_v1", normalizedRemote).apply();
                        }
                    }
                }

                if (announcementResult != null && announcementResult.success) {
                    comActivity.announcementTitle = announcementResult.title;
                    comActivity.announcementBody = announcementResult.content;
                    // Mode 0 is Context.MODE_PRIVATE. The saved title and content are the same
                    // values just set on the activity.
                    comActivity.getSharedPreferences("community_announcement", 0)
                            .edit()
                            .putString("title_v1", comActivity.announcementTitle)
                            .putString("content_v1", comActivity.announcementBody)
                            .apply();
                }

                // Redraws whenever the key still matches, even after a failed load, so the section
                // shows its current stored state.
                if (requestKeyCopy.equals(currentKey)) {
                    comActivity.switchSection(comActivity.currentSection, false);
                }

                // A failure toast appears only for fresh loads; failed append loads stay silent.
                if (!success && !useCache) {
                    Toast.makeText(comActivity, (String) itemList.message, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) activity;
                String nicknameCopy = (String) first;
                TextView editTextView = (TextView) second;
                EditText editText = (EditText) third;
                Dialog redirectDialog = (Dialog) fourth;
                Dialog loginDialog = (Dialog) fifth;
                boolean openProfile = skipRemote;

                AuthResult result = null;

                AccountApi api = mainActivity.session;
                // Validation runs first. A non-empty error from validateNickname ends the step
                // without a request.
                String nicknameError = AccountApi.validateNickname(nicknameCopy);
                if (!TextUtils.isEmpty(nicknameError)) {
                    result = new AuthResult(false, nicknameError);
                } else {
                    String token = api.token;
                    // A missing token uses the same message-first constructor as the 401 case
                    // below, and needs no request.
                    if (TextUtils.isEmpty(token)) {
                        result = new AuthResult("\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55", true);
                    } else {
                        try {
                            // The nickname is trimmed before it is sent.
                            HttpResponse response = api.request("POST",
                                    "/api/v1/account/nickname",
                                        new JSONObject().put("nickname", nicknameCopy.trim()),
                                            token);
                            String message;
                            // A 401 is checked before the 2xx range and is built like the
                            // missing-token case. It uses the server's message, with the fixed
                            // text passed as fallback.
                            if (response.statusCode == 401) {
                                message = "\u767b\u5f55\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55";
                                result = new AuthResult(response.errorMessage(message), true);
                            } else if (response.statusCode >= 200 && response.statusCode < 300) {
                                // The nickname stored is the one the server returns, not the typed
                                // one. A missing or blank value counts as failure and nothing is
                                // saved.
                                JSONObject accountJson = response.body.optJSONObject("account");
                                String rawNickname = "";
                                if (accountJson != null) {
                                    rawNickname = accountJson.optString("nickname", "");
                                }
                                String finalNickname = rawNickname.trim();
                                if (TextUtils.isEmpty(finalNickname)) {
                                    message = "\u670d\u52a1\u5668\u8fd4\u56de\u7684\u6635\u79f0\u4fe1\u606f\u4e0d\u5b8c\u6574";
                                    result = new AuthResult(false, message);
                                } else {
                                    api.prefs.edit().putString("remote_nickname_v1", finalNickname).apply();
                                    message = "\u6635\u79f0\u5df2\u66f4\u65b0";
                                    result = new AuthResult(true, message);
                                }
                            } else {
                                message = "\u6635\u79f0\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                                result = new AuthResult(false, response.errorMessage(message));
                            }
                        } catch (Exception exception) {
                            // Any exception, including a JSON error while building the body, maps
                            // to the shared network error result.
                            result = AccountApi.networkError();
                        }
                    }
                }

                    // Hands the result to a mode 3 task on the UI thread. The slots keep their
                    // order, with the AuthResult in place of the nickname.
                    mainActivity.runOnUiThread(new BackgroundTask(mainActivity, result, editTextView, editText,
                            redirectDialog, loginDialog, openProfile, 3));
                    break;
            }
            default: {
                MainActivity mainActivity = (MainActivity) activity;
                AuthResult result = (AuthResult) first;
                TextView editTextView = (TextView) second;
                EditText editText = (EditText) third;
                Dialog redirectDialog = (Dialog) fourth;
                Dialog loginDialog = (Dialog) fifth;
                boolean openProfile = skipRemote;

                boolean success = result.success;
                // On failure the button is enabled again and its label restored, and the message
                // shows as an error on the input field.
                if (!success) {
                    editTextView.setEnabled(true);
                    editTextView.setText("\u4fdd\u5b58\u6635\u79f0");
                    editText.setError(result.message);
                    // An expired session closes both dialogs and shows the auth screen. Only
                    // loginDialog is checked for null.
                    if (result.expired) {
                        redirectDialog.dismiss();
                        if (loginDialog != null) {
                            loginDialog.dismiss();
                        }
                        mainActivity.showAuthScreen(false);
                    }
                } else {
                    redirectDialog.dismiss();
                    if (loginDialog != null) {
                        loginDialog.dismiss();
                    }
                    // After success, either the community screen opens on its profile section with
                    // no transition animation, or the account views are refreshed in place.
                    if (openProfile) {
                        Intent intent = new Intent(mainActivity, CommunityActivity.class);
                        String sectionKey = "com.zalvivex.community.OPEN_SECTION";
                        intent.putExtra(sectionKey, "profile");
                        mainActivity.startActivity(intent);
                        mainActivity.overridePendingTransition(0, 0);
                    } else {
                        mainActivity.refreshAccountViews();
                    }
                    String message = "\u6635\u79f0\u5df2\u66f4\u65b0";
                    Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
