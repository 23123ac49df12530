/*
 * Builds file paths under the external storage root, lists the image and video files kept there,
 * and deletes files. It writes byte arrays and bitmaps to disk, either on the caller's thread or
 * on a new thread, and can run a GPUImage filter chain over a picture. Every path starts from
 * getCamUidPath, which joins ROOT_DIR and the caller's folder name, and then one of the subfolder
 * constants is appended. All fields are public, static and non-final, so a change to any of them
 * affects every path built afterwards.
 */
package alranix.ufo.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

/**
 * 文件操作类
 *
 */
public final class FileUtil {

    /**
     * ROOT_DIR is read once, when the class is first loaded. The path methods read the field on
     * each call, so a value assigned later is used from then on.
     */
    public static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Each subfolder name starts with "/" because it is concatenated directly after getCamUidPath,
     * which has no trailing separator. For example, getCamUidPath("UFO") + PIC_DIR gives
     * ".../UFO/image".
     */
    public static String PIC_DIR = "/image";
    public static String VIDEO_DIR = "/video";
    public static String VIDEO_HEAD_DIR = "/thumbnails";
    public static String DOWNLOAD_DIR = "/download";
    /**
     * 图片路径
     */
    public static String createMediaFileName(String fileDir,String path, String suffix) {
        // The directory is built as ROOT_DIR/fileDir/path. The mkdirs result is ignored, so the
        // path is returned even if the directory could not be made.
        File dir = new File(getCamUidPath(fileDir)+path);
        dir.mkdirs();
        StringBuilder sb = new StringBuilder();
        sb.append(dir.getAbsolutePath())
            .append(File.separator)
            .append(curTimeToFileName(suffix));
        return sb.toString();
    }

    /**
     * Works the same way as createMediaFileName but uses the caller's name in place of a
     * timestamp. The mkdirs result is ignored here as well.
     */
    public static String createMediaFileName2(String fileDir,String path, String name) {
        File dir = new File(getCamUidPath(fileDir)+path);
        dir.mkdirs();
        StringBuilder sb = new StringBuilder();
        sb.append(dir.getAbsolutePath())
                .append(File.separator)
                .append(name);
        return sb.toString();
    }

    /**
     * A null or empty path returns false without touching the file system.
     */
    public static boolean deleteFile(String filePath){
        boolean result = false;
        if(!TextUtils.isEmpty(filePath)){
            result = deleteFile(new File(filePath));
        }
        return result;
    }

    /**
     * Children are deleted depth-first because File.delete fails on a directory that still has
     * entries. Results for the children are ignored, so the return value reflects only the final
     * delete, which is false if any child could not be removed.
     */
    public static boolean deleteFile(File file){
        if(file.isDirectory()){
            File[] subs = file.listFiles();
            if(subs != null){
                for(File sub : subs){
                    deleteFile(sub);
                }
            }
        }
        return file.delete();
    }

    /**
     * 获取本地图片列表
     */
    public static List<File> getPictureFiles(String fileDir) {
        File dir = new File(getCamUidPath(fileDir)+PIC_DIR);
        return getDirFiles(dir);
    }

    /**
     * 获取本地视频列表,目前支持avi,mp4
     */
    public static List<File> getVideoFiles(String fileDir) {
        // A file is kept if ".avi" or ".mp4" appears anywhere in its name, not only at the end;
        // for example, "a.mp4.tmp" is included. The result is null when the folder is missing or
        // empty, and can be an empty list when the folder holds only other files.
        File dir = new File(getCamUidPath(fileDir)+VIDEO_DIR);
        List<File> files = getDirFiles(dir);
        List<File> videos = null;
        if(files != null){
            videos = new ArrayList<>();
            for(File f : files){
                String fileName = f.getName();
                if(fileName.contains(VideoUtil.SUFFIX_AVI) || fileName.contains(VideoUtil.SUFFIX_MP4)){
                    videos.add(f);
                }
            }
        }
        return videos;
    }

    /**
     * Returns null, not an empty list, for a missing or empty folder. Otherwise it returns a
     * fixed-size list backed by the listFiles array, so callers cannot add to it or remove from
     * it.
     */
    private static List<File> getDirFiles(File dir) {
        List<File> fileList = null;
        if(dir != null && dir.exists()){
            File[] files = dir.listFiles();
            if(files != null && files.length > 0){
                fileList = Arrays.asList(files);
            }
        }
        return fileList;
    }

    /**
     * 当前机器根目录
     */
    public static String getCamUidPath(String fileDir){
        // With ROOT_DIR "/storage/emulated/0" and fileDir "UFO" this gives
        // "/storage/emulated/0/UFO".
        return ROOT_DIR + File.separator + fileDir;
    }

    /**
     * 获取当前时间为文件名
     */
    public static String curTimeToFileName(String suffix) {
        // The name has one-second resolution: 14 digits from year to second, followed by the
        // suffix. Two calls within the same second with the same suffix therefore give the same
        // name.
        return longToFormatString(System.currentTimeMillis(),
                "yyyyMMddHHmmss") + suffix;
    }

