/*
 * Builds share intents for one or many content URIs, and opens links in whichever app handles
 * them, showing a toast when none does.
 */
package com.mivavan.soundrecorder.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.hootapps.soundrecorder.R;

import java.util.ArrayList;

public class IntentUtil {

    public static Intent buildShareIntent(Uri uri, String mimeType) {
        // ACTION_SEND carries a single stream URI. The read-grant flag lets the receiving app open
        // that URI without holding a storage permission of its own.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent buildShareIntent(ArrayList<Uri> uris, String mimeType) {
        // ACTION_SEND_MULTIPLE expects the URIs as a parcelable ArrayList under EXTRA_STREAM,
        // which is why the parameter is an ArrayList and not a List.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Shows a toast instead of crashing when no app can open the link.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(context, R.string.no_app_can_handle_this_action, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's page in the store.
     */
    public static void startMarketAppActivity(Context context) {
        // The store link is the string resource with this app's package name filled into its
        // format placeholder; a missing store app ends in openUrl's toast.
        openUrl(context, context.getString(R.string.common_market_app_pattern, context.getPackageName()));
    }
}
