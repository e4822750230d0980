package app.ui;

import org.json.JSONObject;

/** One share of a member between two accounts; incoming marks an invitation or a share received. */
public final class ShareInvite {
    public String id = "", memberId = "", memberName = "", status = "", account = "";
    public boolean incoming;

    /** Reads a share entry of GET /api/v1/shares. */
    public static ShareInvite fromJson(JSONObject json, boolean incoming) {
        ShareInvite invite = new ShareInvite();
        invite.id = json.optString("id", "");
        invite.memberId = json.optString("memberId", "");
        invite.memberName = json.optString("memberName", "");
        invite.status = json.optString("status", "");
        invite.account = json.optString("account", "");
        invite.incoming = incoming || json.optBoolean("incoming", false);
        return invite;
    }

    public JSONObject toJson() throws org.json.JSONException {
        return new JSONObject().put("id", id).put("memberId", memberId).put("memberName", memberName)
                .put("status", status).put("account", account).put("incoming", incoming);
    }
}
