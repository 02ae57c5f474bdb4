/*
 * Checks and requests runtime permissions. checkPermission answers whether every given permission
 * is granted. getPermission runs that check per permission, requests only the missing ones, and
 * returns true when nothing had to be asked; the user's answer then arrives in the activity's
 * permission-result callback with the same requestCode.
 */
package com.mivavan.soundrecorder.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    public static boolean checkPermission(Context context, String... permissions) {
        // Before API 23 permissions are granted at install time, so every check passes and
        // getPermission never prompts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // An empty list counts as granted; the first denied permission ends the check.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean getPermission(AppCompatActivity activity, String[] permissions, int requestCode) {

        List<String> needRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (!checkPermission(activity, permission)) {
                needRequest.add(permission);
            }
        }

        if (needRequest.isEmpty()) {
            return true;
        }

        String[] requestArr = needRequest.toArray(new String[needRequest.size()]);
        // The request is asynchronous, so false means "asked, answer not yet known" rather than
        // denied.
        ActivityCompat.requestPermissions(activity, requestArr, requestCode);
        return false;
    }
}
