package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Stand-in for the Android Wear support library's FragmentGridPagerAdapter
 * (com.google.android.support:wearable, which no registry serves): the pages of a
 * {@link GridViewPager} as fragments, in rows of columns; the pager adds them to its pages through
 * the fragment manager given here.
 */
public abstract class FragmentGridPagerAdapter {
    final FragmentManager fragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    public abstract Fragment getFragment(int row, int column);
}
