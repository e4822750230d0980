/*
 * Checks the content provider declared for update files. A query on the fixed URI returns null
 * until a file with that name exists under cacheDir/app-updates, and then returns a row with its
 * display name and byte size. An open for any other name fails with FileNotFoundException.
 */
package com.zalvivex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateFileProviderTest {
    /**
     * The app-updates segment matches the cache subdirectory the test creates.
     */
    private static final Uri UPDATE = Uri.parse("content://com.xunbei.mgprj.updates/app-updates/catdogpan-update.apk");

    @Test
    public void servesTheDownloadedUpdateThroughTheManifestAuthority() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        assertNull(resolver.query(UPDATE, null, null, null, null));

        File dir = new File(context.getCacheDir(), "app-updates");
        dir.mkdirs();
        // The bytes only need a known length to compare against the provider's _size column.
        byte[] apk = {80, 75, 3, 4, 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(new File(dir, "catdogpan-update.apk"))) {
            out.write(apk);
        }
        try (Cursor cursor = resolver.query(UPDATE, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("catdogpan-update.apk", cursor.getString(cursor.getColumnIndex("_display_name")));
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex("_size")));
        }
        try {
            // A name other than the update file's is refused even though the URI uses the same
            // authority.
            resolver.openFileDescriptor(Uri.parse("content://com.xunbei.mgprj.updates/other.apk"), "r");
            fail("another name must be refused");
        } catch (FileNotFoundException expected) {
        }
    }
}
