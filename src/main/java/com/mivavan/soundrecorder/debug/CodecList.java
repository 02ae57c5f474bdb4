/*
 * Logs every encoder the device reports, together with its MIME types. On Lollipop and later it
 * also logs each type's audio sample rates, maximum input channels and bitrate range. list chooses
 * the codec enumeration API by SDK level and hands each codec to dump, which skips decoders.
 */
package com.mivavan.soundrecorder.debug;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.mivavan.soundrecorder.util.LogUtil;

public class CodecList {

    private static void dump(MediaCodecInfo mci) {
        if (!mci.isEncoder()) return;

        LogUtil.e("codec:%s %s", mci.getName(), mci.isEncoder());

        for (String mime : mci.getSupportedTypes()) {

            LogUtil.e("      %s", mime);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecInfo.AudioCapabilities audioCapabilities = mci.getCapabilitiesForType(mime).getAudioCapabilities();
                // Non-audio types such as video have no audio capabilities, so they are logged by
                // MIME type only.
                if (audioCapabilities != null) {

                    // Catching Throwable keeps one failing capability query from ending the whole
                    // dump.
                    try {
                        int[] samrate = audioCapabilities.getSupportedSampleRates();
                        // For rates 8000 and 44100 the string becomes "[8000,44100,]", trailing
                        // comma included.
                        String samStr = "[";
                        for (int s : samrate) {
                            samStr += s + ",";
                        }
                        samStr += "]";

                        LogUtil.e("         samrate: %s", samStr);
                        LogUtil.e("         channel: %s", audioCapabilities.getMaxInputChannelCount());
                        LogUtil.e("         bitrate: %s", audioCapabilities.getBitrateRange());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    public static void list(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            for (MediaCodecInfo mci : codecInfos) {
                dump(mci);
            }
        } else {

            // Before Lollipop, codecs are read by index through the static count and getter.
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
                dump(mci);
            }
        }

    }
}
