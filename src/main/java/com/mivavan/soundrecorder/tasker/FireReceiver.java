/*
 * Runs when the plugin host fires a saved setting and forwards its action to PhoneRecordService.
 * ACTION_RECORD_SAVE and ACTION_RECORD_PAUSE are passed on as they are, and ACTION_RECORD_TOGGLE
 * goes through PhoneRecordService.start. Any other value, including a null action, is sent as
 * ACTION_RECORD_APPLY.
 */
package com.mivavan.soundrecorder.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.core.recorder.PhoneRecordService;
import com.mivavan.soundrecorder.util.LogUtil;

import com.twofortyfouram.locale.sdk.client.receiver.AbstractPluginSettingReceiver;

public final class FireReceiver extends AbstractPluginSettingReceiver implements Constant{
    @Override
    protected void firePluginSetting(Context context, Bundle bundle) {
        String action = PluginBundleValues.getAction(bundle);
        Intent intent;
        LogUtil.e("firePluginSetting %s", action);
        if (!"ACTION_RECORD_SAVE".equals(action)) {
            if (!"ACTION_RECORD_PAUSE".equals(action)) {
                if ("ACTION_RECORD_TOGGLE".equals(action)) {
                    PhoneRecordService.start(context, "ACTION_RECORD_TOGGLE");
                    return;
                } else {
                    intent = PhoneRecordService.getIntent(context, "ACTION_RECORD_APPLY");
                }
            } else {
                intent = PhoneRecordService.getIntent(context, "ACTION_RECORD_PAUSE");
            }
        } else {
            intent = PhoneRecordService.getIntent(context, "ACTION_RECORD_SAVE");
        }

        // ContextCompat picks startForegroundService or startService according to the platform
        // level.
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    protected boolean isBundleValid(Bundle bundle) {
        return PluginBundleValues.isBundleValid(bundle);
    }

    @Override
    protected boolean isAsync() {
        return false;
    }
}
