/*
 * Drives the shop page end to end under Robolectric: each test starts the StandIn server, opens
 * the mall through openMall, then taps views found by their exact text and checks what appears.
 * ShopCatalog carries state shared across tests. Its loadScheduled flag marks a pending catalogue
 * refresh, its executor runs refreshes and detail fetches off the main thread, and cachedCatalog
 * keeps the loaded catalogue in memory. The @After step therefore waits for that work to drain and
 * clears the cache. await is the common pump: it idles the main looper so posted results land,
 * then polls a condition. products reaches into the server's seed data by reflection, so a test
 * can add a product for one run.
 */
package com.zalvivex.memory;

import static com.zalvivex.memory.MainActivityStartTest.find;
import static com.zalvivex.memory.MainActivityStartTest.latestDialog;
import static com.zalvivex.memory.MainActivityStartTest.root;
import static com.zalvivex.memory.MemberJobsTest.click;
import static com.zalvivex.memory.MemberJobsTest.dialogRoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.ui.ShopCatalog;
import app.ui.ShopCatalogTest;
import app.ui.ShopView;
import standin.StandIn;
import standin.StandInServer;

/** The mall page's jobs, from the app's start against the stand-in server: catalogue, badge, detail, favourites, link. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    /**
     * MALL is matched as the mall tab's exact label, and FOOD as the name of the product listed
     * first when the mall opens; the mark test relies on MALL being a whole label, so MALL plus a
     * suffix is a different text.
     */
    static final String MALL = "\u4e25\u9009\u5546\u57ce", FOOD = "\u5168\u4ef7\u51bb\u5e72\u732b\u7cae 1.5kg";

    @Before
    public void startServer() throws Exception {
        StandIn.start();
        ShopCatalogTest.forgetRefresh();
    }

    @After
    public void stop() throws Exception {
        // The activity is stopped before the wait, so the wait only has to cover work that was
        // already scheduled or running.
        MainActivityStartTest.stopCurrent();
        // No refresh or detail fetch of this test reaches the next one
        ThreadPoolExecutor shopWork = (ThreadPoolExecutor) ShopCatalog.executor;
        // All three conditions are needed: loadScheduled false means no refresh is pending, and
        // zero active threads with an empty queue means no fetch is still running or waiting to
        // run on the shared executor.
        await(() -> !ShopCatalog.loadScheduled && shopWork.getActiveCount() == 0 && shopWork.getQueue().isEmpty());
        // Dropping the in-memory catalogue makes each test load its own instead of reusing the
        // previous test's.
        ShopCatalog.cachedCatalog = null;
    }

    /** Runs the main looper until the background work it waits for has posted its result. */
    static void await(BooleanSupplier done) throws Exception {
        // 400 rounds with a 25 ms sleep allow about ten seconds. The looper is idled before each
        // check, so a result the background thread has already posted is delivered before the
        // condition is read.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** Taps the box (tile, card or row) that holds the text. */
    static void clickBox(View root, String text) {
        ((View) find(root, text).get(0).getParent()).performClick();
        // Idling after the click applies whatever the click posted, so the caller can check the
        // new list at once.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app, accepts consent, lets the catalogue refresh land and taps the mall tab. */
    static ShopView openMall() throws Exception {
        // The existing comment explains why two refreshes happen; the first wait lets the failed
        // refresh clear loadScheduled, so the second wait covers only the mall's own refresh.
        MainActivity activity = MainActivityStartTest.startAccepted();
        // The refresh after consent met startAccepted's closed port; the mall's own refresh reaches the stand-in.
        await(() -> !ShopCatalog.loadScheduled);
        StandIn.start();
        click(root(activity), MALL);
        await(() -> !ShopCatalog.loadScheduled);
        // After the tab switch the mall view is the first child of contentFrame; the cast fails if
        // another page is still showing.
        return (ShopView) activity.contentFrame.getChildAt(0);
    }

    /**
     * Depth-first walk that also counts the root, so the list holds every ImageView under root in
     * child order; detail checks use its size and each view's drawable.
     */
    static ArrayList<ImageView> images(View root) {
        ArrayList<ImageView> found = new ArrayList<>();
        if (root instanceof ImageView) found.add((ImageView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(images(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void mallShowsTheFetchedCatalogueByCategoryAndNeed() throws Exception {
        ShopView shop = openMall();
        // The refresh also writes the catalogue to a file under filesDir, so its presence shows
        // that the fetch completed and was stored.
        assertTrue(new File(shop.activity.getFilesDir(), "shop_catalog_v1.json").isFile());
        // Each of the four category tiles must appear exactly once.
        for (String tile : new String[]{"\u732b", "\u72d7", "\u5f02\u5ba0", "\u76c6\u683d"}) assertEquals(1, find(shop, tile).size());
        // Cat opens on its first need, cat food; the litter tile switches the list.
        assertEquals(1, find(shop, FOOD).size());
        assertTrue(find(shop, "\u539f\u5473\u8c46\u8150\u732b\u7802 6L").isEmpty());
        // Tapping the second need tile replaces the list: the litter product appears with its
        // price, and FOOD is gone.
        clickBox(shop, "\u732b\u7802");
        assertEquals(1, find(shop, "\u539f\u5473\u8c46\u8150\u732b\u7802 6L").size());
        assertEquals(1, find(shop, "\u00a539.90").size());
        assertTrue(find(shop, FOOD).isEmpty());

        clickBox(shop, "\u72d7");
        // selectedBrand holds the category id, so picking the second category tile sets it to
        // dog-toy.
        assertEquals("dog-toy", shop.selectedBrand);
        assertEquals(1, find(shop, "\u72d7\u73a9\u5177\u63a8\u8350").size());
        assertEquals(1, find(shop, "\u5929\u7136\u6a61\u80f6\u78e8\u7259\u7403").size());
    }

    /** The stand-in's shop products, to add to while a test runs. */
    @SuppressWarnings("unchecked")
    static List<Object> products() throws Exception {
        // Reflection reads the server's private seed map and walks shop, then products. Because
        // the returned list is the live one the server serves from, a test must remove anything it
        // adds.
        Field seed = StandInServer.class.getDeclaredField("seed");
        seed.setAccessible(true);
        return (List<Object>) ((Map<String, Object>) ((Map<String, Object>) seed.get(StandIn.server)).get("shop")).get("products");
    }

    @Test
    public void aProductSeenWhenTheMallRefreshesLeavesNoMarkOnTheTab() throws Exception {
        MainActivity activity = (MainActivity) openMall().activity;
        click(root(activity), "\u9996\u9875");
        Map<String, Object> added = new LinkedHashMap<>();
        added.put("id", "pr8");
        added.put("categoryId", "dog-toy");
        added.put("name", "\u6cd5\u6597\u98de\u76d8");
        // The product is added only after the first catalogue has loaded, so it first shows up in
        // the refresh triggered by opening the mall; the finally block removes it even if the wait
        // fails.
        products().add(added);
        try {
            click(root(activity), MALL);
            await(() -> !ShopCatalog.loadScheduled);
        } finally {
            products().remove(added);
        }
        ShopView shop = (ShopView) activity.contentFrame.getChildAt(0);
        clickBox(shop, "\u72d7");
        assertEquals(1, find(shop, "\u6cd5\u6597\u98de\u76d8").size());
        click(root(activity), "\u9996\u9875");
        // Back on the home page, the label is plain MALL with no mark, because the product was
        // seen in the same refresh that opened the mall.
        assertEquals(1, find(root(activity), MALL).size());
    }

    @Test
    public void aProductAddedOnTheServerMarksTheMallTabUntilTheMallIsOpened() throws Exception {
        // The first catalogue, fetched when the mall opens, is the baseline: nothing in it is new.
        MainActivity activity = (MainActivity) openMall().activity;
        click(root(activity), "\u9996\u9875");
        assertEquals(1, find(root(activity), MALL).size());
        // Stopping here means the next start is a fresh activity that compares its catalogue
        // against the stored baseline.
        MainActivityStartTest.stopCurrent();

        List<Object> products = products();
        Map<String, Object> added = new LinkedHashMap<>();
        added.put("id", "pr7");
        added.put("categoryId", "dog-toy");
        added.put("name", "\u8010\u54ac\u7ef3\u7ed3");
        products.add(added);
        try {
            // The next start, with consent given, refreshes the catalogue from the stand-in.
            StandIn.start();
            // These fields are set by hand so that the @After step's stopCurrent stops this new
            // activity and not the earlier one.
            MainActivityStartTest.server = System.getProperty("app.server");
            MainActivityStartTest.controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = MainActivityStartTest.current = MainActivityStartTest.controller.get();
            await(() -> !ShopCatalog.loadScheduled);
        } finally {
            products.remove(added);
        }
        // The tab's label becomes MALL plus a trailing mark when the refresh holds a product id
        // missing from the baseline.
        assertEquals(1, find(root(activity), MALL + "\u2022").size());
        click(root(activity), MALL + "\u2022");
        click(root(activity), "\u9996\u9875");
        assertEquals(1, find(root(activity), MALL).size());
        // The flag is read with true as the default, so a missing key also fails; opening the mall
        // must write false.
        assertFalse(activity.getSharedPreferences("catdogpan_shop_catalog_state_v1", 0).getBoolean("has_new_products", true));
    }

    @Test
    public void productDetailShowsTheCachedCopyFirstThenTheServersWithImages() throws Exception {
        ShopView shop = openMall();
        // Checked before the main looper runs again, so before the server's copy can arrive.
        ((View) find(shop, FOOD).get(0).getParent()).performClick();
        View detail = dialogRoot();
        assertEquals(1, find(detail, "\u00a589.90").size());
        String intro = "\u9e21\u8089\u4e0e\u4e09\u6587\u9c7c\u51bb\u5e72\uff0c\u65e0\u8c37\u914d\u65b9\u3002\u5f00\u888b\u540e\u8bf7\u5bc6\u5c01\u4fdd\u5b58\u3002";
        assertTrue(find(detail, intro).isEmpty());
        // The server's copy adds the introduction and two detail images; every image loads from the server.
        await(() -> find(dialogRoot(), intro).size() == 1 && images(dialogRoot()).stream().allMatch(i -> i.getDrawable() != null));
        // Three images in all, matching the three files in the media cache directory, one file per
        // image.
        assertEquals(3, images(dialogRoot()).size());
        for (View placeholder : find(dialogRoot(), "\u6682\u65e0\u56fe\u7247")) assertEquals(View.GONE, placeholder.getVisibility());
        assertEquals(3, new File(shop.activity.getCacheDir(), "shop_media_v1").list().length);

        latestDialog().dismiss();
        ((View) find(shop, FOOD).get(0).getParent()).performClick();
        // Reopening shows the introduction at once, so the server's copy is kept after the first
        // fetch.
        assertEquals(1, find(dialogRoot(), intro).size());
    }

    /** The header's star that opens the favourites list. */
    static View favouritesButton(ShopView shop) {
        // Several views show the empty star; only the header's has this content description. get
        // throws if none matches.
        return find(shop, "\u2606").stream().filter(v -> "\u6211\u7684\u6536\u85cf".contentEquals(v.getContentDescription())).findFirst().get();
    }

    @Test
    public void favouritesToggleOnCardsAndInTheDetailAndListInTheirDialog() throws Exception {
        ShopView shop = openMall();
        View card = (View) find(shop, FOOD).get(0).getParent();
        // FOOD's product id is pr1; tapping the card's own star adds it, and exactly one filled
        // star then shows.
        find(card, "\u2606").get(0).performClick();
        assertTrue(shop.favorites.isFavorite("pr1"));
        assertEquals(1, find(shop, "\u2605").size());

        favouritesButton(shop).performClick();
        // A row opens the product, whose star takes it out of the favourites again.
        ((View) find(dialogRoot(), FOOD).get(0).getParent().getParent()).performClick();
        click(dialogRoot(), "\u2605");
        assertFalse(shop.favorites.isFavorite("pr1"));
        assertEquals(1, find(dialogRoot(), "\u2606").size());
        latestDialog().dismiss();

        card = (View) find(shop, FOOD).get(0).getParent();
        find(card, "\u2606").get(0).performClick();
        assertTrue(shop.favorites.isFavorite("pr1"));
        favouritesButton(shop).performClick();
        // The list dialog's own remove action empties the list, which then shows its empty-state
        // text.
        click(dialogRoot(), "\u53d6\u6d88\u6536\u85cf");
        assertEquals(1, find(dialogRoot(), "\u8fd8\u6ca1\u6709\u6536\u85cf\u5546\u54c1").size());
        assertFalse(shop.favorites.isFavorite("pr1"));
    }

    @Test
    public void purchaseLinkIsCopiedAndOpensTaobaoOnlyWhenItIsInstalled() throws Exception {
        ShopView shop = openMall();
        clickBox(shop, FOOD);
        String url = "https://item.taobao.com/item.htm?id=10001";
        click(dialogRoot(), "\u590d\u5236\u94fe\u63a5");
        ClipboardManager clipboard = (ClipboardManager) shop.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("\u94fe\u63a5\u5df2\u590d\u5236", ShadowToast.getTextOfLatestToast());

        // Not installed: no activity takes the intents, so the code's fallback message shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(dialogRoot(), "\u590d\u5236\u94fe\u63a5\u5e76\u8df3\u8f6c\u6dd8\u5b9d");
        // Opening the other app takes a second tap on a confirmation button in another dialog.
        click(dialogRoot(), "\u5141\u8bb8\u6253\u5f00\u6dd8\u5b9d");
        assertEquals("\u672a\u5b89\u88c5\u6dd8\u5b9d\u6216\u65e0\u6cd5\u6253\u5f00\uff0c\u8bf7\u4f7f\u7528\u5df2\u590d\u5236\u7684\u94fe\u63a5", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shop.activity).getNextStartedActivity());

        // Registers an activity with a VIEW filter that is browsable and default for the custom
        // scheme, so the app's intent now resolves.
        ComponentName taobao = new ComponentName("com.taobao.taobao", "com.taobao.Detail");
        shadowOf(shop.activity.getPackageManager()).addActivityIfNotPresent(taobao);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("taobao");
        shadowOf(shop.activity.getPackageManager()).addIntentFilterForActivity(taobao, filter);
        click(dialogRoot(), "\u590d\u5236\u94fe\u63a5\u5e76\u8df3\u8f6c\u6dd8\u5b9d");
        click(dialogRoot(), "\u5141\u8bb8\u6253\u5f00\u6dd8\u5b9d");
        Intent started = shadowOf(shop.activity).getNextStartedActivity();
        // The https link is rewritten to the custom scheme with the same host, path and query, and
        // the intent is pinned to that app's package.
        assertEquals("taobao://item.taobao.com/item.htm?id=10001", started.getDataString());
        assertEquals("com.taobao.taobao", started.getPackage());
    }
}
