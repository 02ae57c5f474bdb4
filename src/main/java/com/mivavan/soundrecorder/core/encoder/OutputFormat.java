/*
 * Formats a recording can be saved in, selected through EncoderFactory.
 */
package com.mivavan.soundrecorder.core.encoder;

public enum OutputFormat {
    WAV,
    AAC,
    THREE_GPP,
    MP3,
    AMR,
    FLAC,
    MP4,
    OGG
}
