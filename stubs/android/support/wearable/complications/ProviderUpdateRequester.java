package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Android Wear support library's ProviderUpdateRequester
 * (com.google.android.support:wearable, which no registry serves): asks for new data of the
 * provider's complications of these ids, as the watch's complication system does: it starts the
 * provider with the update request, which then updates each of them.
 */
public class ProviderUpdateRequester {
    private final Context context;
    private final ComponentName provider;

    public ProviderUpdateRequester(Context context, ComponentName provider) {
        this.context = context;
        this.provider = provider;
    }

    public void requestUpdate(int... complicationIds) {
        context.startService(new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST)
                .setComponent(provider).putExtra(ComplicationProviderService.EXTRA_IDS, complicationIds));
    }
}
