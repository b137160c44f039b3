package cn.com.milania.thermoscope.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The type Uri to path utils.
 */
public class UriToPathUtils {

    /**
     * Gets the file path behind a content uri.
     *
     * @param context the context
     * @param uri     the uri
     * @return the file path, or null when the uri names none
     */
    public static String getRealFilePath(Context context, Uri uri) {
        String path = null;
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Only providers that expose the _data column give a path. Others, such as a
            // FileProvider, leave it null.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }
}
