package com.mivavan.soundrecorder;

/**
 * Marker that the app's components implement. The action and extra strings they share are written
 * as literals at each use; Billing and Wear mark the purchase and watch-link parts.
 */
public interface Constant {
    interface Billing {
    }

    interface Wear {
    }
}
