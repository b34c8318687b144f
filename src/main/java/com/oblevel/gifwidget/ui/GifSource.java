package com.oblevel.gifwidget.ui;

/**
 * Source from which to load the new GIF.
 */
public enum GifSource {
    /**
     * Each value matches one clickable item in SourceSelectionFragment.
     */
    FILE,
    GIPHY,
    PICKER,
    IMAGE_SEARCH
}
