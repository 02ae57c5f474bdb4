/*
 * Lists recording profiles, one row each, with a radio mark for the selected profile, its name, a
 * summary and a settings button. Tapping the row area or the radio button marks that profile as
 * selected through ProfileManager. If the recorder is not idle at that moment, a dialog about the
 * profile change is shown. Tapping the settings button passes the row's profile to the listener
 * set with setOnConfigProfileListener. Rows are recycled through a Holder stored as the view tag,
 * and each getView call rebinds the data, listeners and tags, so a reused row acts on its current
 * profile.
 */
package com.mivavan.soundrecorder.settings.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivavan.soundrecorder.dialogs.GuideLineDialog;
import com.mivavan.soundrecorder.model.Profile;
import com.mivavan.soundrecorder.model.ProfileManager;
import com.mivavan.soundrecorder.recorder.Recorder;
import com.hootapps.soundrecorder.R;

import java.util.List;

public class ProfileAdapter extends ArrayAdapter {

    /**
     * Optional. While it is null, the settings button does nothing.
     */
    OnConfigProfile onConfigProfile;
    /**
     * One listener is shared by every row. It finds the profile through the clicked view's tag,
     * which getView sets on both the row area and the radio button.
     */
    View.OnClickListener selectOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Profile currentSelect = (Profile) view.getTag();
            ProfileManager.get(getContext()).setSelected(currentSelect.getId());
            if (!Recorder.getInstance(view.getContext()).isIdle())
                new GuideLineDialog().show(view.getContext(), R.string.profile_changed,
                    R.string.restart_for_apply_setting, R.string.pref_show_profile_changed_dialog_settings);
        }
    };

    public ProfileAdapter(Context context, List objects) {
        // The resource id -1 is not used, because getView is overridden and inflates its own row
        // layout instead of ArrayAdapter's default view.
        super(context, -1, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means there is no row to recycle. The layout is inflated, and its
        // child views are looked up once and cached in a Holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.profile_item, parent, false);
            holder = new Holder(this);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.summary = (TextView) convertView.findViewById(R.id.summary);
            holder.setting = (ImageButton) convertView.findViewById(R.id.setting);
            holder.rad = (RadioButton) convertView.findViewById(R.id.rad);
            holder.select = convertView.findViewById(R.id.select);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final Profile item = (Profile) getItem(position);
        // The checked state is read from the model on every bind, so a recycled row never keeps
        // the previous profile's mark.
        holder.rad.setChecked(item.isSelected());
        holder.name.setText(item.getName());
        holder.summary.setText(item.getSummary(getContext(), false));
        // A new listener is created on each bind and captures this position's profile. It replaces
        // the listener left from the row's earlier use.
        holder.setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfigProfile != null) {
                    onConfigProfile.onConfig(item);
                }
            }
        });

        holder.select.setOnClickListener(selectOnClickListener);
        // Tags are set on every bind because the shared selection listener relies on them to find
        // the profile.
        holder.select.setTag(item);

        holder.rad.setOnClickListener(selectOnClickListener);
        holder.rad.setTag(item);

        return convertView;
    }

    /**
     * Passing null turns off the settings button's action.
     */
    public void setOnConfigProfileListener(OnConfigProfile onConfigProfile) {
        this.onConfigProfile = onConfigProfile;
    }

    static class Holder {

        final ProfileAdapter adapter;

        Holder(ProfileAdapter adapter){
            this.adapter = adapter;
        }
	    TextView name;
	    public TextView summary;
	    ImageButton setting;
	    RadioButton rad;
	    View select;

    }

    public interface OnConfigProfile {
        public void onConfig(Profile profile);
    }
}
