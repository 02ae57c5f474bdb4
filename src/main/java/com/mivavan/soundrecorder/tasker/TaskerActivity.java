/*
 * Lets the user choose which recording action a plugin setting should fire, and hands it to the
 * SDK base class as a Bundle and a blurb. selectedAction is the only state: onCreate restores it
 * from the previous bundle or defaults it to ACTION_RECORD_APPLY. onPostCreateWithPreviousResult
 * then checks the matching radio button, and onCheckedChanged updates the state as the user picks.
 * getResultBundle stores whatever is selected when the SDK asks for the result.
 */
package com.mivavan.soundrecorder.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.twofortyfouram.locale.sdk.client.ui.activity.AbstractAppCompatPluginActivity;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.util.LogUtil;
import com.hootapps.soundrecorder.R;

public final class TaskerActivity extends AbstractAppCompatPluginActivity implements Constant, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
  private String selectedAction;

  private RadioButton optPauseView;
  private RadioButton optRecordView;
  private RadioButton optSaveView;
  private RadioButton optToggleView;

  /**
   * Maps an action to its label. Null or unknown values get the record label, matching how
   * FireReceiver treats them as ACTION_RECORD_APPLY.
   */
  private String getActionName(String action) {
    String actionName = null;
    if ("ACTION_RECORD_APPLY".equals(action)) {
      actionName = getString(R.string.record);
    } else if ("ACTION_RECORD_PAUSE".equals(action)) {
      actionName = getString(R.string.pause);
    } else if ("ACTION_RECORD_SAVE".equals(action)) {
      actionName = getString(R.string.stop);
    } else if ("ACTION_RECORD_TOGGLE".equals(action)) {
      actionName = getString(R.string.toggle);
    } else {
      actionName = getString(R.string.record);
    }

    return actionName;
  }

  @Override
  public String getResultBlurb(Bundle bundle) {
    return getActionName(PluginBundleValues.getAction(bundle));
  }

  @Override
  public Bundle getResultBundle() {
    LogUtil.debug(this.selectedAction);
    // onCreate guarantees a non-null action, which generateBundle asserts.
    return PluginBundleValues.generateBundle(getApplicationContext(), this.selectedAction);
  }

  @Override
  public boolean isBundleValid(Bundle bundle) {
    return PluginBundleValues.isBundleValid(bundle);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    int id = buttonView.getId();
    // Only the newly checked button counts; the uncheck event of the previous button is ignored,
    // so it cannot overwrite the choice.
    if (isChecked) {
      if (id == R.id.opt_record) {
        selectedAction = "ACTION_RECORD_APPLY";
      } else if (id == R.id.opt_pause) {
        selectedAction = "ACTION_RECORD_PAUSE";
      } else if (id == R.id.opt_stop) {
        selectedAction = "ACTION_RECORD_SAVE";
      } else if (id == R.id.opt_toggle) {
        selectedAction = "ACTION_RECORD_TOGGLE";
      }
    }
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tasker_activity);

    Intent intent = getIntent();
    if (intent != null) {
      // getPreviousBundle is null for a fresh setting, which leaves selectedAction to the default
      // below.
      String action = getPreviousBundle() != null ? PluginBundleValues.getAction(getPreviousBundle()) : null;
      if (action != null) {
        this.selectedAction = action;
      }
    }

    if (TextUtils.isEmpty(this.selectedAction)) {
      this.selectedAction = "ACTION_RECORD_APPLY";
    }

    this.optRecordView = (RadioButton) findViewById(R.id.opt_record);
    this.optPauseView = (RadioButton) findViewById(R.id.opt_pause);
    this.optSaveView = (RadioButton) findViewById(R.id.opt_stop);
    this.optToggleView = (RadioButton) findViewById(R.id.opt_toggle);

    // Checking a button in onPostCreateWithPreviousResult also goes through onCheckedChanged and
    // rewrites selectedAction with the same value.
    this.optRecordView.setOnCheckedChangeListener(this);
    this.optPauseView.setOnCheckedChangeListener(this);
    this.optSaveView.setOnCheckedChangeListener(this);
    this.optToggleView.setOnCheckedChangeListener(this);
  }

  @Override
  public void onPostCreateWithPreviousResult(Bundle previousBundle, String previousBlurb) {
    RadioButton selected = null;
    if (!TextUtils.isEmpty(PluginBundleValues.getAction(previousBundle)) && !"ACTION_RECORD_APPLY".equals(this.selectedAction)) {
      if ("ACTION_RECORD_PAUSE".equals(this.selectedAction)) {
        selected = this.optPauseView;
      } else if ("ACTION_RECORD_SAVE".equals(this.selectedAction)) {
        selected = this.optSaveView;
      } else if ("ACTION_RECORD_TOGGLE".equals(this.selectedAction)) {
        selected = this.optToggleView;
      }
    } else {
      selected = this.optRecordView;
    }

    if (selected != null) {
      selected.setChecked(true);
    }
  }
}
