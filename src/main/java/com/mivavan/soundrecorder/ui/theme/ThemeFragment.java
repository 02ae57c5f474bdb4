/*
 * Shows the available themes as a grid and applies the one the user taps. onCreate loads the theme
 * ids and their thumbnails from resources, and onViewCreated reads the current theme, sizes the
 * grid to the screen width and attaches the adapter. Each view holder sends item taps back to the
 * fragment's onClick. The adapter tags every item with its theme id, and onClick reads that tag to
 * either save the theme and relaunch or start the in-app purchase flow.
 */
package com.mivavan.soundrecorder.ui.theme;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivavan.soundrecorder.iap.IAP;
import com.mivavan.soundrecorder.util.AdUtil;
import com.mivavan.soundrecorder.util.AppUtil;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;

public class ThemeFragment extends Fragment implements View.OnClickListener {
	/**
	 * Thumbnails indexed in step with values; a missing entry falls back to the launcher icon when
	 * bound.
	 */
	private TypedArray thumbs;
	/**
	 * Theme ids from resources; onClick reads indices 0 to 5, so the array needs at least six
	 * entries.
	 */
	private int[] values;
	/**
	 * Theme in effect when the view was built, compared by onClick and by the binder to mark the
	 * checked item.
	 */
	private int currentTheme;

	@Override
	public void onClick(View v) {
		// The tag is the theme id set in onBindViewHolder; tapping the theme already in use does
		// nothing.
		Integer theme = (Integer) v.getTag();
		if (currentTheme != theme) {
			// Pro users may pick any theme; others only those whose id matches one of the first
			// six values.
			boolean allow_to_change_theme = AdUtil.isProUser(getActivity());
			// the first six themes are free
			for (int i = 0; i < 6; i++) {
				if (theme.intValue() == values[i])
					allow_to_change_theme = true;
			}
			if (allow_to_change_theme) {
				// store the new theme and relaunch to apply it
				PrefUtils.setInt(getActivity(), R.string.pref_theme, theme.intValue());
				AppUtil.relaunch(getActivity());
			} else {
				// A non-pro user tapping a paid theme gets the purchase flow and no preference is
				// written.
				IAP.startIap(getActivity());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		values = res.getIntArray(R.array.theme_values);
		thumbs = res.obtainTypedArray(R.array.theme_thumbs);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_theme_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		RecyclerView recycler = (RecyclerView) view.findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		currentTheme = ThemeUtil.getTheme(getActivity());

		int minItemWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.theme_min_item_width);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Integer division, for example a 1080 pixel wide screen with a 300 pixel minimum item
		// width gives 3 columns; a screen narrower than the minimum gives 0, below the 1 that
		// GridLayoutManager needs.
		int noColumns = outMetrics.widthPixels / minItemWidth;
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), noColumns);
		recycler.setLayoutManager(layoutManager);

		mAdapter = new ThemeAdapter();
		recycler.setAdapter(mAdapter);
	}

	private ThemeAdapter mAdapter;

	public class ThemeAdapter extends RecyclerView.Adapter<ViewHolder> {
		/**
		 * True for non-pro users, fixed when the adapter is built, so buying pro takes effect only
		 * on a new adapter.
		 */
		boolean mIAPLess = false;

		public ThemeAdapter() {
			mIAPLess = !AdUtil.isProUser(getActivity());
		}

		@Override
		public int getItemCount() {
			return values.length;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Positions 6 and up are the paid themes, and only non-pro users see their indicator
			// in the selected state.
			holder.indicatorView.setSelected(position >= 6 && mIAPLess);
			holder.selectedView.setVisibility(currentTheme == values[position] ? View.VISIBLE
					: View.GONE);
			holder.thumbView.setImageResource(thumbs.getResourceId(position,
					R.mipmap.ic_launcher));
			// The boxed theme id travels back to onClick through this tag.
			holder.itemView.setTag((Integer) (values[position]));
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(
					R.layout.settings_theme_item, parent, false));
		}

	}

	class ViewHolder extends RecyclerView.ViewHolder {
		private final ImageView indicatorView;
		private final ImageView thumbView;
		private final CheckBox selectedView;

		public ViewHolder(View itemView) {
			super(itemView);
			thumbView = (ImageView) itemView.findViewById(R.id.thumb);
			indicatorView = (ImageView) itemView.findViewById(R.id.indicator);
			selectedView = (CheckBox) itemView.findViewById(R.id.selected);
			// The whole item is the click target, handled by the enclosing fragment.
			itemView.setOnClickListener(ThemeFragment.this);
		}
	}
}
