/*
 * Android helpers for casting and small UI chores. The open methods hand a video URI to an
 * installed app chosen by package prefix, throwing when none is found; initCast sets up the shared
 * Cast context only on non-TV devices running Lollipop or later.
 */
package com.callevex.util;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.cast.framework.CastContext;

import java.util.List;

public class CastUtils {
    
    public static int dpToPx(Context context, int dp) {
        // The result is truncated, not rounded: 3 dp at density 1.5 is 4.5 px, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void openWithAllCast(Activity activity, Uri uri) throws Throwable {
        openWithPackage(activity, uri, "com.koushikdutta.cast");
    }

    private static void openWithPackage(Activity activity, Uri uri, String packageName) throws Throwable {
        // This URI only serves to ask the package manager which activities open video; the
        // caller's uri is what gets launched.
        Uri videoUri = Uri.parse("http://test.mp4");
        final Intent probeIntent = new Intent("android.intent.action.VIEW", videoUri);
        probeIntent.setDataAndType(videoUri, "video/*");

        List<ResolveInfo> infos = activity.getPackageManager().queryIntentActivities(probeIntent, 0);

        if (infos.size() > 0) {
            for (ResolveInfo info : infos) {
                ActivityInfo ai = info.activityInfo;
                // Prefix match: the first activity whose package starts with the given name wins,
                // and the intent is aimed at that exact class.
                if (ai.packageName.startsWith(packageName)) {
                    final Intent intent = new Intent("android.intent.action.VIEW", uri);
                    intent.setDataAndType(uri, "video/*");
                    activity.startActivity(intent.setClassName(ai.packageName, ai.name));
                    return;
                }
            }
        }
        // Reached when no installed activity matches, so callers must catch this to learn the app
        // is missing.
        throw new Throwable();
    }

    public static void hideKeyboard(Context context, EditText editText) {
        if (context != null && editText != null) {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

    }

    public static boolean isTvDevice(Context context) {
        // Any failure, such as a missing service, counts as not a TV.
        try {
            if (((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Throwable t) {

        }
        return false;
    }

    public static void openWithLocalCast(Activity activity, Uri uri) throws Throwable {
        openWithPackage(activity, uri, "de.stefanpledl.localcast");
    }

    public static boolean initCast(Context context) {
        try {
            // TV devices and releases before Lollipop skip Cast setup and get false; a failure
            // while creating the shared context also returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isTvDevice(context)) {
                CastContext.getSharedInstance(context);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void openWithCastToTv(Activity activity, Uri uri) throws Throwable {
        openWithPackage(activity, uri, "cast.video.screenmirroring.casttotv");
    }

}
