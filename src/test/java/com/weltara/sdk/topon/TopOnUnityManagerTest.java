/*
 * Robolectric tests that drive TopOnUnityManager's static Unity-facing calls for banner and
 * rewarded-video ads. They check two things: the callbacks the listener records, and where the
 * banner view sits in the activity's content frame. Before each test, setUp clears the ad
 * singletons by reflection and calls Init again. Every call whose effect is asserted is followed
 * by idle(), so queued main-looper work runs before the check.
 */
package com.weltara.sdk.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopOnUnityManagerTest {
    private Activity activity;
    /**
     * Each callback is flattened to "type placementId eventName json", so a whole sequence
     * compares as one toString, e.g. "[banner b1 onLoaded {}]".
     */
    private final List<String> events = new ArrayList<>();
    private final TopOnAdUnityListener listener = new TopOnAdUnityListener() {
        @Override
        public void onCallback(String type, String placementId, String eventName, String json) {
            events.add(type + " " + placementId + " " + eventName + " " + json);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The ad objects are process-wide singletons; start every test from fresh ones.
        TopOnManager.instance = null;
        setStatic(ShareBannerAd.class, "mInstance", null);
        // The last placement id is cleared too, because the rewarded test shows with an empty
        // placement and expects the most recently loaded one, which must not carry over from
        // another test.
        setStatic(ShareBannerAd.class, "lastPlacementId", null);
        setStatic(ShareRewardedVideoAd.class, "mInstance", null);
        setStatic(ShareRewardedVideoAd.class, "lastPlacementId", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Init runs after the resets so it works on the fresh singletons.
        TopOnUnityManager.Init(activity, "", "app1", "key1", true);
    }

    /**
     * The target object is null because the fields are static; setAccessible lets private fields
     * be written.
     */
    private static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs every main-looper message due now; loads, shows and hides only take effect after this,
     * as the last test shows.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks only at direct children of the content frame and returns null when no ATBannerView is
     * attached, which is how hide and destroy are verified.
     */
    private View banner() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ATBannerView) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    private void assertBanner(int gravity, float heightDp) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner().getLayoutParams();
        assertEquals(gravity, params.gravity);
        // The expected height is dp times density, truncated by the cast, e.g. 60.5 dp at density
        // 1.5 gives 90 px.
        assertEquals((int) (heightDp * activity.getResources().getDisplayMetrics().density), params.height);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
    }

    @Test
    public void bannerLoadsShowsHidesAndIsDestroyed() {
        // Position code 2 with 50 dp is set before the load; the later assertion shows code 2
        // gives bottom gravity and code 1 gives top.
        TopOnUnityManager.SetTopValue(2, 50f);
        TopOnUnityManager.LoadAd(activity, "banner", "b1", listener);
        idle();
        TopOnUnityManager.ShowAd("banner", "b1", "");
        idle();
        assertBanner(Gravity.BOTTOM, 50f);
        // Pause and resume add no callbacks, as the expected event list below shows.
        TopOnUnityManager.OnApplicationPause(true);
        TopOnUnityManager.OnApplicationPause(false);
        TopOnUnityManager.HideAd("banner");
        idle();
        assertNull(banner());

        // A second placement's callbacks name that placement.
        TopOnUnityManager.LoadAd(activity, "banner", "b2", listener);
        idle();
        // A position set after the load but before the show still applies to that show.
        TopOnUnityManager.SetTopValue(1, 60.5f);
        TopOnUnityManager.ShowAd("banner", "b2", "");
        idle();
        assertBanner(Gravity.TOP, 60.5f);
        TopOnUnityManager.DestroyAd("banner");
        idle();
        assertNull(banner());
        // Hiding b1 reports onClosed with an empty adSourceId, and destroying b2 adds no callback
        // at all.
        assertEquals("[banner b1 onLoaded {}, banner b1 onShow {\"adSourceId\":\"b1\"},"
                + " banner b1 onClosed {\"adSourceId\":\"\"}, banner b2 onLoaded {}, banner b2 onShow {\"adSourceId\":\"b2\"}]",
                events.toString());

        // A banner destroyed while shown leaves room for the next one.
        TopOnUnityManager.LoadAd(activity, "banner", "b3", listener);
        idle();
        TopOnUnityManager.ShowAd("banner", "b3", "");
        idle();
        // The third banner keeps the last position set (top, 60.5 dp), since no new SetTopValue
        // call is made.
        assertBanner(Gravity.TOP, 60.5f);
    }

    @Test
    public void rewardedVideoLoadsAndPlaysTheLastLoadedForAnEmptyPlacement() {
        TopOnUnityManager.LoadAd(activity, "rewardedVideo", "r1", listener);
        idle();
        assertTrue(TopOnUnityManager.IsAdReady("rewardedVideo", "r1"));
        // The empty placement resolves to r1, the last loaded one, so every callback names r1.
        TopOnUnityManager.ShowAd("rewardedVideo", "", "scene");
        idle();
        String info = " {\"adSourceId\":\"r1\"}";
        assertEquals("[rewardedVideo r1 onLoaded {}, rewardedVideo r1 onPlayStart" + info
                + ", rewardedVideo r1 onPlayEnd" + info + ", rewardedVideo r1 onReward" + info
                + ", rewardedVideo r1 onClosed" + info + "]", events.toString());
        // A played rewarded video is no longer ready.
        assertFalse(TopOnUnityManager.IsAdReady("rewardedVideo", "r1"));
    }

    @Test
    public void failedLoadReportsCodeAndDescriptionAndUnknownNameThrows() throws Exception {
        TopOnUnityManager.LoadAd(activity, "rewardedVideo", "", listener);
        idle();
        assertEquals(1, events.size());
        // Two spaces appear because the empty placement id sits between them.
        assertTrue(events.get(0), events.get(0).startsWith("rewardedVideo  onFailed {"));
        // The JSON payload starts at the first '{' in the recorded line.
        JSONObject error = new JSONObject(events.get(0).substring(events.get(0).indexOf('{')));
        assertEquals("4001", error.getString("code"));
        assertEquals("placementId is empty", error.getString("desc"));
        try {
            // An unknown ad type fails at once with IllegalArgumentException rather than through a
            // callback.
            TopOnUnityManager.LoadAd(activity, "interstitial", "i1", listener);
            fail("an unknown ad name must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void nothingShowsBeforeALoadEndsOrForAnUnknownPlacement() {
        TopOnUnityManager.LoadAd(activity, "banner", "b1", listener);
        // The load has not finished before idle(), so this show and the hide after it leave no
        // view and no callback.
        TopOnUnityManager.ShowAd("banner", "b1", "");
        TopOnUnityManager.HideAd("banner");
        TopOnUnityManager.ShowAd("rewardedVideo", "nope", "");
        idle();
        assertNull(banner());
        assertFalse(TopOnUnityManager.IsAdReady("rewardedVideo", "nope"));
        assertEquals("[banner b1 onLoaded {}]", events.toString());
    }
}
