/*
 * Static accessors over one private SharedPreferences file named SettingConfig, holding a
 * resolution index, auto-save, right-hand and thumbnail flags, and per-index trim offsets. Each
 * setter commits synchronously, so a later getter in the same process sees the new value.
 */
package ufo.module.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置保存类
 */
public final class SettingConfig {
    /**
     * Every accessor reopens the same named file, so reads and writes share one store.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("SettingConfig", Context.MODE_PRIVATE);
    }

    public static int getPreviewResolution(Context context) {
        return getPreferences(context).getInt("Resolution", 0);
    }

    /**
     * For example index 2 reads key Trim2, and an unset key reads as 0.
     */
    public static int getTrimOffset(Context context, int index) {
        String key = "Trim" + index; // plain digits, as resetFlightPara writes them
        return getPreferences(context).getInt(key, 0);
    }

    public static boolean isParaAutoSave(Context context) {
        return getPreferences(context).getBoolean("Auto_save", true);
    }

    /**
     * Unlike auto-save and thumbnail, right hand defaults to off.
     */
    public static boolean isRighHand(Context context) {
        return getPreferences(context).getBoolean("Right_Hand", false);
    }

    public static boolean isThumbSnapshot(Context context) {
        return getPreferences(context).getBoolean("Thumb", true);
    }

    /**
     * Only indexes 1 to 3 are reset; trims stored under any other index keep their values.
     */
    public static void resetFlightPara(Context context) {
        getPreferences(context).edit()
                .putInt("Trim1", 0)
                .putInt("Trim2", 0)
                .putInt("Trim3", 0)
                .commit();
    }

    public static void setParaAutoSave(Context context, boolean flag) {
        getPreferences(context).edit()
                .putBoolean("Auto_save", flag)
                .commit();
    }

    /**
     * No range check here; SettingActivity writes only 0 or 1.
     */
    public static void setPreviewResolution(Context context, int resolutionIndex) {
        getPreferences(context).edit()
                .putInt("Resolution", resolutionIndex)
                .commit();
    }

    public static void setRighHand(Context context, boolean rightHand) {
        getPreferences(context).edit()
                .putBoolean("Right_Hand", rightHand)
                .commit();
    }

    public static void setThumbSnapshot(Context context, boolean enable) {
        getPreferences(context).edit()
                .putBoolean("Thumb", enable)
                .commit();
    }

    /**
     * Any int index is accepted and forms its own key.
     */
    public static void setTrimOffset(Context context, int index, int offset) {
        String key = "Trim" + index; // plain digits, as resetFlightPara writes them
        getPreferences(context).edit()
                .putInt(key, offset)
                .commit();
    }
}
