package net.taldano.altitude.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import net.taldano.altitude.BaseApplication;

public class CommonUtils {

    private static final String TAG = "XDY";

    /**
     * versionName of the installed package, read through BaseApplication's context; an empty
     * string when there is no context or the lookup fails.
     */
    public static String getVersion() {
        Context context = BaseApplication.getContext();
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            Log.e(TAG, "getVersion", e);
        }
        return "";
    }

    /**
     * The application meta-data value UMENG_CHANNEL from the manifest; an empty string when it is
     * missing.
     */
    public static String getChannelName() {
        Context context = BaseApplication.getContext();
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                String value = ai.metaData.getString("UMENG_CHANNEL");
                if (value != null) {
                    return value;
                }
                // A purely numeric value is stored as an int by aapt.
                if (ai.metaData.containsKey("UMENG_CHANNEL")) {
                    return String.valueOf(ai.metaData.getInt("UMENG_CHANNEL"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getChannelName", e);
        }
        return "";
    }

    /**
     * PNG bytes of the bitmap, as WeChat expects for thumbData; the bitmap is recycled afterwards
     * when needRecycle is true.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A unique transaction tag for a WeChat request: the type followed by the current time in
     * milliseconds.
     */
    public static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
