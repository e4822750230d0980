/*
 * Runs one community-screen action chosen by mode: 0 and 1 open the two follow lists, 2 and 3 open
 * the profile's saved or liked section, and any other value reloads comment data.
 */
package app.ui;

import com.zalvivex.community.CommunityActivity;

public final class CommunityTabTask implements Runnable {

    public final CommunityActivity activity;
    public final int mode;

    public CommunityTabTask(CommunityActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: activity.showFollowList("我关注的"); break;
            case 1: activity.showFollowList("关注我的");  break;
            // listSection already holds "profile" when switchSection runs.
            case 2: activity.listSection = "profile"; activity.switchSection("saved", true); break;
            case 3: activity.listSection = "profile"; activity.switchSection("liked", true); break;
            default: activity.communityStore.load("comment"); break;
        }
    }
}
