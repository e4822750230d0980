/*
 * Read-only content provider that serves a single update package kept in the app's cache. Both
 * openFile and query resolve the URI through getUpdateFile, which accepts only a URI whose last
 * path segment is the fixed package file name, and only while that file exists under the
 * app-updates cache folder. Writes are refused: insert throws, and delete and update return 0.
 */
package com.zalvivex.memory;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Whatever else the URI holds, the result is always the one fixed file under
     * cacheDir/app-updates. It is looked up again on every call, so a file removed later gives
     * FileNotFoundException.
     */
    public final File getUpdateFile(Uri uri) throws FileNotFoundException {
        if (getContext() == null || uri == null || !"catdogpan-update.apk".equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException("Unknown update file");
        }
        File file = new File(new File(getContext().getCacheDir(), "app-updates"), "catdogpan-update.apk");
        if (file.isFile()) {
            return file;
        }
        throw new FileNotFoundException("Update file is missing");
    }

    @Override
    public final String getType(Uri uri) {
        // Returns the same package MIME type for every URI, including unknown ones.
        return "application/vnd.android.package-archive";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted.
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.open(getUpdateFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        throw new FileNotFoundException("Read only");
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File updateFile = getUpdateFile(uri);
            // Reports only the display name and size columns; an unknown URI or a missing file
            // gives null instead of an exception.
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            matrixCursor.addRow(new Object[]{"catdogpan-update.apk", updateFile.length()});
            return matrixCursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public final int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
