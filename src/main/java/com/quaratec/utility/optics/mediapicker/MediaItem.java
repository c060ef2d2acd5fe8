package com.quaratec.utility.optics.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * A picked video: the original clip and, when it was cropped, the cropped copy.
 */
public class MediaItem {
    private final Uri mUriOrigin;
    private final Uri mUriCropped;

    public MediaItem(Uri uriOrigin, Uri uriCropped) {
        mUriOrigin = uriOrigin;
        mUriCropped = uriCropped;
    }

    public String getPathOrigin(Context context) {
        return getPath(context, mUriOrigin);
    }

    /**
     * Null when the clip was not cropped.
     */
    public String getPathCropped(Context context) {
        return getPath(context, mUriCropped);
    }

    /**
     * A file Uri gives its path; a content Uri is resolved through its DATA column.
     */
    private static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
