package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

/**
 * Stand-in for the Android Wear support library's ComplicationData
 * (com.google.android.support:wearable, which no registry serves): what one complication shows
 * (its type and icon) and what a tap on it starts.
 */
public class ComplicationData {
    public static final int TYPE_ICON = 6;

    private final int type;
    private final Icon icon;
    private final PendingIntent tapAction;

    private ComplicationData(Builder builder) {
        type = builder.type;
        icon = builder.icon;
        tapAction = builder.tapAction;
    }

    public Icon getIcon() {
        return icon;
    }

    public PendingIntent getTapAction() {
        return tapAction;
    }

    public static final class Builder {
        private final int type;
        private Icon icon;
        private PendingIntent tapAction;

        public Builder(int type) {
            this.type = type;
        }

        public Builder setIcon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTapAction(PendingIntent tapAction) {
            this.tapAction = tapAction;
            return this;
        }

        public ComplicationData build() {
            return new ComplicationData(this);
        }
    }
}
