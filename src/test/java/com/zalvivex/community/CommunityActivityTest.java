package com.zalvivex.community;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {

    @Test
    public void feedShowsTheServersPosts() throws Exception {
        StandIn.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("com.zalvivex.community.OPEN_SECTION", "feed");
        CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
        // The feed request runs on the activity's single network thread; wait for it, then apply its result.
        activity.networkExecutor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.postRepository.loadAll().size() > 0);
        assertTrue(contains(activity.contentFrame, "\u5c0f\u533a\u95e8\u53e3\u53d1\u73b0\u4e00\u53ea\u540e\u817f\u53d7\u4f24\u7684\u6a58\u732b"));
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
