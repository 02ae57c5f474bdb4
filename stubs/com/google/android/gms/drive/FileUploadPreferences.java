package com.google.android.gms.drive;

/**
 * Stand-in for the Google Drive Android API's FileUploadPreferences (play-services-drive).
 * Battery: 256 unrestricted, 257 charging only. Network: 1 any, 2 Wi-Fi only.
 */
public class FileUploadPreferences {
    private int batteryUsage = 256;
    private boolean roamingAllowed;
    private int networkType = 1;

    FileUploadPreferences() {
    }

    FileUploadPreferences(FileUploadPreferences other) {
        batteryUsage = other.batteryUsage;
        roamingAllowed = other.roamingAllowed;
        networkType = other.networkType;
    }

    public int getBatteryUsagePreference() {
        return batteryUsage;
    }

    public void setBatteryUsagePreference(int batteryUsage) {
        this.batteryUsage = batteryUsage;
    }

    public boolean isRoamingAllowed() {
        return roamingAllowed;
    }

    public void setRoamingAllowed(boolean roamingAllowed) {
        this.roamingAllowed = roamingAllowed;
    }

    public int getNetworkTypePreference() {
        return networkType;
    }

    public void setNetworkTypePreference(int networkType) {
        this.networkType = networkType;
    }
}
