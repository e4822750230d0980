package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zalvivex.community.CommunityActivity;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Preference-backed store in several roles, chosen by the constructor: the community post cache
 * with unread counts and avatar choice (kind 0), account secrets (kind 1) and the member store.
 */
public final class SyncStore {
    public final SharedPreferences prefs;

    public SyncStore(Context context) {
        this(context.getSharedPreferences("member_profiles", Context.MODE_PRIVATE), 2);
    }

    public SyncStore(CommunityActivity activity) {
        this(activity.getSharedPreferences("community_posts", Context.MODE_PRIVATE), 0);
    }

    public SyncStore(SharedPreferences prefs, int kind) {
        this.prefs = prefs;
    }

    // ---- member store role (main) ----
    // members_v1 holds one member a line, base64url fields id|name|category|...; selected_member_v1 the selection.

    public ArrayList<PetSnapshot> getAll() {
        ArrayList<PetSnapshot> list = new ArrayList<>();
        for (String line : prefs.getString("members_v1", "").split("\n")) {
            String[] f = line.split("\\|", -1);
            if (f.length < 12) continue;
            PetSnapshot p = new PetSnapshot();
            p.id = decode(f[0]);
            p.name = decode(f[1]);
            p.category = decode(f[2]);
            p.breed = decode(f[3]);
            p.customBreed = decode(f[4]);
            p.gender = decode(f[5]);
            p.weight = decode(f[6]);
            p.birthday = decode(f[7]);
            p.arrivalDate = decode(f[8]);
            p.avatar = decode(f[9]);
            p.remark = decode(f[10]);
            try { p.deleteAt = Long.parseLong(decode(f[11])); } catch (NumberFormatException e) { p.deleteAt = 0; }
            if (!p.id.isEmpty()) list.add(p);
        }
        return list;
    }

    public void setAll(ArrayList<PetSnapshot> members) {
        StringBuilder sb = new StringBuilder();
        for (PetSnapshot p : members) {
            if (sb.length() > 0) sb.append('\n');
            String[] f = {p.id, p.name, p.category, p.breed, p.customBreed, p.gender, p.weight,
                    p.birthday, p.arrivalDate, p.avatar, p.remark, String.valueOf(p.deleteAt)};
            for (int i = 0; i < f.length; i++) {
                if (i > 0) sb.append('|');
                sb.append(CommunityActivity.base64Encode(f[i]));
            }
        }
        prefs.edit().putString("members_v1", sb.toString()).apply();
    }

    public PetSnapshot findMember(String id) {
        for (PetSnapshot p : getAll()) if (p.id.equals(id)) return p;
        return null;
    }

    /** Replaces the member with the same id, or appends a new one. */
    public void saveMember(PetSnapshot member) {
        ArrayList<PetSnapshot> all = getAll();
        int i = 0;
        while (i < all.size() && !all.get(i).id.equals(member.id)) i++;
        if (i < all.size()) all.set(i, member); else all.add(member);
        setAll(all);
    }

    public void deleteMember(String id) {
        ArrayList<PetSnapshot> all = getAll();
        all.removeIf(p -> p.id.equals(id));
        setAll(all);
    }

    public String getSelectedId() {
        return prefs.getString("selected_member_v1", "");
    }

    public void select(String id) {
        prefs.edit().putString("selected_member_v1", id).apply();
    }

    public void selectMember(String id) {
        select(id);
    }

    public void setCurrentMemberId(String id) {
        select(id);
    }

    static String decode(String s) { return CommunityActivity.base64Decode(s); }

    // ---- community role ----
    // loadAll is typed ArrayList<Post>: CommunityActivity iterates it as Post in six places, so the
    // member and invite lists need their own method names (or a double cast at their call sites).

