package com.mivavan.soundrecorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hootapps.soundrecorder.R;

/**
 * The watch's recording page on API 24 and newer: its layout is inflated at once.
 */
public class ModernRecordFragment extends WatchFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.watch_record_page, container, false);
        bind(page);
        return page;
    }
}
