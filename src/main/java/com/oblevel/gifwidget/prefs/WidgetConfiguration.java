/*
 * Holds one widget's image file and quality. Both must be non-null; equality and hashing use both
 * fields, so equal configurations hash equally.
 */
package com.oblevel.gifwidget.prefs;

import java.io.File;

/**
 * Immutable class to represent the configuration of a widget instance
 */
public class WidgetConfiguration {
    public final WidgetQuality quality;
    public final File path;

    public WidgetConfiguration(File path, WidgetQuality quality) {
        // Rejecting nulls here lets equals and hashCode dereference both fields without checks.
        if (path == null) {
            throw new NullPointerException("path == null");
        }
        if (quality == null) {
            throw new NullPointerException("quality == null");
        }
        this.quality = quality;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WidgetConfiguration that = (WidgetConfiguration) o;

        if (quality != that.quality) return false;
        if (!path.equals(that.path)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, keeping equal objects at equal hashes.
        int result = quality.hashCode();
        result = 31 * result + path.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "WidgetConfiguration{" +
                "quality=" + quality +
                ", path=" + path +
                '}';
    }
}
