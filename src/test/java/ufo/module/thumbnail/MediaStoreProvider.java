/*
 * A ContentProvider that tests register under the "media" authority. It keeps each row as "uri
 * path|file path" in a list, and a row's id is its list index plus one. Query and insert agree on
 * that key, so a file inserted once is found again by path.
 */
package ufo.module.thumbnail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the phone's media store (authority "media"), which the host does not run. A row
 * holds a file path; queries by path find it, inserts add it and return its content URI.
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<String> mPaths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
        // The key pairs the URI path with the first selection argument, so the same file under the
        // images and the video URIs gives two separate rows; callers must pass at least one
        // selection argument.
        int index = mPaths.indexOf(uri.getPath() + "|" + selectionArgs[0]);
        if (index >= 0) {
            // Index 0 is reported as id 1, matching the ids that insert hands out.
            cursor.addRow(new Object[] {index + 1});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Duplicates are not checked: inserting the same path twice adds a second row, and query
        // still returns the first.
        mPaths.add(uri.getPath() + "|" + values.getAsString(MediaStore.MediaColumns.DATA));
        // The size after adding is the new row's id; the first insert under external/images/media
        // yields .../media/1.
        return ContentUris.withAppendedId(uri, mPaths.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
