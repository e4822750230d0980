/*
 * Keeps the shop catalog of categories and products. getCatalog lazily parses a JSON file in app
 * storage into one process-wide MemoryStore, and parseCatalog and parseProduct turn lenient server
 * JSON into CategoryItem and Product objects. Per-product detail JSON is cached in separate files
 * named by hash. New-product state lives in SharedPreferences: updateNewProductState compares each
 * catalog against the known ids, and markProductsViewed clears the flag. enqueueRefresh queues
 * callbacks and submits at most one RefreshCallback at a time to the shared executor. fetchJson,
 * readStream and writeFileAtomic are blocking helpers that run on the calling thread.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ShopCatalog {
    /**
     * Fixed pool of three threads; enqueueRefresh submits its background work here.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards pendingTasks and loadScheduled together, so each task is either queued behind a
     * scheduled load or starts a new one.
     */
    public static final Object lock = new Object();
    public static final ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

    /**
     * Only the caller that flips this from false to true submits a RefreshCallback.
     */
    public static volatile boolean loadScheduled = false;
    /**
     * Volatile because getCatalog reads it without locking on its fast path.
     */
    public static volatile MemoryStore cachedCatalog;

    public static void enqueueRefresh(Activity activity, Runnable task) {
        // The application context, not the Activity, goes to the background callback, so the
        // callback does not keep the Activity reachable.
        final Context app = activity.getApplicationContext();
        synchronized (lock) {
            pendingTasks.add(task);
            // A load is already scheduled, so the task waits in pendingTasks and no second
            // callback is submitted.
            if (loadScheduled) {
                return;
            }
            loadScheduled = true;
        }
        // Submitted outside the lock, after this caller has claimed loadScheduled.
        executor.execute(new RefreshCallback(3, app));
    }

    public static void markProductsViewed(Context context) {
        MemoryStore catalog = ShopCatalog.getCatalog(context);
        HashSet current = ShopCatalog.collectProductIds(catalog);
        SharedPreferences prefs = context.getSharedPreferences("catdogpan_shop_catalog_state_v1", Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place. Every
        // current product id is then marked viewed, the pending ids are cleared and the flag is
        // reset in one apply().
        HashSet<String> viewed = new HashSet<String>(prefs.getStringSet("viewed_product_ids", Collections.emptySet()));
        viewed.addAll(current);
        prefs.edit()
                .putStringSet("viewed_product_ids", viewed)
                .putStringSet("pending_new_product_ids", Collections.emptySet())
                .putBoolean("has_new_products", false)
                .apply();
    }

    public static Product loadCachedProduct(Activity activity, String productId) {
        // Returns null for a blank id, a missing cache file or any read or parse error, so callers
        // never see an exception.
        if (TextUtils.isEmpty(productId)) {
            return null;
        }
        File cacheFile = ShopCatalog.productCacheFile(activity, productId);
        if (!cacheFile.isFile()) {
            return null;
        }
        try {
            String json;
            FileInputStream input = new FileInputStream(cacheFile);
            try {
                json = ShopCatalog.readStream(input);
            } finally {
                input.close();
            }
            // The detail JSON may wrap the product under product or data. Fields it lacks are
            // filled from the catalog entry with the same id.
            JSONObject productJson = ShopCatalog.unwrapObject("product", new JSONObject(json));
            Product fallback = ShopCatalog.findProduct(ShopCatalog.getCatalog(activity), productId);
            return ShopCatalog.parseProduct(productJson, fallback);
        } catch (Exception e) {
            return null;
        }
    }

    public static MemoryStore getCatalog(Context context) {
        File local;
        // Fast path: once the catalog is loaded, it is returned without locking.
        MemoryStore memoryStore = cachedCatalog;
        if (memoryStore != null) {
            return memoryStore;
        }
        synchronized (ShopCatalog.class) {
            // Checked again under the class lock so that concurrent first calls parse the file
            // only once.
            if (cachedCatalog == null) {
                local = new File(context.getApplicationContext().getFilesDir(), "shop_catalog_v1.json");
                // A missing or unparseable file yields an empty store, which is cached as well, so
                // later calls here do not read the file again.
                if (!local.isFile()) {
                    cachedCatalog = new MemoryStore(Collections.<CategoryItem>emptyList(), Collections.<Product>emptyList());
                } else {
                    try {
                        String json;
                        FileInputStream input = new FileInputStream(local);
                        try {
                            json = ShopCatalog.readStream(input);
                        } finally {
                            input.close();
                        }
                        cachedCatalog = ShopCatalog.parseCatalog(new JSONObject(json));
                    } catch (Exception e) {
                        cachedCatalog = new MemoryStore(Collections.<CategoryItem>emptyList(), Collections.<Product>emptyList());
                    }
                }
            }
            return cachedCatalog;
        }
    }

    // Cache file named after the SHA-256 hex of the product id.
    public static File productCacheFile(Context context, String productId) {
        File dir = new File(context.getFilesDir(), "shop_product_details");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String digest;
        try {
            // Hashing gives a fixed-length file name whatever characters the id contains: 64 hex
            // digits for SHA-256.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(productId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // b & 255 turns a signed byte into 0..255, so %02x always prints two digits; e.g.
                // byte -1 prints ff.
                sb.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            digest = sb.toString();
        } catch (Exception e) {
            // If SHA-256 is unavailable, the decimal String.hashCode of the id is used instead.
            digest = String.valueOf(productId.hashCode());
        }
        StringBuilder fileName = new StringBuilder();
        String name = DialogFactory.concat(fileName, digest, ".json");
        return new File(dir, name);
    }

    public static HashSet collectProductIds(MemoryStore catalog) {
        HashSet<String> ids = new HashSet<String>();
        // A null catalog gives an empty set.
        if (catalog == null) {
            return ids;
        }
        for (Product product : (List<Product>) catalog.second) {
            // Blank ids are skipped, and duplicate ids collapse into one entry in the set.
            if (!TextUtils.isEmpty(product.id)) {
                ids.add(product.id);
            }
        }
        return ids;
    }

    public static void updateNewProductState(Context context, MemoryStore catalog) {
        SharedPreferences prefs = context.getSharedPreferences("catdogpan_shop_catalog_state_v1", Context.MODE_PRIVATE);
        HashSet currentIds = ShopCatalog.collectProductIds(catalog);
        HashSet<String> prev = new HashSet<String>(prefs.getStringSet("known_product_ids", Collections.emptySet()));
        HashSet<String> viewed = new HashSet<String>(prefs.getStringSet("viewed_product_ids", Collections.emptySet()));
        HashSet<String> pending = new HashSet<String>(prefs.getStringSet("pending_new_product_ids", Collections.emptySet()));
        // baseline_established stays false until the first call writes it. That first catalog only
        // seeds the known and viewed sets, so none of its products counts as new.
        boolean baselined = prefs.getBoolean("baseline_established", false);
        boolean hasNew = prefs.getBoolean("has_new_products", false);
        if (baselined) {
            // Any id absent from all earlier catalogs becomes pending; e.g. known {a, b} and
            // current {a, b, c} make pending {c} and has_new_products true.
            Iterator iterator = currentIds.iterator();
            while (iterator.hasNext()) {
                String productId = (String)iterator.next();
                if (prev.contains(productId)) continue;
                pending.add(productId);
            }
            // Still flagged as new but nothing pending: fall back to ids not yet viewed.
            if (hasNew && pending.isEmpty()) {
                iterator = currentIds.iterator();
                while (iterator.hasNext()) {
                    String productId = (String)iterator.next();
                    if (viewed.contains(productId)) continue;
                    pending.add(productId);
                }
            }
            // Pending ids that are no longer in the catalog are dropped, so the flag reflects only
            // products still listed.
            pending.retainAll(currentIds);
        } else {
            viewed.addAll(currentIds);
        }
        // Known ids only ever grow, so a product that disappears and later returns is not flagged
        // as new again.
        prev.addAll(currentIds);
        boolean newHasNew = !pending.isEmpty();
        prefs.edit()
                .putBoolean("baseline_established", true)
                .putStringSet("known_product_ids", prev)
                .putStringSet("viewed_product_ids", viewed)
                .putStringSet("pending_new_product_ids", pending)
                .putBoolean("has_new_products", newHasNew)
                .apply();
    }

    public static String fetchJson(String url) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            // Any status other than 200, including other 2xx codes, throws IllegalStateException,
            // which is unchecked rather than an IOException.
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new IllegalStateException("HTTP " + code);
            }
            String body;
            // On a read failure the stream is closed and any close error is attached as
            // suppressed, so the read error stays the one thrown.
            InputStream input = connection.getInputStream();
            try {
                body = ShopCatalog.readStream(input);
            } catch (Throwable throwable) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                }
                throw throwable;
            }
            input.close();
            return body;
        } finally {
            // disconnect runs on every path, success or failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Reads the whole stream as UTF-8, refusing more than 4 MiB.
    public static String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        // Reads until read returns -1. The stream is left open, and the caller closes it.
        while ((read = inputStream.read(buffer)) >= 0) {
            // The limit is checked after each chunk is counted, so exactly 4194304 bytes pass,
            // while one more byte throws and discards what was read.
            total += read;
            if (total > 0x400000L) {
                throw new IllegalStateException("response too large");
            }
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    // Writes to a temporary file first, then swaps it into place.
    public static void writeFileAtomic(File target, byte[] bytes) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The temp file sits in the same directory as the target, so the rename does not move it
        // across directories.
        File temp = new File(target.getAbsolutePath() + ".tmp");
        FileOutputStream output = new FileOutputStream(temp);
        try {
            output.write(bytes);
            // sync() forces the bytes to storage before the rename makes them visible under the
            // target name.
            output.getFD().sync();
        } finally {
            output.close();
        }
        // An existing target is deleted before the rename. If either the delete or the rename
        // fails, IllegalStateException is thrown and the .tmp file stays beside the target.
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException("cache replace failed");
        }
        if (!temp.renameTo(target)) {
            throw new IllegalStateException("cache commit failed");
        }
    }

    public static JSONObject unwrapObject(String key, JSONObject root) {
        // Lookup order is root[key], then data[key], then data itself, then root; e.g.
        // {"data":{"items":[]}} with key catalog returns the data object.
        JSONObject direct = root.optJSONObject(key);
        if (direct != null) {
            return direct;
        }
        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            JSONObject nested = data.optJSONObject(key);
            return nested != null ? nested : data;
        }
        return root;
    }

    public static MemoryStore parseCatalog(JSONObject root) {
        root = ShopCatalog.unwrapObject("catalog", root);
        JSONArray categories = root.optJSONArray("categories");
        JSONArray products = root.optJSONArray("products");
        ArrayList<CategoryItem> parsedCategories = new ArrayList<CategoryItem>();
        ArrayList<Product> parsedProducts = new ArrayList<Product>();
        if (categories != null) {
            for (int i = 0; i < categories.length(); ++i) {
                JSONObject item = categories.optJSONObject(i);
                if (item == null) continue;
                String id = ShopCatalog.trimOrEmpty(item.optString("id", ""));
                // parentId wins over parent_id when both are present.
                String parentId = ShopCatalog.trimOrEmpty(item.optString("parentId", item.optString("parent_id", "")));
                String name = ShopCatalog.trimOrEmpty(item.optString("name", ""));
                String subtitle = ShopCatalog.trimOrEmpty(item.optString("subtitle", ""));
                // A category needs a non-blank id, parentId and name; subtitle may be empty.
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(parentId) || TextUtils.isEmpty(name)) continue;
                parsedCategories.add(new CategoryItem(id, parentId, name, subtitle));
            }
        }
        if (products != null) {
            for (int i = 0; i < products.length(); ++i) {
                JSONObject item = products.optJSONObject(i);
                // published defaults to true, so only an explicit false hides a product.
                if (item == null || !item.optBoolean("published", true)) continue;
                Product product = ShopCatalog.parseProduct(item, null);
                // With a null fallback, parseProduct returns null for an entry without an id, so
                // that entry is skipped.
                if (product == null) continue;
                parsedProducts.add(product);
            }
        }
        return new MemoryStore(parsedCategories, parsedProducts);
    }

    public static Product findProduct(MemoryStore store, String productId) {
        if (store == null || TextUtils.isEmpty(productId)) {
            return null;
        }
        // Linear scan that returns the first product whose id matches.
        for (Product product : (List<Product>) store.second) {
            if (!productId.equals(product.id)) continue;
            return product;
        }
        return null;
    }

    public static Product parseProduct(JSONObject item, Product fallback) {
        // Each field falls back to the same field of fallback when its JSON key is missing, null
        // or blank. With no fallback, the default is an empty string.
        String id = ShopCatalog.optStringOr("id", fallback == null ? "" : fallback.id, item);
        if (TextUtils.isEmpty(id)) {
            // Without a usable id, fallback is returned unchanged, which is null when catalog
            // entries are parsed.
            return fallback;
        }
        // camelCase keys are preferred over snake_case ones, and coverImageUrl over coverUrl; the
        // chosen cover then goes through normalizeUrl.
        String categoryId = ShopCatalog.optStringOr("categoryId", ShopCatalog.optStringOr("category_id", fallback == null ? "" : fallback.categoryId, item), item);
        String name = ShopCatalog.optStringOr("name", fallback == null ? "" : fallback.name, item);
        String summary = ShopCatalog.optStringOr("summary", fallback == null ? "" : fallback.summary, item);
        String cover = ShopCatalog.normalizeUrl(ShopCatalog.optStringOr("coverImageUrl", ShopCatalog.optStringOr("coverUrl", fallback == null ? "" : fallback.coverImageUrl, item), item));
        String introduction = ShopCatalog.optStringOr("introduction", fallback == null ? "" : fallback.introduction, item);
        String purchaseUrl = ShopCatalog.optStringOr("purchaseUrl", ShopCatalog.optStringOr("purchase_url", fallback == null ? "" : fallback.purchaseUrl, item), item);
        String price = fallback == null ? "" : fallback.price;
        Object rawPrice = item.opt("price");
        String parsedPrice = "";
        if (rawPrice instanceof Number) {
            // A numeric price is formatted with two decimals, e.g. 12.5 becomes 12.50.
            // Locale.CHINA keeps the decimal separator a dot.
            parsedPrice = String.format(Locale.CHINA, "%.2f", ((Number)rawPrice).doubleValue());
        } else if (rawPrice != null && rawPrice != JSONObject.NULL) {
            // A text price is trimmed and has its two currency-sign characters removed, e.g. a
            // sign followed by 19.90 leaves 19.90.
            parsedPrice = String.valueOf(rawPrice).trim().replace("\u00a5", "").replace("\uffe5", "");
        }
        // A missing or blank price falls back to priceCents, then to the previous price.
        if (!TextUtils.isEmpty(parsedPrice)) {
            price = parsedPrice;
        } else if (item.has("priceCents")) {
            // priceCents is divided by 100, e.g. 1999 gives 19.99, and is used only when price
            // gives nothing.
            price = String.format(Locale.CHINA, "%.2f", Double.valueOf((double)item.optLong("priceCents", 0L) / 100.0));
        }
        ArrayList<String> badges = ShopCatalog.parseStringList(item.opt("badges"));
        // Badges and detail image lists come from the fallback only when the JSON yields none.
        if (badges.isEmpty() && fallback != null) {
            badges = new ArrayList<String>(fallback.badges);
        }
        ArrayList<String> detailUrls = ShopCatalog.parseStringList(item.opt("detailImageUrls"));
        if (detailUrls.isEmpty()) {
            detailUrls = ShopCatalog.parseStringList(item.opt("detail_image_urls"));
        }
        if (detailUrls.isEmpty() && fallback != null) {
            detailUrls = new ArrayList<String>(fallback.detailImageUrls);
        }
        ArrayList<String> normalizedDetailUrls = new ArrayList<String>();
        // Every detail URL, including those from the fallback, goes through normalizeUrl, and
        // blank results are dropped.
        for (String url : detailUrls) {
            String normalized = ShopCatalog.normalizeUrl(url);
            if (TextUtils.isEmpty(normalized)) continue;
            normalizedDetailUrls.add(normalized);
        }
        return new Product(id, categoryId, name, price, summary, badges, cover, normalizedDetailUrls, introduction, purchaseUrl);
    }

    // Accepts a JSON array (strings or objects with "name") or a delimited string.
    public static ArrayList<String> parseStringList(Object raw) {
        ArrayList<String> result = new ArrayList<String>();
        if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray)raw;
            for (int i = 0; i < array.length(); ++i) {
                Object item = array.opt(i);
                // Array items give a string as follows: an object gives its name, JSON null gives
                // an empty string, and anything else gives its string form. Each string is
                // trimmed, and blanks are skipped.
                String value = item instanceof JSONObject ? ((JSONObject)item).optString("name", "") : ((item == null || item == JSONObject.NULL) ? "" : String.valueOf(item));
                value = ShopCatalog.trimOrEmpty(value);
                if (TextUtils.isEmpty(value)) continue;
                result.add(value);
            }
            return result;
        }
        if (raw == null || raw == JSONObject.NULL) {
            return result;
        }
        String value = String.valueOf(raw).trim();
        if (TextUtils.isEmpty(value)) {
            return result;
        }
        // A non-array value is split on an ASCII comma, a full-width comma or a vertical bar; e.g.
        // "new, hot|sale" gives [new, hot, sale].
        String[] parts = value.split("[,\uff0c|]");
        for (String part : parts) {
            String trimmed = ShopCatalog.trimOrEmpty(part);
            if (TextUtils.isEmpty(trimmed)) continue;
            result.add(trimmed);
        }
        return result;
    }

    public static String optStringOr(String key, String fallback, JSONObject item) {
        String value;
        // Returns the trimmed value only when the key exists, is not JSON null and is not blank.
        // Otherwise it returns fallback, which lets calls nest to try several keys in turn.
        if (item.has(key) && !item.isNull(key) && !TextUtils.isEmpty(value = ShopCatalog.trimOrEmpty(item.optString(key, "")))) {
            return value;
        }
        return fallback;
    }

    public static String normalizeUrl(String rawUrl) {
        String url = ShopCatalog.trimOrEmpty(rawUrl);
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // Absolute http and https URLs are kept as given.
        if (url.startsWith("https://") || url.startsWith("http://")) {
            return url;
        }
        if (!url.startsWith("/")) {
            url = "/" + url;
        }
        // A relative path gets a leading slash and the base from ServerConfig.url; e.g. img/a.png
        // becomes that base followed by /img/a.png.
        return ServerConfig.url("https://shop.example") + url;
    }

    public static String trimOrEmpty(String value) {
        // Maps null to an empty string, so callers can test the result with TextUtils.isEmpty
        // alone.
        return value == null ? "" : value.trim();
    }

}
