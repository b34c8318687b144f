/*
 * Accepts file names ending in .gif or .gif-c200 in any letter case, with at least one character
 * before the suffix, so a bare .gif fails.
 */
package com.oblevel.gifwidget.ui;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter matching GIF files.
 */
public class GifFilenameFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        if (name == null) {
            return false;
        }
        int filenameLength = name.length();
        return (filenameLength > 4 && ".gif".equalsIgnoreCase(name.substring(filenameLength - 4)))
                ||
                (filenameLength > 9 && ".gif-c200".equalsIgnoreCase(name.substring(filenameLength - 9)));
    }
}
