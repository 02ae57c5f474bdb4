/*
 * Lists the saved recordings in a RecyclerView next to a handle view and keeps the list in step
 * with bus events. onFinishInflate wires the recycler with a vertical LinearLayoutManager, a
 * divider decoration and a FileListAdapter, so the adapter exists only once inflation finishes and
 * only outside edit mode. While attached to a window the view is registered on the default
 * EventBus. List change and refresh events reload the adapter's data, and playback state events
 * pass the player's current path to the adapter so the playing row is highlighted. updateHandler
 * fades the handle as its progress argument grows.
 */
package com.mivavan.soundrecorder.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.core.playback.Playback;
import com.mivavan.soundrecorder.core.playback.PlaybackService;
import com.mivavan.soundrecorder.ui.RecordFragment;
import com.hootapps.soundrecorder.R;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FileList extends RelativeLayout implements Constant {
	private RecyclerView mRecycler;
	/**
	 * Null until onFinishInflate runs, and it stays null in edit mode, so getAdapter can return
	 * null.
	 */
	private FileListAdapter mAdapter;
	private View mHandlerView;

	public FileList(Context context) {
		super(context);
		init(context, null);
	}

	public FileList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public FileList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Inflates file_list with this view as parent, so its children become direct children; looking
	 * them up waits until onFinishInflate.
	 */
	private void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.file_list, this);
	}

	public FileListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registration follows window attachment, so no event arrives once the view is detached;
		// every handler below runs on the main thread.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AudioManager.AudioNotify message) {
		// Actions 2 (added) and 4 (output folder changed) reload the list. adapter.refreshData already notifies the adapter itself.
		if (message.action == 2 || message.action == 4)
			mAdapter.refreshData();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PlaybackService.Bus message) {
		// Only these five playback actions update the highlight; since they are distinct, a
		// message triggers at most one update and any other action is ignored.
		for (String action : new String[] {
				"ACTION_PLAYBACK_START",
				"ACTION_PLAYBACK_STOP",
				"ACTION_PLAYBACK_PAUSE",
				"ACTION_PLAYBACK_RESUME",
				"ACTION_PLAYBACK_COMPLETE"
		}) {
			if (action.equals(message.action)) {
				updateLayout();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(RecordFragment.Bus message) {
		// A refresh request reloads the list and jumps back to the first row.
		if (message.action.equals("ACTION_REFRESH")) {
			refreshData();
			scrollToTop();
		}
	}

	/**
	 * Draws the theme's listDivider drawable between rows and reserves room for it; it works only
	 * with a LinearLayoutManager.
	 */
	class DividerItemDecoration extends RecyclerView.ItemDecoration {

		private Drawable mDivider;
		/**
		 * Both flags stay false in the shown code, so dividers are drawn only between rows, never
		 * before the first or after the last.
		 */
		private boolean mShowFirstDivider = false;
		private boolean mShowLastDivider = false;

		public DividerItemDecoration(Context context, AttributeSet attrs) {
			// With null attrs, as passed from onFinishInflate, the divider comes from the
			// context's theme.
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
					android.R.attr.listDivider
			});
			mDivider = a.getDrawable(0);
			a.recycle();
		}

		private int getOrientation(RecyclerView parent) {
			if (parent.getLayoutManager() instanceof LinearLayoutManager) {
				LinearLayoutManager layoutManager = (LinearLayoutManager) parent
						.getLayoutManager();
				return layoutManager.getOrientation();
			} else {
				throw new IllegalStateException(
						"DividerItemDecoration can only be used with a LinearLayoutManager.");
			}
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
				RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			if (mDivider == null) {
				return;
			}
			// Adapter position 0, and the -1 reported for views no longer in the adapter, get no
			// offset, so space is reserved only above rows 1 and up.
			if (parent.getChildAdapterPosition(view) < 1) {
				return;
			}

			// The offset is the divider's thickness on the leading side: its height on top for
			// vertical lists, its width on the left for horizontal ones.
			if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
				outRect.top = mDivider.getIntrinsicHeight();
			} else {
				outRect.left = mDivider.getIntrinsicWidth();
			}
		}

		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
			if (mDivider == null) {
				super.onDrawOver(c, parent, state);
				return;
			}

			// Initialization needed to avoid compiler warning
			int left = 0, right = 0, top = 0, bottom = 0, size;
			// Throws IllegalStateException if the recycler has any other kind of layout manager.
			int orientation = getOrientation(parent);
			int childCount = parent.getChildCount();

			if (orientation == LinearLayoutManager.VERTICAL) {
				size = mDivider.getIntrinsicHeight();
				left = parent.getPaddingLeft();
				right = parent.getWidth() - parent.getPaddingRight();
			} else { // horizontal
				size = mDivider.getIntrinsicWidth();
				top = parent.getPaddingTop();
				bottom = parent.getHeight() - parent.getPaddingBottom();
			}

			// Starting at 1 unless mShowFirstDivider skips the divider above the first visible
			// child. Example: a child top of 200, topMargin 8 and size 2 give bounds from 190 to
			// 192, the gap that getItemOffsets reserves.
			for (int i = mShowFirstDivider ? 0 : 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
						.getLayoutParams();

				if (orientation == LinearLayoutManager.VERTICAL) {
					bottom = child.getTop() - params.topMargin;
					top = bottom - size;
				} else { // horizontal
					right = child.getLeft() - params.leftMargin;
					left = right - size;
				}
				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(c);
			}

			// show last divider
			if (mShowLastDivider && childCount > 0) {
				View child = parent.getChildAt(childCount - 1);
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
						child.getLayoutParams();
				if (orientation == LinearLayoutManager.VERTICAL) {
					top = child.getBottom() + params.bottomMargin;
					bottom = top + size;
				} else { // horizontal
					left = child.getRight() + params.rightMargin;
					right = left + size;
				}
				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(c);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// In edit mode, as in a layout preview, setup is skipped and mRecycler and mAdapter stay
		// null.
		if (!isInEditMode()) {
			mRecycler = (RecyclerView) findViewById(R.id.recycler);
			mHandlerView = findViewById(R.id.handler);
			mRecycler.setHasFixedSize(true);
			DividerItemDecoration mItemDecoration = new DividerItemDecoration(getContext(),
					null);
			mRecycler.addItemDecoration(mItemDecoration);

			LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
			mRecycler.setLayoutManager(mLayoutManager);
			mAdapter = new FileListAdapter(getContext());
			mRecycler.setAdapter(mAdapter);
		}
	}

	/**
	 * Reloads the adapter's list from AudioManager and redraws every row.
	 */
	public void refreshData() {
		mAdapter.refreshData();
		mAdapter.notifyDataSetChanged();
	}

	public void scrollToTop() {
		mRecycler.scrollToPosition(0);
	}

	private void updateLayout() {
		// The adapter matches this path against each row ignoring case and colors the match only
		// while the player is playing.
		final String playingPath = Playback.getInstance(getContext()).getFilePath();
		mAdapter.setPlayingFile(playingPath);
	}

	public void updateHandler(float progress) {
		if (mHandlerView != null) {
			// Progress 0 leaves the handle opaque and 1 hides it, for example 0.25 gives alpha
			// 0.75; the null check covers a layout without a handle.
			mHandlerView.setAlpha(1 - progress);
		}
	}
}
