/*
 * Shows a grid with the same tap, select and delete flow as ThumbnailActivity, plus a share button
 * that sends the selected files to another app. getUri turns files into URIs. Before Android N
 * these are file URIs; from N on they are content URIs found in, or added to, the media store by
 * getImageContentUri or getVideoContentUri. Opening and sharing both grant read permission on
 * those URIs and go through a chooser. isEditing and the selected flags on the shared mFiles list
 * decide whether a tap toggles selection or opens the file, and which files delete and share act
 * on.
 */
package ufo.module.thumbnail;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import ufo.module.thumbnail.adapter.PhotosListAdapter;
import ufo.module.thumbnail.model.FileModel;

public class ThumbnailNewActivity extends AThumbnailActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ThumbnailNewActivity";
    boolean isEditing;

    GridView mGridView;
    PhotosListAdapter mAdapter;
    ImageView mIvBack, mIvDelete, mIvSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail_new);

        initData();
        initViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_select) {
            onSelected();
        } else if (id == R.id.iv_delete) {
            onDeleted();
        } else if (id == R.id.iv_share) {
            onShare();
        } else {
            // Listeners go only to back, delete, select and share, so this branch is the back
            // image closing the activity.
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileModel fm = mFiles.get(position);
        Log.e(TAG, "onItemClick: " + mIntentAction + mFiles.size());
        if (isEditing) {
            fm.setSelected(!fm.isSelected());
            mAdapter.notifySingleItem(position, view, parent);
        } else {
            Intent intent = new Intent(mIntentAction);
            String filename = fm.getFile().getName();
            Log.e(TAG, "onItemClick: " + filename);
            if (filename.contains(".jpg")) {
                intent.setDataAndType(getUri(fm.getFile(), true), "image/*");
            } else {
                intent.setDataAndType(getUri(fm.getFile(), false), "video/*");
            }
            // setFlags replaces any earlier flags with the read grant, so the receiving app may
            // open a content URI it does not own.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, null));
        }
    }

    private void onDeleted() {
        if (isEditing) {
            boolean changed = false;
            // The Iterator's remove() is what lets entries leave mFiles during the scan without a
            // ConcurrentModificationException.
            Iterator<FileModel> fmi = mFiles.iterator();
            while (fmi.hasNext()) {
                FileModel fm = fmi.next();
                if (fm.isSelected()) {
                    changed = true;
                    File file = fm.getFile();
                    String filename = file.getAbsolutePath();
                    // a non-image file also has a .jpg with the same base name next to it
                    if (!filename.contains(".jpg")) {
                        // Cutting four characters assumes a three-letter extension, so /x/clip.mp4
                        // yields /x/clip.jpg as the companion to delete.
                        filename = filename.substring(0, filename.length() - 4);
                        filename += ".jpg";
                        File jpg = new File(filename);
                        jpg.delete();
                    }
                    file.delete();
                    fmi.remove();
                }
            }
            // Deleting always leaves edit mode and resets the select image, and the grid is
            // redrawn only if something was removed.
            isEditing = false;
            mIvSelect.setImageResource(R.drawable.btn_select);
            if (changed) mAdapter.notifyDataSetChanged();
        }
    }

    private void onShare() {
        // Runs whether or not edit mode is on but looks only at selected files; with none
        // selected, or no URI obtained, nothing is sent.
        ArrayList<Uri> uris = new ArrayList<>();
        // The MIME type is image/* when every shared file is a photo, else video/*.
        boolean isImage = true;
        for (FileModel fm : mFiles) {
            if (fm.isSelected()) {
                File file = fm.getFile();
                // The same .jpg path test chooses the image or video media store lookup on Android
                // N and later.
                Uri uri = getUri(file, file.getPath().contains(".jpg"));
                // A file the media store would not take has no URI to share.
                if (uri != null) {
                    uris.add(uri);
                    isImage &= file.getPath().contains(".jpg");
                }
            }
        }
        if (!uris.isEmpty()) {
            shareUris2(isImage, uris);
        }
    }

    private void onSelected() {
        isEditing = !isEditing;
        // Leaving edit mode clears all selections and redraws; entering it keeps them.
        if (!isEditing) {
            for (FileModel fm : mFiles) {
                fm.setSelected(false);
            }
            mAdapter.notifyDataSetChanged();
        }
        mIvSelect.setImageResource(isEditing ? R.drawable.btn_select_sel : R.drawable.btn_select);
    }

    private void initViews() {
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mIvDelete = (ImageView) findViewById(R.id.iv_delete);
        mIvSelect = (ImageView) findViewById(R.id.iv_select);
        mIvBack.setOnClickListener(this);
        mIvDelete.setOnClickListener(this);
        mIvSelect.setOnClickListener(this);
        // The share image needs no field, because onClick checks only its id.
        findViewById(R.id.iv_share).setOnClickListener(this);
        if (mBackResId > 0) mIvBack.setImageResource(mBackResId);

        mGridView = (GridView) findViewById(R.id.gl_files);
        mGridView.setOnItemClickListener(this);
        mAdapter = new PhotosListAdapter(this, mFiles);
        mGridView.setAdapter(mAdapter);
    }

    private Uri getUri(File file, boolean isImage) {
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            if (isImage) {
                uri = getImageContentUri(getApplicationContext(), file);
            } else {
                uri = getVideoContentUri(getApplicationContext(), file);
            }
        }
        Log.e(TAG, "getUri: " + uri);
        return uri;
    }

    private void shareUris(boolean isImage, ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        if (isImage) {
            intent.setType("image/*");
        } else {
            intent.setType("*/*");
        }
        intent.putExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, null));
    }

    private void shareUris2(boolean isImage, ArrayList<Uri> uris) {
        Intent intent;
        // One URI goes out with ACTION_SEND and a single EXTRA_STREAM value; two or more use
        // ACTION_SEND_MULTIPLE with the whole list, matching what each action's receivers read.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        if (isImage) {
            intent.setType("image/*");
        } else {
            intent.setType("video/*");
        }
        // The read grant lets the chosen app open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, null));
    }

    // turns off the StrictMode check on exposed file:// URIs via reflection, then builds one
    private static Uri forceGetFileUri(File file){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method disableDeath = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure");
                disableDeath.invoke(null);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return Uri.parse("file://" + file.getAbsolutePath());
    }

    private Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks for an existing images row whose DATA column equals the absolute path, asking only
        // for its _ID.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        Uri result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                result = Uri.withAppendedPath(baseUri, "" + id);
            }
            cursor.close();
        }
        // A null cursor or no matching row falls back to inserting a row holding only the path;
        // the URI returned by insert, possibly null, is the result.
        if (result == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return result;
    }

    private Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        // Mirrors getImageContentUri against the video table instead.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        Uri result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/video/media");
                result = Uri.withAppendedPath(baseUri, "" + id);
            }
            cursor.close();
        }
        // An unknown video path is registered by inserting a row with just its DATA value, and the
        // returned URI, possibly null, is used.
        if (result == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, filePath);
            result = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        return result;
    }
}
