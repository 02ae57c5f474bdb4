package com.mivavan.soundrecorder.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.mivavan.soundrecorder.core.model.Audio;

import java.io.File;

public class ModelUtil {

    /**
     * A content URI of the app's FileProvider that other apps may be granted to read.
     */
    public static Uri getShareableUri(Audio audio, Context context) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(audio.getPath()));
    }
}
