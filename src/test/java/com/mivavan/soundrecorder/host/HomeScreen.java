package com.mivavan.soundrecorder.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.PixelFormat;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

/**
 * The home screen: places an app widget as a launcher does and shows it in a window of its own (not
 * a screen of the app), so a tap on its buttons sends their PendingIntents.
 */
public class HomeScreen {

    /**
     * Places a widget of the provider (its class name in widget/, RecordWidget_33 say): its
     * provider XML gives the widget's size and first layout, the system enables the provider and
     * has it update the widget. Returns the window that shows it.
     */
    @SuppressWarnings("unchecked")
    public static View place(String provider) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, "com.mivavan.soundrecorder.widget." + provider);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        XmlResourceParser xml = receiver.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlResourceParser.START_TAG) {
            // to the appwidget-provider element
        }
        TypedArray info = app.getResources().obtainAttributes(Xml.asAttributeSet(xml),
                new int[]{android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout});
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        Device.run();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget((Class<? extends AppWidgetProvider>) Class.forName(receiver.name), info.getResourceId(2, 0));
        FrameLayout window = new FrameLayout(app);
        window.addView(shadowOf(manager).getViewFor(id));
        app.getSystemService(WindowManager.class).addView(window, new WindowManager.LayoutParams(info.getDimensionPixelSize(0, 0),
                info.getDimensionPixelSize(1, 0), WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.OPAQUE));
        info.recycle();
        Device.run();
        return window;
    }
}
