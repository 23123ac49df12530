/*
 * Static helpers for views: formatting seconds as a clock string, switching an EditText between
 * hidden and plain text, and showing short toasts.
 */
package ufo.module.view;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.Toast;

public final class CFViewUtil {
	/**
	 * 秒转时分秒
	 * 
	 * @param time 秒
	 * @return 时分秒String
	 */
	public static String secondToTime(int time) {
		// 3725 gives 01:02:05. Hours do not wrap, so 360000 gives 100:00:00.
		int seconds = time % 60;
		int minutes = (time / 60) % 60;
		int hours = (time / 60) / 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	public static void showPassword(EditText et, boolean isShown) {
		if (isShown) {
			et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		// Puts the cursor back at the end of the text after switching modes.
		et.setSelection(et.getText().toString().length());
	}

	public static void showShortToast(Context ctx, int msgId) {
		Toast.makeText(ctx, msgId, Toast.LENGTH_SHORT).show();
	}

	public static void showShortToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}