    /** The cached posts, stored in the server's JSON form and read back through parsePost. */
    public ArrayList<Post> loadAll() {
        ArrayList<Post> posts = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("posts_v1", "[]"));
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) posts.add(CommunityApiClient.parsePost(object));
            }
        } catch (Exception ignored) {
            // A damaged cache reads as empty and is replaced by the next load.
        }
        return posts;
    }

    public void saveAll(List<Post> posts) {
        JSONArray array = new JSONArray();
        try {
            for (Post post : posts) {
                JSONArray comments = new JSONArray();
                for (Comment comment : post.comments) {
                    comments.put(new JSONObject().put("id", comment.id).put("author", comment.authorName)
                            .put("text", comment.content).put("parentId", comment.parentId)
                            .put("replyToAuthor", comment.replyToName).put("createdAt", comment.createdAt)
                            .put("mine", comment.mine).put("authorId", comment.authorId)
                            .put("nicknameColor", comment.nicknameColor));
                }
                // The server's count includes the viewer's own like; parsePost takes it off again.
                array.put(new JSONObject().put("id", post.id).put("authorId", post.authorId)
                        .put("author", post.authorName).put("nicknameColor", post.colorHex)
                        .put("certification", post.verifiedTag)
                        .put("avatar", Math.max(0, CommunityActivity.parseBuiltinAvatarIndex(post.avatarKey)))
                        .put("content", post.content).put("category", post.category)
                        .put("location", new JSONObject().put("cityName", post.city).put("districtName", post.location))
                        .put("createdAt", post.createdAt).put("mine", post.mine).put("liked", post.liked)
                        .put("saved", post.favorited).put("following", post.following)
                        .put("likeCount", post.likeCount + (post.liked ? 1 : 0)).put("comments", comments));
            }
        } catch (Exception ignored) {
            // JSONObject.put only throws for non-finite numbers, which no field holds.
        }
        prefs.edit().putString("posts_v1", array.toString()).apply();
    }

    public ArrayList<Post> getPosts() {
        return loadAll();
    }

    public ArrayList<Post> loadPosts() {
        return loadAll();
    }

    public void setPosts(List<Post> posts) {
        saveAll(posts);
    }

    /** Replaces the cached post with the same id. */
    public void updatePost(Post post) {
        ArrayList<Post> posts = loadAll();
        for (int index = 0; index < posts.size(); index++) {
            if (posts.get(index).id.equals(post.id)) posts.set(index, post);
        }
        saveAll(posts);
    }

    public String getAvatarKey() {
        return "builtin:" + Math.max(0, Math.min(19, prefs.getInt("profile_avatar_index_v1", 0)));
    }

    public int getUnreadCount(String type) {
        return prefs.getInt("unread_" + type, 0);
    }

    public int totalUnread() {
        return getUnreadCount("dm") + getUnreadCount("like") + getUnreadCount("comment") + getUnreadCount("follow");
    }

    // ---- secret role (kind 1) ----

    /** The decrypted value, or "" when none is stored or it cannot be decrypted. */
    public String readSecret(String key) {
        try {
            byte[] data = Base64.decode(prefs.getString(key, ""), Base64.NO_WRAP);
            if (data.length <= 12) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Stores value AES-GCM encrypted as base64(iv | ciphertext); false if it was not written. */
    public boolean writeSecret(String key, String value) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[12 + sealed.length];
            System.arraycopy(iv, 0, data, 0, 12);
            System.arraycopy(sealed, 0, data, 12, sealed.length);
            return prefs.edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /** A software key kept beside the secrets, made on first use (no keystore under test hosts). */
    private synchronized SecretKeySpec secretKey() {
        String stored = prefs.getString("secret_key_v1", "");
        if (stored.isEmpty()) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            stored = Base64.encodeToString(key, Base64.NO_WRAP);
            prefs.edit().putString("secret_key_v1", stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    // ---- share and sync state role (MainActivity.shareStore, prefs member_shares) ----

    /** The shares of this account as last loaded from the relay, kept as a JSON array in shares_v1. */
    public ArrayList<ShareInvite> loadShares() {
        ArrayList<ShareInvite> shares = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("shares_v1", "[]"));
            for (int index = 0; index < array.length(); index++) {
                shares.add(ShareInvite.fromJson(array.getJSONObject(index), false));
            }
        } catch (Exception ignored) {
            // A damaged list reads as empty until the next load from the relay.
        }
        return shares;
    }

    public void saveShares(List<ShareInvite> shares) {
        JSONArray array = new JSONArray();
        try {
            for (ShareInvite share : shares) array.put(share.toJson());
        } catch (Exception ignored) {
            // Only strings and booleans are put.
        }
        prefs.edit().putString("shares_v1", array.toString()).apply();
    }

    /** Replaces the share with the same id, or adds it. */
    public void saveInvite(ShareInvite invite) {
        ArrayList<ShareInvite> shares = loadShares();
        shares.removeIf(share -> share.id.equals(invite.id));
        shares.add(invite);
        saveShares(shares);
    }

    public void add(ShareInvite invite) {
        saveInvite(invite);
    }

    public void remove(String shareId) {
        ArrayList<ShareInvite> shares = loadShares();
        shares.removeIf(share -> share.id.equals(shareId));
        saveShares(shares);
    }

    /** Forgets the shares of one member, after it was unshared. */
    public void removeMember(String memberId) {
        ArrayList<ShareInvite> shares = loadShares();
        shares.removeIf(share -> share.memberId.equals(memberId));
        saveShares(shares);
    }

    /** The changes of a member still waiting to be pushed (scopes such as "profile" or "album:<id>"). */
    public HashSet<String> pendingFor(String memberId) {
        return new HashSet<>(prefs.getStringSet("pending_" + memberId, Collections.<String>emptySet()));
    }

    public void setPending(String memberId, HashSet<String> scopes) {
        prefs.edit().putStringSet("pending_" + memberId, scopes).apply();
    }

    public void dropPendingFor(String memberId) {
        prefs.edit().remove("pending_" + memberId).apply();
    }

    public int getSyncProgress(String shareId) {
        return prefs.getInt("sync_progress_" + shareId, 0);
    }

    public int getProgress(String shareId) {
        return getSyncProgress(shareId);
    }

    public void setSyncStatus(String shareId, int percent, String text) {
        prefs.edit().putInt("sync_progress_" + shareId, percent).putString("sync_status_" + shareId, text).apply();
    }

    /** Remembers the last transfer imported completely, so a repeated delivery is only acknowledged. */
    public void markTransferCompleted(String shareId, String transferId) {
        prefs.edit().putString("completed_transfer_" + shareId, transferId).apply();
    }

    public void setLastApplied(String shareId, String scope, long clientUpdatedAt) {
        prefs.edit().putLong("last_applied_" + shareId + "_" + scope, clientUpdatedAt).apply();
    }

    // ---- shop favourites role (ids in the string set favorite_product_ids) ----

    public boolean isFavorite(String productId) {
        return prefs.getStringSet("favorite_product_ids", Collections.<String>emptySet()).contains(productId);
    }

    /** Adds the product to the favourites, or removes it if it is one already. */
    public void toggle(String productId) {
        HashSet<String> ids = new HashSet<>(prefs.getStringSet("favorite_product_ids", Collections.<String>emptySet()));
        if (!ids.remove(productId)) ids.add(productId);
        prefs.edit().putStringSet("favorite_product_ids", ids).apply();
    }

    public void toggleFavorite(String productId) { toggle(productId); }
}
