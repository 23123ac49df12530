/*
 * Static helpers for activities: runtime permission checks, restarting a MediaPlayer sound and
 * setting an ImageView resource.
 */
package ufo.module.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

public final class ActivityUtil {
	/**
	 * 检查动态申请权限
	 * 
	 * @param permission 权限声明
	 * @return boolean值
	 */
	public static boolean checkPermissionOK(Activity activity, String permission) {
		// Requests the permission only when it is missing, using request code 1. A false result
		// means the grant arrives later in the activity's onRequestPermissionsResult, so the
		// caller has to continue there.
		if (!isPermissionOK(activity, permission)) {
			ActivityCompat.requestPermissions(activity, new String[] { permission }, 1);
			return false;
		}
		return true;
	}

	public static boolean isPermissionOK(Activity activity, String permission) {
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	public static void playSound(MediaPlayer soundPlayer) {
		// Pausing and seeking to 0 makes a sound that is already playing start over instead of
		// continuing from its current position.
		if (soundPlayer.isPlaying()) {
			soundPlayer.pause();
			soundPlayer.seekTo(0);
		}
		soundPlayer.start();
	}

	public static void setIvImage(ImageView iv, int resourceId) {
		iv.setImageResource(resourceId);
	}
}
