/*
 * At application start, sets the locale, obtains a helper from FabricHelper, fills the encoder
 * registry that maps each output format to an encoder class, and starts foreground tracking. It
 * then installs phone-specific event bus and database implementations into their shared holders
 * and registers a connectivity broadcast receiver for the life of the process. registerEncoders
 * and registerEncoderSafely are public and static, so the registry can also be filled without an
 * App instance.
 */
package com.mivavan.soundrecorder;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mivavan.soundrecorder.cloud.NetworkStateChangeReceiver;
import com.mivavan.soundrecorder.core.database.DbHelper;
import com.mivavan.soundrecorder.core.database.PhoneDbHelper;
import com.mivavan.soundrecorder.core.encoder.AACEncoder;
import com.mivavan.soundrecorder.core.encoder.AMRNBEncoder;
import com.mivavan.soundrecorder.core.encoder.AMRWBEncoder;
import com.mivavan.soundrecorder.core.encoder.EncoderFactory;
import com.mivavan.soundrecorder.core.encoder.Mp4Encoder;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.core.encoder.WaveEncoder;
import com.mivavan.soundrecorder.encoder.Mp3Encoder;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FabricHelper;
import com.mivavan.soundrecorder.util.LocaleUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.PhoneEventBusUtil;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        FabricHelper.get(this.getApplicationContext());
        LocaleUtil.setLocale(this);

        registerEncoders();

        Foreground.init(this);

        EventBusUtil.init(new PhoneEventBusUtil());
        // These shared holders receive their phone implementations here, in Application.onCreate,
        // which runs before any activity of the app is created.
        DbHelper.init(new PhoneDbHelper(this.getApplicationContext()));
        // Android 7 and later hand the connectivity broadcast only to receivers registered at run time
        registerReceiver(new NetworkStateChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void registerEncoders() {
        EncoderFactory.registerEncoder(OutputFormat.WAV, WaveEncoder.class);
        EncoderFactory.registerEncoder(OutputFormat.AAC, AACEncoder.class);
        EncoderFactory.registerEncoder(OutputFormat.AMR, AMRNBEncoder.class);
        EncoderFactory.registerEncoder(OutputFormat.THREE_GPP, AMRWBEncoder.class);
        EncoderFactory.registerEncoder(OutputFormat.MP3, Mp3Encoder.class);
        EncoderFactory.registerEncoder(OutputFormat.MP4, Mp4Encoder.class);

        // The formats below are registered by class name through reflection, so a build lacking
        // one of these classes still starts; MP3 gets a second registration this way after the
        // direct one above.
        registerEncoderSafely(OutputFormat.FLAC, "com.mivavan.soundrecorder.core.encoder.FlacEncoder");
        registerEncoderSafely(OutputFormat.OGG, "com.mivavan.soundrecorder.oggencoder.OGGEncoder");
        registerEncoderSafely(OutputFormat.MP3, "com.mivavan.soundrecorder.encoder.Mp3Encoder");
    }

    // Encoders loaded by name may be missing from the build; failures are ignored
    public static void registerEncoderSafely(final OutputFormat format, String classname) {
        try {
            Class encoderClass = Class.forName(classname);
            EncoderFactory.registerEncoder(format, encoderClass);
        } catch (ClassNotFoundException e) {
            // Only a missing class is logged; any other Throwable, including Errors raised while
            // loading or initializing the class, is swallowed so startup continues.
            LogUtil.e("Can not register class %s", classname);
        } catch (Throwable ignored) {
        }
    }

}
