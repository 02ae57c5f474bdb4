package com.mivavan.soundrecorder.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Properties;

/**
 * Robolectric's runner for the watch app: instead of the phone's manifest and resource package it
 * hands Robolectric the watch's manifest (src/main/wear) and the package that aapt builds from the
 * same resources with it (target/aapt/wear.ap_, pom.xml).
 */
public class WatchRunner extends RobolectricTestRunner {
    public WatchRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties phone = super.getBuildSystemApiProperties();
        Properties watch = new Properties();
        watch.putAll(phone);
        watch.setProperty("android_merged_manifest",
                new File(new File(phone.getProperty("android_merged_manifest")).getParentFile(), "wear/AndroidManifest.xml").getPath());
        watch.setProperty("android_resource_apk",
                new File(new File(phone.getProperty("android_resource_apk")).getParentFile(), "wear.ap_").getPath());
        return watch;
    }
}
