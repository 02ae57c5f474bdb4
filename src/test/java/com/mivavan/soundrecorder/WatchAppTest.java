/*
 * Tests the watch build of the app, started from its own launcher intent under the watch runner on
 * a round watch, by checking its pager and what it sends to the phone over the data layer. Each
 * test resets the shared singletons, boots the watch, and registers the phone listener, which
 * records the action of every item put under /mobile into toPhone, so the assertions compare the
 * exact sequence of commands the watch sent. The second test also answers as the phone does, by
 * putting items under /wear, and waits on the page's views until they show them. The listener is
 * removed in finally, so a failed assertion does not leave it registered.
 */
package com.mivavan.soundrecorder;

import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.host.WatchRunner;
import com.mivavan.soundrecorder.host.WearStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch app, started as the watch starts it: from its own manifest's launcher, on a round watch.
 */
@RunWith(WatchRunner.class)
@Config(qualifiers = WearStart.ROUND_WATCH)
public class WatchAppTest {
    /** The actions the watch puts under /mobile for the phone. */
    private final List<String> toPhone = new ArrayList<>();
    /**
     * Plays the phone's side: only items whose path is /mobile count, so anything put elsewhere,
     * such as the /wear items that phoneState puts, is ignored.
     */
    private final DataApi.DataListener phone = new DataApi.DataListener() {
        @Override
        public void onDataChanged(DataEventBuffer events) {
            for (DataEvent event : events) {
                if (event.getDataItem().getUri().getPath().equals("/mobile")) {
                    // Actions are appended in arrival order, and the tests compare the whole list
                    // as one string, so one extra, missing or reordered action fails them.
                    toPhone.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getString("com.hootapps.recordr.RECORD_ACTION"));
                }
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Drops the previous test's singletons, bus and pending services and gives this test its
        // own data-layer folder, before the watch boots.
        Singletons.reset();
    }

    @Test
    public void startsFromItsLauncherOnItsThreePagesAndAsksThePhoneForItsState() throws Exception {
        WearStart.boot(null);
        // Registered before the launch, so the state request that the launched screen sends is
        // caught as the first entry.
        Wearable.DataApi.addListener(null, phone);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The intent is the one the package manager resolves from the app's own manifest, as
            // the watch's launcher would start it.
            Activity watch = Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
            Device.run();

            assertTrue(app instanceof Wear);
            MainActivity main = (MainActivity) watch;
            // The watch's own recorder page, the middle one, must be the ModernRecordFragment
            // variant.
            assertEquals(ModernRecordFragment.class, main.audioFragment.getClass());
            // the phone's recorder, the watch's and the list: one page shown at a time, a swipe to the next
            Fragment[] pages = {main.recordFragment, main.audioFragment, main.listFragment};
            ViewGroup pager = watch.findViewById(R.id.pager);
            // For each index, the page's view must sit in the pager's child at that index and be
            // the only one shown; a left swipe then moves on. The loop also swipes once after the
            // last page, and nothing is checked after that swipe.
            for (int page = 0; page < pages.length; page++) {
                assertSame(pager.getChildAt(page), pages[page].getView().getParent());
                for (int other = 0; other < pages.length; other++) {
                    // other == page holds for exactly one index per pass, so one page shown and
                    // the other two hidden.
                    assertEquals(other == page, pages[other].getView().isShown());
                }
                WearStart.swipe("left");
                Device.run();
            }
            // Only the launch's state request reached the phone: swiping between pages sends
            // nothing.
            assertEquals("[ACTION_UPDATE_STATE]", toPhone.toString());
        } finally {
            Wearable.DataApi.removeListener(null, phone);
        }
    }

    /** The phone's state, put under /wear as PhoneRecordService puts it. */
    private static void phoneState(String action, String fileName, long time) {
        // Each call puts a fresh /wear item, so the page sees each phone state as a change even
        // when two follow each other.
        PutDataMapRequest request = PutDataMapRequest.create("/wear");
        request.getDataMap().putString("com.hootapps.recordr.TYPE", "com.hootapps.recordr.RECORD");
        request.getDataMap().putString("com.hootapps.recordr.RECORD_ACTION", action);
        request.getDataMap().putString("com.hootapps.recordr.RECORD_FILE_NAME", fileName);
        request.getDataMap().putLong("com.hootapps.recordr.RECORD_TIME", time);
        // The put is not awaited, so callers wait on the views rather than on the returned result.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        client.connect();
        Wearable.DataApi.putDataItem(client, request.asPutDataRequest());
    }

    @Test
    public void thePhoneControlPageShowsThePhonesStateAndSendsRecordPauseAndSave() throws Exception {
        WearStart.boot(null);
        Wearable.DataApi.addListener(null, phone);
        try {
            Application app = RuntimeEnvironment.getApplication();
            MainActivity main = (MainActivity) Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
            Device.run();
            // The phone control page is recordFragment, the first page, shown without a swipe;
            // every lookup below goes through its view.
            View page = main.recordFragment.getView();
            // The tap sends ACTION_RECORD_APPLY before any phone state has arrived; phoneState
            // then answers as if the phone started recording.
            page.findViewById(R.id.record_btn).performClick();
            phoneState("ACTION_RECORD_APPLY", "Recording3", 65);
            // A time of 65 shows as 1:05, so this wait proves the /wear item reached the page and
            // was shown as minutes and seconds.
            await(() -> "1:05".equals(((TextView) page.findViewById(R.id.time)).getText().toString()));
            assertEquals("Recording3", ((TextView) page.findViewById(R.id.file_name)).getText().toString());
            // With the phone's state now recording, the same button sends pause, and done then
            // sends save, in that order.
            page.findViewById(R.id.record_btn).performClick();
            page.findViewById(R.id.done_btn).performClick();
            // A stopped service with an empty name and zero time hides the done button and the
            // time view.
            phoneState("ACTION_RECORD_STOP_SERVICE", "", 0);
            await(() -> !page.findViewById(R.id.done_btn).isShown());
            assertFalse(page.findViewById(R.id.time).isShown());
            // Lets pending deliveries finish before the sent actions are compared.
            Device.run();
            assertEquals("[ACTION_UPDATE_STATE, ACTION_RECORD_APPLY, ACTION_RECORD_PAUSE, ACTION_RECORD_SAVE]", toPhone.toString());
        } finally {
            Wearable.DataApi.removeListener(null, phone);
        }
    }
}
