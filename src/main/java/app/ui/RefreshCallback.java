package app.ui;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Shop catalogue refresh (ShopCatalog.enqueueRefresh). Kind 3 runs on the shop executor with the
 * application Context: it fetches the catalogue, caches it in files/shop_catalog_v1.json, updates
 * the new-product state and then drains the queued callbacks on the main thread. Kind 2 is such a
 * callback: it rebuilds its ShopView from the refreshed catalogue, whose products then count as viewed.
 */
public final class RefreshCallback implements Runnable {
    public final int kind;
    public final Object target;

    public RefreshCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                Context context = (Context) target;
                try {
                    String json = ShopCatalog.fetchJson(ServerConfig.url("https://app-backend.example/api/v1/shop/catalog"));
                    // Parsed before it is written, so a bad response never replaces the cached file.
                    MemoryStore catalog = ShopCatalog.parseCatalog(new JSONObject(json));
                    ShopCatalog.writeFileAtomic(new File(context.getFilesDir(), "shop_catalog_v1.json"),
                            json.getBytes(StandardCharsets.UTF_8));
                    ShopCatalog.cachedCatalog = catalog;
                    ShopCatalog.updateNewProductState(context, catalog);
                } catch (Exception e) {
                    // The cached catalogue stays in use.
                }
                ShopCatalog.mainHandler.post(new PendingTaskRunner(1));
                return;
            }
            default: {
                ShopView view = (ShopView) target;
                if (view.destroyed) return;
                view.catalog = ShopCatalog.getCatalog(view.activity);
                view.updateSelectedBrand();
                view.buildContent();
                ShopCatalog.markProductsViewed(view.activity);
            }
        }
    }
}
