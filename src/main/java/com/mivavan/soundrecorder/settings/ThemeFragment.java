/*
 * Lets the user pick an app theme from a grid of thumbnails. onViewCreated reads the current
 * theme, sizes the grid so each column is at least a minimum width, and attaches a ThemeAdapter.
 * The adapter's items come from two parallel resource arrays: a theme value and its thumbnail
 * share the same index. Each bound item carries its theme value as a tag and sends clicks to the
 * fragment. If the tapped value differs from the current theme, the fragment stores it in
 * preferences and relaunches the activity; tapping the current theme does nothing.
 */
package com.mivavan.soundrecorder.settings;

import android.app.Fragment;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.mivavan.soundrecorder.util.AppUtil;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;

public class ThemeFragment extends Fragment implements View.OnClickListener {

	private ThemeAdapter mAdapter;

    /**
     * The theme value that was active when the view was created. The adapter compares against it
     * to show the check mark, and onClick compares against it to skip a relaunch when the same
     * theme is tapped.
     */
    int currentTheme;

	@Override
	public void onClick(View v) {
		// The tag is the Integer set in onBindViewHolder; the comparison below unboxes it to
		// compare with the int field.
		Integer result = (Integer) v.getTag();
        if (currentTheme != result) {
            PrefUtils.setInt(getActivity(), R.string.pref_theme, result);
            AppUtil.relaunch(getActivity());
        }
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_theme_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Read before the adapter is created, because binding compares each item's value against
        // it.
        currentTheme = ThemeUtil.getTheme(getActivity());
        final int minItemWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.theme_min_item_width);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // as many columns as fit the screen width at the minimum item width
        int columns = outMetrics.widthPixels / minItemWidth;
        // For example, a screen 1080 pixels wide with a 300-pixel minimum item width gives 1080 /
        // 300 = 3 columns, and each item is 360 pixels wide.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new ThemeAdapter(this);
        recyclerView.setAdapter(mAdapter);
    }

    public static class ThemeAdapter extends RecyclerView.Adapter<ViewHolder> {

	    /**
	     * Parallel to thumbs: index i holds the theme value whose preview is entry i in thumbs.
	     * getItemCount uses only the length of this array.
	     */
	    private final int[] values;
	    private final TypedArray thumbs;

        final ThemeFragment fragment;

	    public ThemeAdapter(ThemeFragment fragment) {
            super();
		    this.fragment = fragment;
		    Resources resources = fragment.getResources();
		    values = resources.getIntArray(R.array.theme_values);
		    thumbs = resources.obtainTypedArray(R.array.theme_thumbs);
	    }

	    @Override
	    public int getItemCount() {
		    return values.length;
	    }

	    @Override
	    public void onBindViewHolder(ViewHolder viewHolder, int position) {
		    // Only the item whose value equals the fragment's current theme shows its check box;
		    // every other item hides it.
		    viewHolder.selectedView.setVisibility((fragment.currentTheme == values[position]) ? View.VISIBLE
				    : View.GONE);
		    // Falls back to the launcher icon when the thumbs array has no resource at this
		    // position.
		    viewHolder.thumbView.setImageResource(thumbs.getResourceId(position, R.mipmap.ic_launcher));
		    // ThemeFragment.onClick reads this tag back to learn which theme was tapped.
		    viewHolder.itemView.setTag(values[position]);
	    }

	    @Override
	    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewtype) {
		    View categoryGroupView = LayoutInflater.from(viewGroup.getContext())
				    .inflate(R.layout.settings_theme_item, viewGroup, false);

		    return new ViewHolder(fragment, categoryGroupView);
	    }

    }

    static class ViewHolder extends RecyclerView.ViewHolder {

	    final ImageView thumbView;
	    final CheckBox selectedView;

        final ThemeFragment fragment;

	    public ViewHolder(final ThemeFragment fragment, View itemView) {
		    super(itemView);
            this.fragment = fragment;
		    thumbView = (ImageView) itemView.findViewById(R.id.thumb);
		    selectedView = (CheckBox) itemView.findViewById(R.id.selected);
		    // Set once per holder. The tapped view's tag, which is rebound on every bind,
		    // identifies the theme, so a recycled item still reports its current value.
		    itemView.setOnClickListener(fragment);
	    }

    }

}
