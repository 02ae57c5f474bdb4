package com.mivavan.soundrecorder;

import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hootapps.soundrecorder.R;

/**
 * The watch's recording page before API 24: a WatchViewStub inflates its round or rectangular
 * layout once the page is on the screen, as the older watches' layouts were picked.
 */
public class LegacyRecordFragment extends WatchFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WatchViewStub stub = (WatchViewStub) inflater.inflate(R.layout.watch_record_stub, container, false);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                bind(stub);
            }
        });
        return stub;
    }
}
