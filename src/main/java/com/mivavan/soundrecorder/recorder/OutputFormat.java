/*
 * Names seven output formats as plain enum constants with no fields or behavior.
 */
package com.mivavan.soundrecorder.recorder;

public enum OutputFormat {
    WAV,
    AAC,
    THREE_GPP,
    MP3,
    AMR,
    FLAC,
    MP4;
}
