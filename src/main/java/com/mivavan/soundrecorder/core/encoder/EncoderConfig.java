/*
 * Provides, for each output format, the supported sample rates and bit rates and their defaults:
 * it starts from fixed lists and narrows them to what the device's encoders report. All values
 * live in static fields. The first getInstance call creates the single instance, and its
 * constructor runs resolveConfigs, which overwrites those fields once. Encoders read their
 * defaults and choices through the four getters; each maps a format to its fields and returns an
 * empty array or 0 for any other format.
 */
package com.mivavan.soundrecorder.core.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;

import com.mivavan.soundrecorder.util.LogUtil;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * initialize default options for encoders
 */
public class EncoderConfig {

    /**
     * Created lazily under the class lock in getInstance, so the codec scan runs only once per
     * process.
     */
    private static EncoderConfig instance;

    /**
     * These fixed lists are used as they are below API 21, or when no encoder of the type reports
     * discrete sample rates; on newer devices resolveConfigs may replace them.
     */
    private static int[] AAC_SAMPLE_RATES = new int[]{48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
    private static int AAC_SAMPLE_RATE_DEFAULT = 44100;
    private static int[] AAC_BIT_RATES = new int[]{320000, 256000, 192000, 128000, 96000, 64000};
    private static int AAC_BIT_RATE_DEFAULT = 320000;
    private static int[] AMR_SAMPLE_RATES = new int[]{8000};
    private static int AMR_SAMPLE_RATE_DEFAULT = 8000;
    private static int[] AMR_BIT_RATES = new int[]{12200, 10200, 7950, 7400, 6700, 5900, 5150, 4750};
    private static int AMR_BIT_RATE_DEFAULT = 12200;
    private static int[] THREE_GPP_SAMPLE_RATES = new int[]{16000};
    private static int THREE_GPP_SAMPLE_RATE_DEFAULT = 16000;
    private static int[] THREE_GPP_BIT_RATES = new int[]{23850, 23050, 19850, 18250, 15850, 14250, 12650, 8850, 6600};
    private static int THREE_GPP_BIT_RATE_DEFAULT = 23850;
    private static int[] MP3_SAMPLE_RATES = new int[]{ 48000, 44100, 32000};
    private static int MP3_SAMPLE_RATE_DEFAULT = 44100;
    private static int[] MP3_BIT_RATES = new int[]{320000, 128000, 96000, 64000,};
    private static int MP3_BIT_RATE_DEFAULT = 128000;
    private static int[] FLAC_SAMPLE_RATES = new int[]{ 48000, 44100, 32000};
    private static int FLAC_SAMPLE_RATE_DEFAULT = 48000;
    private static int[] FLAC_BIT_RATES = new int[]{320000, 128000, 96000, 64000,};
    private static int FLAC_BIT_RATE_DEFAULT = 128000;
    private static int[] OGG_SAMPLE_RATES = new int[]{48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
    private static int OGG_SAMPLE_RATE_DEFAULT = 48000;
    private static int[] OGG_BIT_RATES = new int[]{128000, 64000, 32000, 16000};
    private static int OGG_BIT_RATE_DEFAULT = 128000;

    private EncoderConfig() {
        resolveConfigs();
    }

    /**
     * The check and the creation both run under the class monitor, so concurrent first callers
     * still get one instance and one scan.
     */
    public static EncoderConfig getInstance() {
        synchronized (EncoderConfig.class) {
            if (instance == null) {
                instance = new EncoderConfig();
            }
            return instance;
        }
    }

    // Keeps only the bit rates that fall inside the codec's supported range.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int[] resolveBitRates(int[] fixedBitRates, Range<Integer> codecRange) {
        // Bounds are inclusive and the input order is kept. Since the fixed lists run from high to
        // low, the first entry that survives is the highest allowed rate; with a range of 8000 to
        // 256000, the AAC list loses 320000 and 256000 comes first.
        int max = codecRange.getUpper();
        int min = codecRange.getLower();
        List<Integer> newRates = new ArrayList<Integer>();
        for (int i = 0; i < fixedBitRates.length; i++) {
            if (fixedBitRates[i] < min || fixedBitRates[i] > max) continue;
            newRates.add(fixedBitRates[i]);
        }
        // Copies the kept rates into a primitive array, which is empty when no fixed rate fits the
        // range.
        int[] ret = new int[newRates.size()];
        for (int i = 0; i < newRates.size(); i++) {
            ret[i] = newRates.get(i);
        }
        return ret;
    }


    private void resolveConfigs() {
        // MediaCodecList.getCodecInfos and the audio capability calls need API 21, so on older
        // devices the fixed lists stay in effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
            for (MediaCodecInfo codecInfo : codecInfos) {
                // Decoders are skipped. One encoder can list several types, and the capabilities
                // of each type are checked on their own.
                if (!codecInfo.isEncoder()) continue;
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    MediaCodecInfo.CodecCapabilities capabs = codecInfo.getCapabilitiesForType(type);
                    MediaCodecInfo.AudioCapabilities audioCaps = capabs.getAudioCapabilities();
                    // Types without audio capabilities, such as video types, are passed over.
                    if (audioCaps != null) {
                        try {
                            Range<Integer> bitrates = audioCaps.getBitrateRange();
                            int[] sampleRates = audioCaps.getSupportedSampleRates();
                            // A null array means the encoder reports a continuous range instead of
                            // discrete rates, and such encoders leave the lists unchanged.
                            if (sampleRates != null && sampleRates.length > 0) {
                                // The last rate the encoder reports becomes the default sample
                                // rate.
                                int defaultSampleRate = sampleRates[sampleRates.length - 1];
                                if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(type)) {
                                    // Sample rates are replaced outright, so when several encoders
                                    // handle a type, the last one scanned decides them. Bit rates
                                    // are instead filtered from the current list, so each further
                                    // encoder narrows what the earlier ones left. If filtering
                                    // leaves nothing, reading element 0 throws and the catch below
                                    // logs it; the list stays empty and the earlier default bit
                                    // rate is kept.
                                    AAC_SAMPLE_RATES = sampleRates;
                                    AAC_SAMPLE_RATE_DEFAULT = defaultSampleRate;
                                    AAC_BIT_RATES = resolveBitRates(AAC_BIT_RATES, bitrates);
                                    AAC_BIT_RATE_DEFAULT = AAC_BIT_RATES[0];
                                    Crashlytics.log("Gen config for " + type);
                                    LogUtil.i("Gen config for " + type);

                                } else if (MediaFormat.MIMETYPE_AUDIO_AMR_NB.equals(type)) {
                                    AMR_SAMPLE_RATES = sampleRates;
                                    AMR_SAMPLE_RATE_DEFAULT = defaultSampleRate;
                                    AMR_BIT_RATES = resolveBitRates(AMR_BIT_RATES, bitrates);
                                    AMR_BIT_RATE_DEFAULT = AMR_BIT_RATES[0];
                                    Crashlytics.log("Gen config for " + type);
                                    LogUtil.i("Gen config for " + type);

                                } else if (MediaFormat.MIMETYPE_AUDIO_AMR_WB.equals(type)) {
                                    THREE_GPP_SAMPLE_RATES = sampleRates;
                                    THREE_GPP_SAMPLE_RATE_DEFAULT = defaultSampleRate;
                                    THREE_GPP_BIT_RATES = resolveBitRates(THREE_GPP_BIT_RATES, bitrates);
                                    THREE_GPP_BIT_RATE_DEFAULT = THREE_GPP_BIT_RATES[0];
                                    Crashlytics.log("Gen config for " + type);
                                    LogUtil.i("Gen config for " + type);
                                } else if (MediaFormat.MIMETYPE_AUDIO_MPEG.equals(type)) {
                                    MP3_SAMPLE_RATES = sampleRates;
                                    MP3_SAMPLE_RATE_DEFAULT = defaultSampleRate;
                                    MP3_BIT_RATES = resolveBitRates(MP3_BIT_RATES, bitrates);
                                    MP3_BIT_RATE_DEFAULT = MP3_BIT_RATES[0];
                                    Crashlytics.log("Gen config for " + type);
                                    LogUtil.i("Gen config for " + type);
                                } else if (MediaFormat.MIMETYPE_AUDIO_FLAC.equals(type)) {
                                    FLAC_SAMPLE_RATES = sampleRates;
                                    FLAC_SAMPLE_RATE_DEFAULT = defaultSampleRate;
                                    FLAC_BIT_RATES = resolveBitRates(FLAC_BIT_RATES, bitrates);
                                    FLAC_BIT_RATE_DEFAULT = FLAC_BIT_RATES[0];
                                    Crashlytics.log("Gen config for " + type);
                                    LogUtil.i("Gen config for " + type);
                                } else if ("audio/ogg".equals(type)) {
                                    OGG_SAMPLE_RATES = sampleRates;
                                    OGG_SAMPLE_RATE_DEFAULT = defaultSampleRate;
                                    OGG_BIT_RATES = resolveBitRates(OGG_BIT_RATES, bitrates);
                                    OGG_BIT_RATE_DEFAULT = OGG_BIT_RATES[0];
                                    Crashlytics.log("Gen config for " + type);
                                    LogUtil.i("Gen config for " + type);
                                }
                            }
                        } catch (Exception e) {
                            // A failure for one type is logged with the codec name, and the scan
                            // goes on with the next type.
                            LogUtil.e("Error %s %s", codecInfo.getName(), e.getMessage());
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns the stored array itself, not a copy, so any change a caller makes is seen by every
     * later caller.
     */
    public int[] getSupportSampleRates(OutputFormat outputFormat) {
        if (outputFormat == OutputFormat.AAC) {
            return AAC_SAMPLE_RATES;
        } else if (outputFormat == OutputFormat.AMR) {
            return AMR_SAMPLE_RATES;
        } else if (outputFormat == OutputFormat.THREE_GPP) {
            return THREE_GPP_SAMPLE_RATES;
        } else if (outputFormat == OutputFormat.MP3) {
            return MP3_SAMPLE_RATES;
        } else if (outputFormat == OutputFormat.FLAC) {
            return FLAC_SAMPLE_RATES;
        } else if (outputFormat == OutputFormat.OGG) {
            return OGG_SAMPLE_RATES;
        } else
            return new int[]{};
    }

    /**
     * Uses the same mapping for bit rates; after resolveConfigs, a format's list can be empty on a
     * device whose encoder range excludes every fixed rate.
     */
    public int[] getSupportBitRates(OutputFormat outputFormat) {
        if (outputFormat == OutputFormat.AAC) {
            return AAC_BIT_RATES;
        } else if (outputFormat == OutputFormat.AMR) {
            return AMR_BIT_RATES;
        } else if (outputFormat == OutputFormat.THREE_GPP) {
            return THREE_GPP_BIT_RATES;
        } else if (outputFormat == OutputFormat.MP3) {
            return MP3_BIT_RATES;
        } else if (outputFormat == OutputFormat.FLAC) {
            return FLAC_BIT_RATES;
        } else if (outputFormat == OutputFormat.OGG) {
            return OGG_BIT_RATES;
        } else
            return new int[]{};
    }

    /**
     * For AAC without a codec scan this is 44100; after a scan it is the last rate reported by the
     * encoder that was scanned last.
     */
    public int getDefaultSampleRate(OutputFormat outputFormat) {
        if (outputFormat == OutputFormat.AAC) {
            return AAC_SAMPLE_RATE_DEFAULT;
        } else if (outputFormat == OutputFormat.AMR) {
            return AMR_SAMPLE_RATE_DEFAULT;
        } else if (outputFormat == OutputFormat.THREE_GPP) {
            return THREE_GPP_SAMPLE_RATE_DEFAULT;
        } else if (outputFormat == OutputFormat.MP3) {
            return MP3_SAMPLE_RATE_DEFAULT;
        } else if (outputFormat == OutputFormat.FLAC) {
            return FLAC_SAMPLE_RATE_DEFAULT;
        } else if (outputFormat == OutputFormat.OGG) {
            return OGG_SAMPLE_RATE_DEFAULT;
        } else
            return 0;
    }

    /**
     * The default is the first entry of the filtered list, 320000 for AAC when the encoder allows
     * it; any other format gets 0.
     */
    public int getDefaultBitRate(OutputFormat outputFormat) {
        if (outputFormat == OutputFormat.AAC) {
            return AAC_BIT_RATE_DEFAULT;
        } else if (outputFormat == OutputFormat.AMR) {
            return AMR_BIT_RATE_DEFAULT;
        } else if (outputFormat == OutputFormat.THREE_GPP) {
            return THREE_GPP_BIT_RATE_DEFAULT;
        } else if (outputFormat == OutputFormat.MP3) {
            return MP3_BIT_RATE_DEFAULT;
        } else if (outputFormat == OutputFormat.FLAC) {
            return FLAC_BIT_RATE_DEFAULT;
        } else if (outputFormat == OutputFormat.OGG) {
            return OGG_BIT_RATE_DEFAULT;
        } else
            return 0;
    }

}
