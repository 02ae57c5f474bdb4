package com.google.android.gms.wearable;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for Google Play services' Asset (play-services-wearable): a blob sent with a data item.
 * Its contents are read from the file descriptor when the item is put (and the descriptor closed);
 * the data layer's folder keeps them with the item.
 */
public class Asset {
    private ParcelFileDescriptor fd;
    byte[] data;

    private Asset(ParcelFileDescriptor fd) {
        this.fd = fd;
    }

    Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromFd(ParcelFileDescriptor fd) {
        return new Asset(fd);
    }

    synchronized void load() throws IOException {
        if (data == null) {
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
                data = in.readAllBytes();
            }
            fd = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Asset && Arrays.equals(data, ((Asset) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
