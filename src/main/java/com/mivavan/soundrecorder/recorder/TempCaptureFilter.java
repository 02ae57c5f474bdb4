/*
 * Accepts files whose names start with the Capture_temp_ prefix that createTempCapture gives its
 * temporary images.
 */
package com.mivavan.soundrecorder.recorder;

import java.io.File;
import java.io.FileFilter;

class TempCaptureFilter implements FileFilter {
    final ClearTempCaptureTask task;

    TempCaptureFilter(ClearTempCaptureTask clearTempCaptureTask) {
        super();
        task = clearTempCaptureTask;
    }

    public boolean accept(File f) {
        return f.getName().startsWith("Capture_temp_");
    }
}
