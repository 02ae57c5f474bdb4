/*
 * Lists recording profiles from ProfileManager and lets the user add one or open one for editing.
 * onCreateView takes the profile list from ProfileManager and gives it to ProfileAdapter. The
 * floating button creates a profile with the first free "<profile>#n" name, adds it to the manager
 * and opens ProfileComposerActivity with its id. EventBus registration from onResume to onPause
 * refreshes the adapter on ProfileChanged events.
 */
package com.mivavan.soundrecorder.settings;

import de.greenrobot.event.EventBus;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mivavan.soundrecorder.model.Profile;
import com.mivavan.soundrecorder.model.ProfileManager;
import com.mivavan.soundrecorder.settings.profile.ProfileAdapter;
import com.mivavan.soundrecorder.settings.profile.ProfileComposerActivity;
import com.hootapps.soundrecorder.R;

import java.util.Iterator;
import java.util.List;

public class ProfileFragment extends Fragment implements View.OnClickListener, ProfileAdapter.OnConfigProfile {

	private ListView mList;
	private ProfileAdapter mAdapter;
	/**
	 * The same list object is given to the adapter, and getByName searches it.
	 */
	private List mProfiles;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.profile_list_fragment, container, false);
		bindViews(layout);
		mProfiles = ProfileManager.get(getActivity()).profiles();
		mAdapter = new ProfileAdapter(getActivity(), mProfiles);
		mAdapter.setOnConfigProfileListener(this);
		mList.setAdapter(mAdapter);

        layout.findViewById(R.id.fab).setOnClickListener(this);

		return layout;
	}

	private void bindViews(View layout) {
		mList = (ListView) layout.findViewById(R.id.list);
	}

	@Override
	public void onClick(View v) {
        if (v.getId() ==  R.id.fab) {
            Profile profile = new Profile();
            profile.setName(generateProfileName());
            // The profile is added before onConfig starts the composer with its id.
            ProfileManager.get(getActivity()).add(profile, true);
            onConfig(profile);
        }
	}

	/**
	 * Tries "<profile>#1", "#2" and so on, and returns the first name not in mProfiles. With #1 and
	 * #2 taken, it returns "#3".
	 */
	public String generateProfileName() {
		int index = 0;
        String name;
		do {
			++index;
            // With R.string.profile as "Profile", the tries are "Profile#1", "Profile#2" and so
            // on; getActivity() requires the fragment to be attached.
            name = String.format("%s#%s", getActivity().getString(R.string.profile), index);
		} while (profileNameExists(name));
		return name;
	}

	public boolean profileNameExists(String name) {
		return getByName(name) != null;
	}

	public Profile getByName(String name) {
		// A null name finds nothing; otherwise names are compared exactly, case included.
		if (name != null) {
			for (Iterator iterator = mProfiles.iterator(); iterator.hasNext();) {
				Profile profile = (Profile) iterator.next();
				if (profile.getName().equals(name)) {
					return profile;
				}
			}

			return null;
		} else {
			return null;
		}
	}

    @Override
    public void onConfig(Profile profile) {
        Intent intent = new Intent(getActivity(), ProfileComposerActivity.class);
        // The composer receives only the profile id under "EXTRA_PROFILE_ID".
        intent.putExtra("EXTRA_PROFILE_ID", profile.getId());
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // EVENT BUS
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // EVENT BUS
        EventBus.getDefault().register(this);
        // Refreshes on resume because ProfileChanged events are not delivered while paused, e.g.
        // during editing in the composer.
        mAdapter.notifyDataSetChanged();
    }

    // REGION EVENTBUS
    public void onEventMainThread(ProfileManager.ProfileChanged event) {
        // Guards against an event arriving before onCreateView has created the adapter.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
