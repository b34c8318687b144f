package com.oblevel.gifwidget.prefs;

import android.content.Context;
import android.util.TypedValue;

import java.util.Comparator;

/**
 * order rises with quality. id is the string stored in preferences, so changing it breaks lookup
 * of saved widgets.
 */
public enum WidgetQuality implements Comparator<WidgetQuality> {
    LOW(1, "lo"),
    MEDIUM(2, "me"),
    HIGH(3, "hi"),
    SOURCE(4, "src");

    public final int order;
    public final String id;

    WidgetQuality(int order, String id) {
        this.order = order;
        this.id = id;
    }

    /**
     * Throws IllegalArgumentException for an unknown or null id.
     */
    public static WidgetQuality lookup(String id) {
        for (WidgetQuality quality : values()) {
            if (quality.id.equals(id)) {
                return quality;
            }
        }
        throw new IllegalArgumentException(String.format("%s is not a valid WidgetQuality", id));
    }

    @Override
    public int compare(WidgetQuality lhs, WidgetQuality rhs) {
        return lhs.order - rhs.order;
    }

    /**
     * Returns the widget size in pixels for this quality, or {@link Integer#MAX_VALUE} for
     * {@link #SOURCE}.
     */
    public int getWidgetSize(Context context) {
        // Size is cells*70-30 in density-independent pixels: LOW 40, MEDIUM 110, HIGH 250. On a 2.0
        // density screen HIGH is 500 px, and the cast truncates any fraction.
        float cells;
        switch (this) {
            case LOW:
                cells = 1;
                break;
            case MEDIUM:
                cells = 2;
                break;
            case HIGH:
                cells = 4;
                break;
            // Any other constant falls through to SOURCE and is unbounded.
            default:
            case SOURCE:
                return Integer.MAX_VALUE;
        }
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (cells * 70f) - 30f, context.getResources().getDisplayMetrics());
        return (int) px;
    }
}
