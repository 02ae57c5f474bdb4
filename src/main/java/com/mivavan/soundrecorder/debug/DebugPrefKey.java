/*
 * Marker interface implemented by DebugActivity; it declares no members.
 */
package com.mivavan.soundrecorder.debug;

public interface DebugPrefKey {
}
