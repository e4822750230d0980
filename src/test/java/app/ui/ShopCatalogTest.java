/*
 * Tests ShopCatalog's refresh, file cache and new-product tracking under Robolectric against the
 * StandIn server. ShopCatalog keeps static state shared by every test: its executor, lock,
 * loadScheduled flag, pending tasks and cached catalog. For that reason settle waits out leftover
 * work and resets that state before each test, and forgetCatalog drops the in-memory catalog after
 * it. A refresh runs on the executor and posts its callback to the main looper, so the tests
 * alternate sleeping with idling the looper until a callback flag flips.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ShopCatalogTest {
    @Before
    public void settle() throws Exception {
        forgetRefresh();
    }

    @After
    public void forgetCatalog() {
        ShopCatalog.cachedCatalog = null;
    }

    /** Lets a refresh that an earlier test's app started end; its result, posted to that test's looper, may have been dropped. */
    public static void forgetRefresh() throws Exception {
        // The cast is what gives access to the active count and the queue used below.
        ThreadPoolExecutor work = (ThreadPoolExecutor) ShopCatalog.executor;
        // Polls up to 400 times at 25 ms, about 10 seconds, until no task runs and none waits; at
        // the cap it goes on even if work remains.
        for (int i = 0; i < 400 && (work.getActiveCount() > 0 || !work.getQueue().isEmpty()); i++) Thread.sleep(25);
        // Runs whatever the finished work posted to the main looper, so it cannot land in the next
        // test.
        ShadowLooper.idleMainLooper();
        // Both fields are reset under ShopCatalog.lock, so a refresh can be scheduled again and no
        // earlier test's callback is kept.
        synchronized (ShopCatalog.lock) {
            ShopCatalog.loadScheduled = false;
            ShopCatalog.pendingTasks.clear();
        }
        ShopCatalog.cachedCatalog = null;
    }

    private static List<String> ids(MemoryStore catalog) {
        ArrayList<String> ids = new ArrayList<>();
        // Unchecked cast: the catalog's second field is taken to hold the Product list.
        for (Product product : (List<Product>) catalog.second) ids.add(product.id);
        return ids;
    }

    @Test
    public void refreshFetchesParsesAndCachesTheCatalog() throws Exception {
        // Started before the activity so that the refresh below has a server to fetch from.
        StandIn.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getFilesDir(), "shop_catalog_v1.json");
        // With no cache file yet, the catalog has an empty product list rather than being null.
        assertTrue(ids(ShopCatalog.getCatalog(activity)).isEmpty());

        boolean[] called = {false};
        ShopCatalog.enqueueRefresh(activity, () -> called[0] = true);
        // Up to 300 rounds of 50 ms, about 15 seconds; each round idles the main looper so that
        // the posted callback can run.
        for (int i = 0; i < 300 && !called[0]; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(called[0]);
        // Once the callback has run the scheduled flag is back to false, so a later enqueue starts
        // a fresh refresh.
        assertFalse(ShopCatalog.loadScheduled);
        assertTrue(file.isFile());
        // The unpublished product is dropped; prices keep the server's form or become yuan with two decimals.
        MemoryStore catalog = ShopCatalog.getCatalog(activity);
        assertEquals(Arrays.asList("pr1", "pr2", "pr3", "pr4", "pr5"), ids(catalog));
        Product litter = ShopCatalog.findProduct(catalog, "pr2");
        assertEquals("39.90", litter.price);
        assertEquals(Arrays.asList("新品", "低尘"), litter.badges);
        // 29.9 keeps a single decimal, so this price was kept as the server sent it, whereas pr2's
        // came out as 39.90.
        assertEquals("29.9", ShopCatalog.findProduct(catalog, "pr3").price);
        assertEquals(5, ((List<?>) catalog.first).size());

        // The cached file alone gives the same catalogue on the next start.
        ShopCatalog.cachedCatalog = null;
        // With the in-memory copy cleared, getCatalog has only the file the refresh wrote to read
        // from.
        assertEquals(ids(catalog), ids(ShopCatalog.getCatalog(activity)));
    }

    @Test
    public void aFailedRefreshKeepsTheCachedCatalogue() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getFilesDir(), "shop_catalog_v1.json");
        // A one-product cache placed in the file that a successful refresh would overwrite.
        String cached = "{\"products\":[{\"id\":\"old\",\"categoryId\":\"cat-food\"}]}";
        ShopCatalog.writeFileAtomic(file, cached.getBytes("UTF-8"));
        // Port 1 on localhost has no server listening in the test, so the fetch fails.
        System.setProperty("app.server", "https://localhost:1");
        boolean[] called = {false};
        try {
            ShopCatalog.enqueueRefresh(activity, () -> called[0] = true);
            for (int i = 0; i < 300 && !called[0]; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            // Called in finally so that it runs even when the wait throws.
            StandIn.start();
        }
        // The callback still runs on failure, and both the in-memory catalog and the file keep the
        // old product byte for byte.
        assertTrue(called[0]);
        assertEquals(Arrays.asList("old"), ids(ShopCatalog.getCatalog(activity)));
        assertEquals(cached, new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void onlyProductsAddedAfterTheFirstCatalogueAreNewUntilViewed() throws Exception {
        // The activity is built but not set up; only its context is needed, for the preferences.
        Context context = Robolectric.buildActivity(Activity.class).get();
        SharedPreferences state = context.getSharedPreferences("catdogpan_shop_catalog_state_v1", 0);
        // The first catalog ever seen sets the baseline, so a and b do not count as new.
        MemoryStore first = ShopCatalog.parseCatalog(new JSONObject("{\"products\":[{\"id\":\"a\"},{\"id\":\"b\"}]}"));
        ShopCatalog.updateNewProductState(context, first);
        assertFalse(state.getBoolean("has_new_products", true));

        // This catalog nests its products under data: b is already known, c is added, and d is
        // unpublished, so d is dropped and not counted.
        ShopCatalog.updateNewProductState(context,
                ShopCatalog.parseCatalog(new JSONObject("{\"data\":{\"products\":[{\"id\":\"b\"},{\"id\":\"c\"},{\"id\":\"d\",\"published\":false}]}}")));
        assertTrue(state.getBoolean("has_new_products", false));
        // Only c ends up pending.
        assertEquals(Arrays.asList("c"), new ArrayList<>(state.getStringSet("pending_new_product_ids", null)));

        // The in-memory catalog is set by hand to b and c before they are marked viewed.
        ShopCatalog.cachedCatalog = ShopCatalog.parseCatalog(new JSONObject("{\"products\":[{\"id\":\"b\"},{\"id\":\"c\"}]}"));
        ShopCatalog.markProductsViewed(context);
        assertFalse(state.getBoolean("has_new_products", true));
        // A product that comes back after removal is not new again.
        ShopCatalog.updateNewProductState(context, first);
        // The pending flag stays false because a and b were seen before, even though b and c are
        // now viewed.
        assertFalse(state.getBoolean("has_new_products", true));
    }
}
