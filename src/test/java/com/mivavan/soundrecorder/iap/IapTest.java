/*
 * Tests the upgrade screen that a user who is not pro reaches by picking the seventh theme. Each
 * test boots a fresh device with recording and storage permissions, then opens the theme screen
 * from the drawer. The tests cover three cases: the store's price on the upgrade screen, a
 * purchase that starts but never returns, and a purchase of an item the test marks as owned.
 */
package com.mivavan.soundrecorder.iap;

import static com.mivavan.soundrecorder.host.Device.await;
import static com.mivavan.soundrecorder.ui.settings.SettingsTest.fromDrawer;
import static com.mivavan.soundrecorder.ui.theme.ThemeTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.ThemeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resetting before the boot means each test gets fresh singletons rather than ones an
        // earlier test in the same JVM built.
        Singletons.reset();
        Device.boot(null);
        // Both permissions are granted up front, so the drawer is reachable without the permission
        // panel that MainScreenTest shows for a user lacking them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // The price is a system property, so it would otherwise leak into later tests run in the
        // same JVM.
        System.clearProperty("stubs.billing.price");
    }

    /** The theme screen, whose seventh theme opens the upgrade screen for a user who is not pro. */
    private Activity themes() {
        Activity themes = fromDrawer(R.id.action_theme);
        // Index 6 is zero-based, which makes it the seventh theme.
        pick(themes, 6);
        assertTrue(Device.top() instanceof IapActivity);
        return themes;
    }

    @Test
    public void theUpgradeScreenShowsTheStoresPrice() throws Exception {
        System.setProperty("stubs.billing.price", "2.49 EUR");
        themes();
        TextView price = Device.top().findViewById(R.id.text_price);
        // The price fills in after the screen opens, so wait until the text is non-empty before
        // reading it.
        await(() -> price.length() > 0);
        assertEquals("€2.49 EUR", price.getText().toString());
    }

    @Test
    public void aCancelledBuyLeavesTheUserNotProAndTheGatesClosed() {
        Activity themes = themes();
        Activity upgrade = Device.top();
        upgrade.findViewById(R.id.upgrade_btn).performClick();
        Device.run();
        // The click started an intent sender with request code 1001, but no result comes back, so
        // the upgrade screen stays on top and the user is not pro.
        assertEquals(1001, shadowOf(upgrade).getLastIntentSenderRequest().requestCode);
        assertEquals("com.android.vending.billing.PURCHASE", Device.opened.get(Device.opened.size() - 1).getAction());
        assertEquals(upgrade, Device.top());
        assertFalse(Settings.isPremium(app));

        upgrade.onBackPressed();
        Device.run();
        pick(themes, 6);
        assertTrue(Device.top() instanceof IapActivity);
        // The gate stays closed: the seventh theme again leads to the upgrade screen, and the
        // theme value is still -1.
        assertEquals(-1, ThemeUtil.getTheme(app));
    }

    @Test
    public void buyingAnItemTheTestOwnsMakesTheUserProAndOpensAGate() {
        Activity themes = themes();
        InAppBillingService.setOwnedForTest("buypro");
        Device.top().findViewById(R.id.upgrade_btn).performClick();
        Device.run();
        assertTrue(Settings.isPremium(app));

        Device.top().onBackPressed();
        Device.run();
        pick(themes, 6);
        // With pro, the same pick applies the theme (value 130, not -1) and returns to the main
        // screen instead of the upgrade screen.
        assertEquals(130, ThemeUtil.getTheme(app));
        assertTrue(Device.top() instanceof MainActivity);
    }
}
