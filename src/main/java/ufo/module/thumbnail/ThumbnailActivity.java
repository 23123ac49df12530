/*
 * Shows the passed files in a grid. A tap opens a file in another app, or the user selects several
 * files and deletes them. onCreate calls initData before initViews, so the adapter wraps the
 * already filled mFiles list, and that same list is changed by taps, selection and deletion before
 * the adapter is told to redraw. The isEditing flag decides whether a tap opens a file through a
 * chooser or toggles its selection. The select button flips the flag and clears every selection
 * when leaving edit mode, and the delete button acts only while editing.
 */
package ufo.module.thumbnail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Iterator;

import ufo.module.thumbnail.adapter.PhotosListAdapter;
import ufo.module.thumbnail.model.FileModel;

public class ThumbnailActivity extends AThumbnailActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    boolean isEditing;

    GridView mGridView;
    PhotosListAdapter mAdapter;
    ImageView mIvBack, mIvDelete, mIvSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail);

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
        } else {
            // Listeners are set only on the back, delete and select images, so this branch is the
            // back image closing the activity.
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileModel fm = mFiles.get(position);
        if (isEditing) {
            fm.setSelected(!fm.isSelected());
            // Only the tapped cell is redrawn, not the whole grid.
            mAdapter.notifySingleItem(position, view, parent);
        } else {
            Intent intent = new Intent(mIntentAction);
            if (Uri.fromFile(fm.getFile()).toString().contains(".jpg")) {
                intent.setDataAndType(Uri.fromFile(fm.getFile()), "image/*");
            } else {
                intent.setDataAndType(Uri.fromFile(fm.getFile()), "video/*");
            }
            startActivity(Intent.createChooser(intent, null));
        }
    }

    private void onDeleted() {
        if (isEditing) {
            boolean changed = false;
            // The explicit Iterator lets fmi.remove() drop entries mid-loop; removing from mFiles
            // inside a for-each would throw ConcurrentModificationException.
            Iterator<FileModel> fmi = mFiles.iterator();
            while (fmi.hasNext()) {
                FileModel fm = fmi.next();
                if (fm.isSelected()) {
                    changed = true;
                    File file = fm.getFile();
                    String filename = file.getAbsolutePath();
                    // a non-image file also has a .jpg with the same base name next to it
                    if (!filename.contains(".jpg")) {
                        // Drops the last four characters, taken to be a dot and a three-letter
                        // extension: /x/clip.mp4 becomes /x/clip.jpg.
                        filename = filename.substring(0, filename.length() - 4);
                        filename += ".jpg";
                        File jpg = new File(filename);
                        jpg.delete();
                    }
                    // The results of both delete calls are ignored, so the entry leaves the list
                    // even if a file stays on disk.
                    file.delete();
                    fmi.remove();
                }
            }
            // Deleting always ends edit mode, even with nothing selected, and resets the select
            // button image.
            isEditing = false;
            mIvSelect.setImageResource(R.drawable.btn_select);
            // The grid is redrawn only when at least one entry was removed.
            if (changed) mAdapter.notifyDataSetChanged();
        }
    }

    private void onSelected() {
        isEditing = !isEditing;
        // Leaving edit mode clears every selection so the next session starts empty; entering it
        // changes no selection.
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
        // A zero resource id keeps the layout's own back image.
        if (mBackResId > 0) mIvBack.setImageResource(mBackResId);

        mGridView = (GridView) findViewById(R.id.gl_files);
        mGridView.setOnItemClickListener(this);
        mAdapter = new PhotosListAdapter(this, mFiles);
        mGridView.setAdapter(mAdapter);
    }
}
