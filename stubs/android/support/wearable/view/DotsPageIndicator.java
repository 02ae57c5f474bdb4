package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Android Wear support library's DotsPageIndicator
 * (com.google.android.support:wearable, which no registry serves): a row of dots, one for each
 * column of the pager's current row, the current column's dot white and the others grey.
 */
public class DotsPageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GridViewPager pager;

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPager(GridViewPager pager) {
        this.pager = pager;
        pager.indicator = this;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pager == null || pager.adapter == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int count = pager.adapter.getColumnCount(pager.row);
        float spacing = 12 * density;
        float x = (getWidth() - (count - 1) * spacing) / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == pager.column ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * spacing, getHeight() / 2f, 4 * density, paint);
        }
    }
}
