/*
 * Finds a readable file name for a URI. A content URI is asked for its display name through the
 * content resolver, and any other scheme falls back to the last segment of its path.
 */
package ru.pelvovia.app.client.common.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public final class PathUtil {

    private PathUtil() {
    }

    /**
     * The display name of content, the last segment of any other URI; null when there is none.
     */
    public static String getFilename(Context context, Uri uri) {
        // A file URI whose path ends in /Download/a.pdf yields "a.pdf"; a URI with no path
        // segments yields null.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        // try-with-resources closes the cursor on every return, and it skips the close when query
        // returns null.
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex gives -1 when the provider leaves the column out, and that case
                // falls through to the null at the end.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        }
        return null;
    }
}
