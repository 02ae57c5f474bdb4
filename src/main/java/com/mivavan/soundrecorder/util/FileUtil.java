/*
 * Static helpers for a sound recorder's files. They resolve the storage and recording folders,
 * falling back to the app's internal files directory and saving a default output path into
 * Settings. They also pick an unused recording base name by probing existing files, map output
 * formats and URLs to extensions and MIME types, check free space, and write or read
 * length-prefixed int and float arrays. getRecordFolder is the hub that getGraphFolder,
 * enforeHideMediaPlayer and both name generators go through, so any of them may create the folder
 * and a .nomedia marker as a side effect.
 */
package com.mivavan.soundrecorder.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.common.R;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

    public static File getValidateFile(){
        return new File(Environment.getExternalStorageDirectory(), "RecorderValidate");
    }

    public static File getCalibrateFile(Context context){
        return new File(context.getCacheDir(), "calibrate");
    }

    public static long getExternalStorageAvailable() {
        // Starts at 1 so that a StatFs IllegalArgumentException yields 1 byte, which
        // isOutOfDiskSpace then reports as out of space.
        long available = 1;
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                available = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            } else {
                // Both factors are widened to long before multiplying, so a large volume does not
                // overflow int; 2,000,000 blocks of 4096 bytes would exceed the int range.
                available = (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
            }
        } catch (IllegalArgumentException ignored) {
        }
        return available;
    }

    public static File getStorageFolder(Context context){
        File externalFolder = Environment.getExternalStorageDirectory();
        // If external storage is missing, recordings go under the app-private files directory
        // instead.
        if(externalFolder == null || !externalFolder.exists()){
            externalFolder = context.getFilesDir();
        }
        return externalFolder;
    }

    public static File getGraphFolder(Context context){
        File graphFolder = new File(getRecordFolder(context), ".graph");
        if (!graphFolder.exists()) {
            graphFolder.mkdirs();
        }
        return graphFolder;
    }

    public static File getRecordFolder(Context context) {
        String outputFolderPath = Settings.getOutputDir(context);

        // An empty setting is replaced by a "Recorder" folder under the storage folder, and that
        // path is written back so later calls reuse it.
        if (TextUtils.isEmpty(outputFolderPath)) {
            outputFolderPath = new File(getStorageFolder(context), "Recorder").getAbsolutePath();
            Settings.setOutputDir(context, outputFolderPath);
        }

        File outputFolder = new File(outputFolderPath);
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
            // The marker is only created when the folder is first made; enforeHideMediaPlayer
            // syncs it for folders that already exist.
            if(Settings.isHideMediaPlayer(context)){
                try {
                    new File(outputFolder, ".nomedia").createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return outputFolder;
    }

    /**
     * Makes .nomedia match the current setting. createNewFile leaves an existing marker untouched,
     * and delete on a missing marker just returns false.
     */
    public static void enforeHideMediaPlayer(Context context){
        if(Settings.isHideMediaPlayer(context)){
            try {
                new File(getRecordFolder(context), ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            new File(getRecordFolder(context), ".nomedia").delete();
        }
    }

    public static File generateRecordFile(Context context) {
        // Locking on the class object serializes concurrent calls of this method, so two callers
        // probe the folder one at a time.
        synchronized (FileUtil.class) {
            File outputFolder = getRecordFolder(context);
            File[] files = outputFolder.listFiles();
            int index = 0;
            String fileName;
            String defaultName;
            if (Settings.isDatetimeFileNaming(context)) {
                // In this pattern kk is the hour of day from 1 to 24, so midnight prints as 24.
                // Stamps are unique to the second, and a clash appends a counter.
                fileName = new SimpleDateFormat("yyyMMdd_kkmmss").format(new Date());
                defaultName = fileName;
            } else {
                // In counter mode the first candidate is the resource name plus "0".
                defaultName = context.getString(R.string.out_put_file);
                fileName = defaultName + "0";
            }

            boolean dirty = false;
            // Each pass scans every entry. A candidate is taken only if some entry's part before
            // its last dot equals it and that entry has an extension, so extensionless entries
            // such as folders never block it. Trace with defaultName "X" and files X0.wav and
            // X1.aac: X0 clashes, so index becomes 1; X1 clashes, so index becomes 2; X2 is free.
            do {
                if(files != null){
                    for (File file : files) {
                        String[] s = splitFileName(file.getName());
                        if (fileName.equals(s[0]) && !TextUtils.isEmpty(s[1])) {
                            dirty = true;
                        }
                    }
                }

                if(!dirty){
                    break;
                }

                index++;
                dirty = false;
                fileName = defaultName + index;
            } while (true);

            // The returned File has no extension and is not created on disk.
            File file = new File(outputFolder, fileName);
            LogUtil.e("generateRecordFile, %s", file.getName());
            return file;
        }
    }

    /**
     * Runs the same probing as generateRecordFile but returns just the base name, with a long
     * counter and without the class lock.
     */
    public static String generateRecordFileName(Context context) {
        File outputFolder = getRecordFolder(context);
        File[] files = outputFolder.listFiles();
        long index = 0;
        String fileName;
        String defaultName;
        if (Settings.isDatetimeFileNaming(context)) {
            fileName = new SimpleDateFormat("yyyMMdd_kkmmss").format(new Date());
            defaultName = fileName;
        } else {
            defaultName = context.getString(R.string.out_put_file);
            fileName = defaultName + "0";
        }

        boolean dirty = false;
        do {
            if(files != null){
                for (File file : files) {
                    String[] s = splitFileName(file.getName());
                    if (fileName.equals(s[0]) && !TextUtils.isEmpty(s[1])) {
                        dirty = true;
                    }
                }
            }
            if(!dirty){
                break;
            }
            index++;
            dirty = false;
            fileName = defaultName + index;
        } while (true);
        return fileName;
    }

    /**
     * Splits at the last dot and keeps the dot in the extension: "a.b.wav" gives ["a.b", ".wav"],
     * ".nomedia" gives ["", ".nomedia"], a name with no dot gives [name, ""], and null or empty
     * gives two empty strings.
     */
    public static String[] splitFileName(String name) {
        String[] splits = new String[2];
        if (TextUtils.isEmpty(name)) {
            splits[0] = "";
            splits[1] = "";
        } else {
            int pos = name.lastIndexOf(".");
            if (pos != -1) {
                splits[0] = name.substring(0, pos);
                splits[1] = name.substring(pos);
            } else {
                splits[0] = name;
                splits[1] = "";
            }
        }

        return splits;
    }

    /**
     * Each listed format maps to a string resource; any other value throws
     * UnsupportedOperationException.
     */
    public static String getExtensionFromFormat(Context context, OutputFormat format) {
        if (format == OutputFormat.AAC) {
            return context.getString(R.string.aac);
        } else if (format == OutputFormat.WAV) {
            return context.getString(R.string.wav);
        } else if(format == OutputFormat.MP3){
            return context.getString(R.string.mp3);
        } else if(format == OutputFormat.THREE_GPP){
            return context.getString(R.string.three_gpp);
        } else if(format == OutputFormat.AMR){
            return context.getString(R.string.amr);
        } else if(format == OutputFormat.FLAC){
            return context.getString(R.string.flac);
        } else if(format == OutputFormat.MP4){
            return context.getString(R.string.mp4);
        } else if(format == OutputFormat.OGG){
            return context.getString(R.string.ogg);
        } else {
            throw new UnsupportedOperationException("Unsupported format");
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static String getNameWithoutExtension(String target){
        String name = target;
        // Unlike splitFileName this cuts at the first dot, so "a.b.wav" becomes "a".
        int i = name.indexOf(".");
        if(i != -1){
            name = name.substring(0, i);
        }
        return name;
    }

    public static boolean isOutOfDiskSpace() {
        // The threshold is 5 * 1024 * 1024 = 5,242,880 bytes.
        return getExternalStorageAvailable() < 5 * 1024 * 1024;
    }

    public static String fileSizeToString(Context context, long bytes){
        return Formatter.formatFileSize(context, bytes);
    }

    public static String guestAudioMimetype(String url) {
        if (url == null) return "*/*";
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        if (TextUtils.isEmpty(type)) return "audio/*";
        return type;
    }

    public static void writeArrayInt(DataOutputStream dos, int[] array) throws IOException {
        // The layout is an int count followed by that many ints, big-endian as DataOutputStream
        // writes them. A null array writes nothing at all, not even the count.
        if(array != null){
            dos.writeInt(array.length);
            for(int value : array){
                dos.writeInt(value);
            }
        }
    }

    /**
     * Reads a length prefix, then at most array.length values into the caller's array. Surplus
     * values in the stream are left unread.
     */
    public static void readArrayInt(DataInputStream dis, int[] array) throws IOException {
        int length = dis.readInt();
        if (array == null) {
            array = new int[length];
        } else {
            // When the stream holds fewer values than the array, only that many are filled: a
            // prefix of 3 into an array of 8 sets indices 0 to 2 and leaves the rest unchanged.
            length = Math.min(length, array.length);
        }
        for (int i = 0; i < length; i++) {
            array[i] = dis.readInt();
        }
    }

    /**
     * Uses the same count-then-values layout as writeArrayInt, with floats in place of ints.
     */
    public static void writeArrayFloat(DataOutputStream dos, float[] array) throws IOException {
        if(array != null){
            dos.writeInt(array.length);
            for(float value : array){
                dos.writeFloat(value);
            }
        }
    }

    /**
     * Reads the layout writeArrayFloat produces, clamping to the caller's array length just as
     * readArrayInt does.
     */
    public static void readArrayFloat(DataInputStream dis, float[] array) throws IOException {
        int length = dis.readInt();
        if (array == null) {
            array = new float[length];
        } else {
            length = Math.min(length, array.length);
        }
        for (int i = 0; i < length; i++) {
            array[i] = dis.readFloat();
        }
    }
}
