/*
 * Lists the profiles from ProfileManager in a ListView through ProfileAdapter, and opens the
 * composer activity for a tapped or newly created profile by passing its id. The floating button
 * creates a profile with a free generated name, limited to three listed profiles for non-pro
 * users. The list is redrawn on ProfileChanged events while the fragment is resumed, and again on
 * each resume.
 */
package com.mivavan.soundrecorder.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mivavan.soundrecorder.core.model.Profile;
import com.mivavan.soundrecorder.core.model.ProfileManager;
import com.mivavan.soundrecorder.iap.IAP;
import com.mivavan.soundrecorder.util.AdUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.hootapps.soundrecorder.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends Fragment implements ProfileAdapter.OnConfigProfile, View.OnClickListener {
    private ListView mList;

    private ProfileAdapter mAdapter;
    private List<Profile> mProfiles;

    private void bindViews(View v) {
        mList = (ListView) v.findViewById(R.id.list);
    }

    /**
     * Checks only the list loaded in onCreateView.
     */
    public boolean profileNameExists(String name) {
        return getByName(name) != null;
    }

    /**
     * Tries the profile label followed by #1, #2 and so on, and returns the first free name; with
     * #1 and #2 taken, it returns #3, and a gap such as a missing #1 is filled first.
     */
    public String generateProfileName() {
        int i = 0;
        while (true) {
            i++;
            String name = String.format("%s#%s", getActivity().getString(R.string.profile), i);
            if (!profileNameExists(name))
                return name;
        }
    }

    /**
     * A null name gives null. Otherwise names are matched exactly and the first match is returned.
     */
    public Profile getByName(String name) {
        if (name != null) {
            for (Profile m : mProfiles) {
                if (m.name.equals(name)) return m;
            }
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        if (R.id.fab != view.getId())
            return;

        // Pro users can always add a profile; others can add one only while fewer than three are
        // listed, so two listed allows a third and three sends the user to purchase.
        boolean result = AdUtil.isProUser(getActivity()) || mAdapter.getCount() < 3;
        LogUtil.enter(result, AdUtil.isProUser(getActivity()));
        if (result) {
            Profile profile = new Profile();
            profile.name = generateProfileName();
            ProfileManager.get(getActivity()).add(profile, true);

            onConfig(profile);
        } else
            IAP.startIap(getActivity());
    }

    @Override
    public void onConfig(Profile profile) {
        Intent intent = new Intent(getActivity(), ProfileComposerActivity.class);
        intent.putExtra("EXTRA_PROFILE_ID", profile.id);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_list_fragment, container, false);
        bindViews(rootView);

        // The adapter and the name lookups above both use this same list.
        mProfiles = ProfileManager.get(getActivity()).profiles();
        mAdapter = new ProfileAdapter(getActivity(), mProfiles);
        mAdapter.setOnConfigProfileListener(this);
        mList.setAdapter(mAdapter);

        rootView.findViewById(R.id.fab).setOnClickListener(this);

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ProfileManager.ProfileChanged bus) {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Redrawn on each resume as well, since ProfileChanged events are not received while
        // paused.
        mAdapter.notifyDataSetChanged();
    }

}
