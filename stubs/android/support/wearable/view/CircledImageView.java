package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the Android Wear support library's CircledImageView
 * (com.google.android.support:wearable, which no registry serves): an image on a circle; here the
 * circle is the background that the layout gives it.
 */
public class CircledImageView extends ImageView {
    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
