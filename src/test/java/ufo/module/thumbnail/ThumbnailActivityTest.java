/*
 * Tests the gallery screens the home screen opens, ThumbnailActivity for photos or videos and
 * ThumbnailNewActivity for sharing, over files written before each test. Those are three photos
 * and two videos, each video with a same-named .jpg next to it, under the image and video folders
 * of FileUtil's camera path. The helpers open a screen and run the main looper, read the names of
 * laid-out grid cells, tap cells by adapter position, and unwrap the intent inside a started
 * chooser. The share tests register MediaStoreProvider, or its refusing subclass, under "media"
 * before opening the screen.
 */
package ufo.module.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import alranix.ufo.HomeScreen;
import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.utils.FileUtil;

/** The gallery screens as the home screen opens them, over files made in the SDK's directory. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailActivityTest {
    private File mPictures;
    private File mVideos;

    @Before
    public void makeFiles() throws Exception {
        // Deleting the root first means no files from an earlier test remain; the mkdirs check
        // below then proves both folders were created fresh.
        File root = new File(FileUtil.getCamUidPath(UFOSDK.shareInstance().getFileDirectory()));
        FileUtil.deleteFile(root);
        mPictures = new File(root, "image");
        mVideos = new File(root, "video");
        assertTrue(mPictures.mkdirs() && mVideos.mkdirs());
        // A relative path, so the tests must run with the module directory as the working
        // directory.
        byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/help_1.png"));
        // Each file's time is raised by 60000 ms before it is set: the photos get base +1, +2 and
        // +3 minutes and the videos +4 and +5, so newest-first order is the reverse of name order.
        long time = 1000000000000L;
        for (String name : new String[] {"20240101120000.jpg", "20240101120100.jpg", "20240101120200.jpg"}) {
            File file = new File(mPictures, name);
            Files.write(file.toPath(), picture);
            file.setLastModified(time += 60000);
        }
        for (String name : new String[] {"20240101130000", "20240101130100"}) {
            File video = new File(mVideos, name + ".avi");
            Files.write(video.toPath(), new byte[] {1, 2, 3});
            video.setLastModified(time += 60000);
            // The .jpg beside each video is its thumbnail file; the delete test checks it goes
            // with the video.
            Files.write(new File(mVideos, name + ".jpg").toPath(), picture);
        }
    }

    private static <T extends Activity> T open(int button, Class<T> screen) {
        // visible() attaches the window so the grid lays out its cells; idle then runs whatever
        // the screen posted to the main looper.
        T activity = HomeScreen.open(button, screen).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.gl_files);
    }

    private static void tap(Activity activity, int position) {
        GridView grid = grid(activity);
        // getChildAt counts only laid-out cells, so the adapter position is shifted by the first
        // visible position.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        // The position is passed as the item id as well.
        grid.performItemClick(cell, position, position);
    }

    /**
     * Only cells that are currently laid out are read, not every adapter item.
     */
    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        GridView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private static Intent chosen(Activity activity) {
        // getNextStartedActivity removes the recorded intent, so each call sees the next start; it
        // returns null if nothing was started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void waitForImages(GridView grid) throws InterruptedException {
        // Polls for up to 10 s of real time, running the main looper each round so posted results
        // are applied, until every laid-out cell's image has a drawable.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean all = true;
            for (int i = 0; i < grid.getChildCount(); i++) {
                all &= ((ImageView) grid.getChildAt(i).findViewById(R.id.iv_image)).getDrawable() != null;
            }
            if (all) {
                return;
            }
            // A real sleep, so work that does not run on the main looper gets time to finish.
            Thread.sleep(50);
        }
        throw new AssertionError("thumbnails not shown");
    }

    @Test
    public void photosAreListedNewestFirstWithTheirPicturesAndOpenInAChooser() throws Exception {
        ThumbnailActivity activity = open(alranix.ufo.R.id.btn_photos, ThumbnailActivity.class);
        assertEquals(3, grid(activity).getAdapter().getCount());
        // Newest modification time first.
        assertEquals(List.of("20240101120200.jpg", "20240101120100.jpg", "20240101120000.jpg"), names(activity));
        waitForImages(grid(activity));

        tap(activity, 0);
        Intent view = chosen(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(Uri.fromFile(new File(mPictures, "20240101120200.jpg")), view.getData());
    }

    @Test
    public void videosShowTheirThumbnailAndMarkAndOpenAsVideo() throws Exception {
        ThumbnailActivity activity = open(alranix.ufo.R.id.btn_videos, ThumbnailActivity.class);
        // Only the .avi files are listed; the .jpg thumbnails beside them are not.
        assertEquals(List.of("20240101130100.avi", "20240101130000.avi"), names(activity));
        View cell = grid(activity).getChildAt(0);
        // The video mark shows on a video cell.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_video_flag).getVisibility());
        waitForImages(grid(activity));

        // Position 1 is the older video, 20240101130000.avi.
        tap(activity, 1);
        Intent view = chosen(activity);
        assertEquals("video/*", view.getType());
        assertEquals(Uri.fromFile(new File(mVideos, "20240101130000.avi")), view.getData());
    }

    @Test
    public void selectedFilesAreDeletedWithTheirThumbnailsAndEditModeEnds() {
        ThumbnailActivity activity = open(alranix.ufo.R.id.btn_videos, ThumbnailActivity.class);
        ImageView select = (ImageView) activity.findViewById(R.id.iv_select);
        // Enters edit mode, which swaps the select icon to its selected form.
        select.performClick();
        assertEquals(R.drawable.btn_select_sel, shadowOf(select.getDrawable()).getCreatedFromResId());
        // In edit mode a tap marks the cell and starts nothing.
        tap(activity, 0);
        assertEquals(View.VISIBLE, grid(activity).getChildAt(0).findViewById(R.id.iv_select).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Deleting updates the grid through the main looper, hence the idle.
        activity.findViewById(R.id.iv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The selected video goes together with its .jpg thumbnail, and the unselected video
        // stays.
        assertFalse(new File(mVideos, "20240101130100.avi").exists());
        assertFalse(new File(mVideos, "20240101130100.jpg").exists());
        assertTrue(new File(mVideos, "20240101130000.avi").exists());
        assertEquals(List.of("20240101130000.avi"), names(activity));
        // Deleting ends edit mode: a tap opens the file again.
        assertEquals(R.drawable.btn_select, shadowOf(select.getDrawable()).getCreatedFromResId());
        // Out of edit mode, a tap starts an activity again.
        tap(activity, 0);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingEditModeClearsTheSelection() {
        ThumbnailActivity activity = open(alranix.ufo.R.id.btn_photos, ThumbnailActivity.class);
        View select = activity.findViewById(R.id.iv_select);
        select.performClick();
        // Marks position 1, then leaves edit mode with the second click.
        tap(activity, 1);
        select.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, grid(activity).getChildAt(1).findViewById(R.id.iv_select).getVisibility());

        // Re-enters edit mode and deletes at once; all three photos remain, which shows the
        // earlier mark was cleared and not only hidden.
        select.performClick();
        activity.findViewById(R.id.iv_delete).performClick();
        assertEquals(3, mPictures.list().length);
    }

    @Test
    public void shareSendsOneFileOrSeveralAsContentUris() {
        // Share needs content URIs, so the helper provider answers for the "media" authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ThumbnailNewActivity activity = open(alranix.ufo.R.id.btn_share, ThumbnailNewActivity.class);
        activity.findViewById(R.id.iv_select).performClick();
        tap(activity, 0);
        activity.findViewById(R.id.iv_share).performClick();
        Intent one = chosen(activity);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/*", one.getType());
        Uri uri = one.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.toString(), uri.toString().startsWith("content://media/external/images/media/"));

        // Position 0 is still selected, so sharing now sends two files and switches to
        // SEND_MULTIPLE.
        tap(activity, 2);
        activity.findViewById(R.id.iv_share).performClick();
        Intent several = chosen(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        List<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The first file's row is found again, not added twice.
        assertEquals(uri, uris.get(0));
        // The third file had no row yet, so it gets a new id.
        assertFalse(uri.equals(uris.get(1)));
    }

    /** The share screen over the given files, in select mode. */
    private static ThumbnailNewActivity share(File... files) {
        Intent intent = HomeScreen.press(alranix.ufo.R.id.btn_share, ThumbnailNewActivity.class);
        // KEY_FILES gives the screen these files in this order instead of a folder listing; the
        // tests tap by that order.
        intent.putExtra(AThumbnailActivity.KEY_FILES, new ArrayList<>(Arrays.asList(files)));
        ThumbnailNewActivity activity =
                Robolectric.buildActivity(ThumbnailNewActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Enters select mode, so later taps select instead of opening.
        activity.findViewById(R.id.iv_select).performClick();
        return activity;
    }

    @Test
    public void aSharedVideoGoesOutAsAVideoWhenThePhotoBeforeItIsNotSelected() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ThumbnailNewActivity activity =
                share(new File(mPictures, "20240101120000.jpg"), new File(mVideos, "20240101130000.avi"));
        // Only the video at position 1 is selected, so the type and URI must come from it and not
        // from the photo before it.
        tap(activity, 1);
        activity.findViewById(R.id.iv_share).performClick();
        Intent sent = chosen(activity);
        assertEquals("video/*", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().startsWith("content://media/external/video/media/"));
    }

    /** A media store that takes no new rows. */
    public static class FullMediaStore extends MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Refuses every row by returning no URI.
            return null;
        }
    }

    @Test
    public void aPhotoTheMediaStoreRefusesIsNotShared() {
        Robolectric.setupContentProvider(FullMediaStore.class, "media");
        ThumbnailNewActivity activity = share(new File(mPictures, "20240101120000.jpg"));
        tap(activity, 0);
        activity.findViewById(R.id.iv_share).performClick();
        // With no content URI, no chooser is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRowReusedForAPhotoLosesTheVideoMark() {
        ThumbnailNewActivity activity =
                share(new File(mVideos, "20240101130000.avi"), new File(mPictures, "20240101120000.jpg"));
        GridView grid = grid(activity);
        // A row made fresh for the video shows the video mark.
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_video_flag).getVisibility());
        // Passing the same row back as the convert view for the photo must hide the mark again.
        grid.getAdapter().getView(1, row, grid);
        assertEquals(View.GONE, row.findViewById(R.id.iv_video_flag).getVisibility());
    }

    @Test
    public void withoutFilesTheGridIsEmpty() {
        // With the video folder gone there is nothing to list.
        FileUtil.deleteFile(mVideos);
        Intent intent = HomeScreen.press(alranix.ufo.R.id.btn_videos, ThumbnailActivity.class);
        // The home screen's intent carries no file list, so the screen reads the folder itself.
        assertFalse(intent.hasExtra(AThumbnailActivity.KEY_FILES));
        ThumbnailActivity activity = Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().get();
        assertEquals(0, grid(activity).getAdapter().getCount());
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
