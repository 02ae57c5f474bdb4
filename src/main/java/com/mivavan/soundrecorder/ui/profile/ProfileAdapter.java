/*
 * Binds a list of profiles to rows that show a radio button, a name and a summary, reusing
 * inflated rows through a view holder kept in each row's tag. Tapping the row's select area or its
 * radio button makes that profile the selected one through the profile manager, and shows a
 * guideline dialog when the recorder is not idle. Tapping the settings button passes the profile
 * to a listener the caller sets.
 */
package com.mivavan.soundrecorder.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivavan.soundrecorder.core.model.Profile;
import com.mivavan.soundrecorder.core.model.ProfileManager;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.dialogs.GuideLineDialog;
import com.hootapps.soundrecorder.R;

import java.util.List;

public class ProfileAdapter extends ArrayAdapter<Profile> {

    public ProfileAdapter(Context context, List<Profile> objects) {
        // The resource id is -1 because getView inflates its own layout, so the base adapter never
        // inflates one.
        super(context, -1, objects);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder = null;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.profile_item, parent, false);
            holder = new Holder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.summary = (TextView) view.findViewById(R.id.summary);
            holder.setting = (ImageButton) view.findViewById(R.id.setting);
            holder.rad = (RadioButton) view.findViewById(R.id.rad);
            holder.select = view.findViewById(R.id.select);

            view.setTag(holder);
        } else {
            // Recycled rows already carry their holder as a tag, so the view lookups are skipped.
            holder = (Holder) view.getTag();
        }

        final Profile profile = getItem(position);
        holder.rad.setChecked(profile.isSelected);
        holder.name.setText(profile.name);
        holder.summary.setText(profile.getSummary(getContext(), false));


        // A new listener is attached on each bind so it captures this position's profile, not the
        // profile the recycled row showed before.
        holder.setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfigProfile != null) {
                    onConfigProfile.onConfig(profile);
                }
            }
        });

        holder.select.setOnClickListener(selectOnClickListener);
        // The shared select listener reads the profile from the view's tag, so the tag must be
        // refreshed on every bind.
        holder.select.setTag(profile);
        holder.rad.setOnClickListener(selectOnClickListener);
        holder.rad.setTag(profile);

        return view;
    }

    private OnConfigProfile onConfigProfile;
    View.OnClickListener selectOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Profile profile = (Profile) v.getTag();
            ProfileManager pm = ProfileManager.get(getContext());
            pm.setSelected(profile.id);

            // The selection is saved before the idle check, so it takes effect even when the
            // dialog is shown.
            boolean isIdle = PhoneRecorder.getInstance(v.getContext()).isIdle();
            if (!isIdle) {
                new GuideLineDialog().show(v.getContext(),
                        R.string.profile_changed, R.string.restart_for_apply_setting,
                        R.string.pref_show_profile_changed_dialog_settings);
            }
        }
    };

    public interface OnConfigProfile {
        void onConfig(Profile profile);
    }

    public void setOnConfigProfileListener(OnConfigProfile onConfigProfile) {
        this.onConfigProfile = onConfigProfile;
    }

    class Holder {
        TextView name;
        ImageButton setting;
        RadioButton rad;

        public TextView summary;

        View select;
    }
}