    /**
     * 时间格式转换
     */
    private static String longToFormatString(long time, String dateFormat) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // The formatter uses the default locale, and the Calendar uses the default time zone. A
        // new formatter is made on each call, so none is shared between threads.
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        return df.format(calendar.getTime());
    }

    /**
     * Does nothing when the path is empty or the data is null. An existing file is overwritten.
     * I/O errors are only printed, so the caller cannot tell whether the write succeeded. The path
     * must include a parent directory, because getParentFile is dereferenced.
     */
    public static void saveData(String path,byte[] data){
        if(!TextUtils.isEmpty(path) && data != null){
            try {
                File file = new File(path);
                file.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(data,0,data.length);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveBitmap(String path,Bitmap bitmap){
        if(!TextUtils.isEmpty(path) && bitmap != null){
            try {
                File file = new File(path);
                file.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // PNG is lossless, so Bitmap.compress ignores the quality value 50 for this
                    // format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //美化图片,结果另存为文件名加"_"的新文件
    public static void saveBeautyImage(Context context, String imagePath, float brightness, float beautyDegree) {
        // The image is decoded and filtered on the caller's thread. Only the final write runs on
        // another thread.
        Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);
        //亮度 磨皮 模糊 饱和度
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter(brightness);
        GPUImageBilateralBlurFilter bilateralBlurFilter = new GPUImageBilateralBlurFilter(beautyDegree);
        GPUImageGaussianBlurFilter gaussianBlurFilter = new GPUImageGaussianBlurFilter(0.8f);
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(0.8f);
        // The group applies its filters in the order they are added: brightness, bilateral blur,
        // Gaussian blur, then saturation.
        group.addFilter(brightnessFilter);
        group.addFilter(bilateralBlurFilter);
        group.addFilter(gaussianBlurFilter);
        group.addFilter(saturationFilter);
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setFilter(group);
        Bitmap bitmap = gpuImage.getBitmapWithFilterApplied(imageBitmap);
        File oldfile= new File(imagePath);
        // For example, "/x/UFO/image/a.jpg" becomes "/x/UFO/image/a_.jpg". The file is written
        // later as JPEG by BitmapSaveRunnable, so this method returns before the file exists.
        saveBitmapInThread(oldfile.getPath().replace(".", "_."), bitmap);
        Log.e("saveBeautyImage: ",oldfile.getParentFile().getPath()+"   "+oldfile.getName());
    }

    /**
     * Each call starts its own thread. Nothing waits for that thread or reports whether the write
     * succeeded.
     */
    public static void saveBitmapInThread(String path,Bitmap bitmap){
        if(!TextUtils.isEmpty(path) && bitmap != null){
            File file = new File(path);
            BitmapSaveRunnable runnable = new BitmapSaveRunnable(file,bitmap);
            new Thread(runnable).start();
        }
    }

    /**
     * The file is rewritten in place, at the same path, only when its size differs from the
     * target. For example, a 640x480 file with a target of 1280x720 is scaled and saved as JPEG. A
     * file that cannot be decoded is left untouched.
     */
    public static void scaleImageInThread(String path,int scaleWidth,int scaleHight){
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if(bitmap != null){
            if (bitmap.getWidth() != scaleWidth || bitmap.getHeight() != scaleHight) {
                saveBitmapInThread(path, bitmap,scaleWidth,scaleHight);
            }
        }
    }

    public static void saveBitmapInThread(String path,Bitmap bitmap,int width,int hight){
        if(!TextUtils.isEmpty(path) && bitmap != null){
            File file = new File(path);
            BitmapSaveRunnable runnable = new BitmapSaveRunnable(file,bitmap,width,hight);
            new Thread(runnable).start();
        }
    }

    /**
     * Writes mBitmap to mFile as JPEG at quality 100, scaling it first when needScale is set. It
     * does not create parent folders, so a missing folder produces a FileNotFoundException, which
     * is printed.
     */
    private static class BitmapSaveRunnable implements Runnable {

        private File mFile;
        private Bitmap mBitmap;
        private int mWidth;
        private int mHeight;
        boolean needScale;

        public BitmapSaveRunnable(File file, Bitmap bitmap) {
            mFile = file;
            mBitmap = bitmap;
            needScale = false;
        }

        public BitmapSaveRunnable(File file, Bitmap bitmap,int width,int height) {
            mFile = file;
            mBitmap = bitmap;
            mWidth = width;
            mHeight = height;
            // Decided from the bitmap's size at construction. When called through
            // scaleImageInThread, this is always true, because that method has already compared
            // the sizes.
            needScale = (mBitmap.getWidth() != mWidth || mBitmap.getHeight() != mHeight);
        }

        @Override
        public void run() {
            try {
                FileOutputStream fos = new FileOutputStream(mFile);
                try {
                    if(needScale){
                        // Passing false selects unfiltered scaling. The scaled copy replaces
                        // mBitmap before compression.
                        mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight, false);
                    }
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
