/*
 * Pairs a fixed file with a mutable selected flag that starts false.
 */
package ufo.module.thumbnail.model;

import java.io.File;

/**
 * One file of a thumbnail grid and whether it is selected in edit mode.
 */
public class FileModel {
    private final File mFile;
    private boolean mSelected;

    public FileModel(File file) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
