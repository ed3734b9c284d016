/*
 * Helpers for empty-string checks and for turning a file or content Uri into a filesystem path.
 */
package com.pridatra.catchtoy.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

public class FileUtils {

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static String getPath(Context context, Uri uri) {
        // A file Uri already holds the path. Other Uris are queried for the MediaStore DATA
        // column, giving null when the provider returns no cursor or no rows.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closes the cursor on every path, including when getString throws.
            cursor.close();
        }
    }
}
