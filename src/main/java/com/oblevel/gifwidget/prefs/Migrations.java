/*
 * Converts widget settings stored in an older layout into a WidgetConfiguration. migrate selects a
 * converter by the stored version number; only the unversioned layout (-1) has one. Legacy reads a
 * per-widget preferences file to find a GIF index, reads that GIF's preferences for a content URI
 * and quality, copies the image into app storage under a content-hash name, then deletes the
 * per-widget file. Every failure returns null and leaves the legacy settings in place.
 */
package com.oblevel.gifwidget.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class Migrations {

    private Migrations() {}

    /**
     * WidgetPreferences.get passes -1 when its version key is missing; any other version has no
     * migration and returns null.
     */
    public static WidgetConfiguration migrate(int previousVersion, int widgetId, Context context) {
        switch (previousVersion) {
            case -1:
                return new Legacy(context).migrate(widgetId);
        }
        return null;
    }

    private static final class Legacy {

        private static final String WIDGET_SHARED_PREFERENCES_BASE_NAME = "widgetSettings_";
        private static final String WIDGET_EXISTS_KEY = "widgetExists";
        private static final boolean WIDGET_EXISTS_DEFAULT = false;
        private static final String SELECTED_GIF_INDEX_KEY = "selectedGif";
        private static final int SELECTED_GIF_INDEX_DEFAULT = -1;
        private static final String GIF_SHARED_PREFERENCES_BASE_NAME = "gifWidgetPreferences";
        private static final String IMAGE_SOURCE_PATH_KEY = "imageSource";
        private static final String IMAGE_SOURCE_PATH_DEFAULT = null;
        private static final String QUALITY_KEY = "qualityLevel";
        private static final float DELAY_MODIFIER_DEFAULT = 1.0f;
        private static final String DELAY_MODIFIER_KEY = "delayModifier";
        private static final int QUALITY_DEFAULT = 4;
        private static final int SELECTED_GIF_INDEX_INVALID = -1;

        private final Context context;

        private Legacy(Context context) {
            this.context = context;
        }

        /**
         * Each early return happens before anything is deleted, so the legacy data stays readable
         * for a later retry.
         */
        public WidgetConfiguration migrate (int id){
            // read the legacy settings for the widget
            String name = WIDGET_SHARED_PREFERENCES_BASE_NAME + id;
            final SharedPreferences sp = context.getSharedPreferences(
                    name, Context.MODE_PRIVATE);

            // Checked with contains because a stored -1 and a missing key would otherwise read the
            // same.
            if (!sp.contains(SELECTED_GIF_INDEX_KEY)) {
                Log.d("gifwidget", "Could not read legacy configuration");
                return null;
            }
            // read out the selected gif index
            int selectedGifIndex = sp.getInt(
                    SELECTED_GIF_INDEX_KEY,
                    SELECTED_GIF_INDEX_DEFAULT
            );

            Log.d("gifwidget", String.format("Old configuration index is %d", selectedGifIndex));

            // open up preferences for that gif
            name = GIF_SHARED_PREFERENCES_BASE_NAME +
                    (selectedGifIndex == 0 ? "" : "_" + selectedGifIndex);

            // Example: index 0 opens "gifWidgetPreferences" and index 3 opens
            // "gifWidgetPreferences_3".
            final SharedPreferences gifconfsp = context.getSharedPreferences(
                    name, Context.MODE_PRIVATE);

            // read out configuration
            if (!gifconfsp.contains(IMAGE_SOURCE_PATH_KEY)) {
                Log.d("gifwidget", "Image source path property does not exist");
                return null;
            }

            String filePath = gifconfsp.getString(
                    IMAGE_SOURCE_PATH_KEY,
                    IMAGE_SOURCE_PATH_DEFAULT
            );
            // A missing quality reads as 4, which convertQuality maps to MEDIUM.
            int legacyQuality = gifconfsp.getInt(QUALITY_KEY, QUALITY_DEFAULT);

            // Reached when the key exists but holds null.
            if (filePath == null) {
                Log.d("gifwidget", "Could not read image source path");
                return null;
            }

            // The stored path is read as a URI through the content resolver, so it may name any
            // content the resolver can open.
            File saved = convertFile(Uri.parse(filePath));
            if (saved == null) {
                Log.d("gifwidget", "File could not be migrated");
                return null;
            }

            // clear the legacy widget settings only now, so a migration that failed above can be
            // retried from them
            sp.edit().clear().commit();
            // The XML is removed because clearing only empties the file's keys.
            deleteSharedPrefsFile(WIDGET_SHARED_PREFERENCES_BASE_NAME + id);

            return new WidgetConfiguration(saved, convertQuality(legacyQuality));
        }

        private void deleteSharedPrefsFile(String name) {
            // Shared preferences files live in a shared_prefs folder beside the files directory,
            // e.g. name "widgetSettings_5" maps to shared_prefs/widgetSettings_5.xml.
            File sp = new File(context.getFilesDir().getParentFile(), "shared_prefs");
            File target = new File(sp, name + ".xml");
            if (target.exists()) {
                target.delete();
            }
        }

        private File convertFile(Uri src) {
            File out = context.getFilesDir();
            final File tmpFile = new File(out, "migrate.gif");
            // Removes a temp file left by an earlier interrupted copy so the new copy starts
            // empty.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            String hash;
            try {
                hash = PrefsFileUtils.saveAndHash(context, src, tmpFile);
            } catch (IOException e) {
                Log.d("gifwidget", "failed to copy file", e);
                tmpFile.delete();
                return null;
            }
            // Example: hash "ab12…" gives saved-ab12….gif in the files directory; identical
            // content yields the same name.
            final File perm = new File(out, String.format(
                    PrefsFileUtils.PERMANENT_FILE_NAME_TEMPLATE, hash));

            // On rename failure the temp copy is removed so no stray file remains.
            if (!tmpFile.renameTo(perm)) {
                Log.d("gifwidget", "failed to rename file");
                tmpFile.delete();
                return null;
            }
            return perm;
        }

        /**
         * Legacy levels map by range: 10 and above SOURCE, 7–9 HIGH, 4–6 MEDIUM, 3 and below LOW.
         */
        private WidgetQuality convertQuality (int legacyQuality){
            if (legacyQuality > 9) {
                return WidgetQuality.SOURCE;
            } else if (legacyQuality > 6) {
                return WidgetQuality.HIGH;
            } else if (legacyQuality > 3) {
                return WidgetQuality.MEDIUM;
            } else {
                return WidgetQuality.LOW;
            }

        }
    }
}
