package android.support.wearable.view;

import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Android Wear support library's GridViewPager
 * (com.google.android.support:wearable, which no registry serves): the adapter's fragments as
 * pages of the pager's size in a grid, one shown at a time. A drag past the touch slop is taken
 * from the child views (onInterceptTouchEvent) and moves the pages with the finger; on release
 * the next page that way (a column for a sideways drag, a row for an upright one) is shown, and
 * only the shown page is visible.
 */
public class GridViewPager extends ViewGroup {
    FragmentGridPagerAdapter adapter;
    DotsPageIndicator indicator;
    int row;
    int column;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean sideways;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        FragmentTransaction transaction = adapter.fragmentManager.beginTransaction();
        for (int r = 0; r < adapter.getRowCount(); r++) {
            for (int c = 0; c < adapter.getColumnCount(r); c++) {
                FrameLayout page = new FrameLayout(getContext());
                page.setId(View.generateViewId());
                page.setTag(new int[]{r, c});
                addView(page);
                transaction.add(page.getId(), adapter.getFragment(r, c));
            }
        }
        transaction.commitAllowingStateLoss();
        row = 0;
        column = 0;
        showPage();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int[] place = (int[]) getChildAt(i).getTag();
            int left = place[1] * (r - l);
            int top = place[0] * (b - t);
            getChildAt(i).layout(left, top, left + r - l, top + b - t);
        }
        if (!dragging) {
            scrollTo(column * (r - l), row * (b - t));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        follow(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        follow(ev);
        return true;
    }

    /** Follows the finger: past the touch slop the pages move with it, on release they settle. */
    private void follow(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    sideways = Math.abs(dx) > Math.abs(dy);
                    showAll();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    scrollTo(column * getWidth() - (sideways ? Math.round(dx) : 0), row * getHeight() - (sideways ? 0 : Math.round(dy)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (sideways && Math.abs(dx) > touchSlop) {
                        column = Math.max(0, Math.min(adapter.getColumnCount(row) - 1, column + (dx < 0 ? 1 : -1)));
                    } else if (!sideways && Math.abs(dy) > touchSlop) {
                        row = Math.max(0, Math.min(adapter.getRowCount() - 1, row + (dy < 0 ? 1 : -1)));
                        column = Math.min(column, adapter.getColumnCount(row) - 1);
                    }
                    showPage();
                }
                break;
        }
    }

    /** Shows the current page alone and tells the indicator. */
    private void showPage() {
        scrollTo(column * getWidth(), row * getHeight());
        for (int i = 0; i < getChildCount(); i++) {
            int[] place = (int[]) getChildAt(i).getTag();
            getChildAt(i).setVisibility(place[0] == row && place[1] == column ? VISIBLE : INVISIBLE);
        }
        if (indicator != null) {
            indicator.invalidate();
        }
    }

    private void showAll() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
    }
}
