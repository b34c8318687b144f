/*
 * Stores and loads one widget's WidgetConfiguration in a shared preferences file named by widget
 * id. create writes a version number with the path and quality id. get reads them back; if the
 * version key is missing or different, it runs Migrations and saves the converted result with
 * create. Any read failure becomes a PreferenceException.
 */
package com.oblevel.gifwidget.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

public class WidgetPreferences {
    private static final String SHARED_PREFERENCES_BASE_NAME = "gif_widget";
    private static final String PREFERENCES_VERSION_KEY = "prefs_version";
    private static final int CURRENT_VERSION = 1;
    private static final String PATH_KEY = "path";
    private static final String QUALITY_KEY = "quality";

    private final int widgetId;
    private final SharedPreferences prefs;
    private final Context context;

    public WidgetPreferences(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
        // Example: widget 7 uses the file "gif_widget_7".
        this.prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_BASE_NAME + "_" + widgetId,
                Context.MODE_PRIVATE
        );
    }

    public void create(WidgetConfiguration config) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(PREFERENCES_VERSION_KEY, CURRENT_VERSION);
        ed.putString(PATH_KEY, config.path.getPath());
        // Stores the short quality id, which WidgetQuality.lookup turns back into the enum in get.
        ed.putString(QUALITY_KEY, config.quality.id);
        ed.commit();
    }

    /**
     * After clearing, get finds no version key, reads -1 and attempts a legacy migration.
     */
    public void remove() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.clear();
        ed.commit();
    }

    public WidgetConfiguration get() throws PreferenceException {
        int version = prefs.getInt(PREFERENCES_VERSION_KEY, -1);

        // Any stored version other than 1, or a missing one (-1), is handed to Migrations.
        if (version != CURRENT_VERSION) {
            Log.i("gifwidget", String.format("Migrating from version %d", version));
            WidgetConfiguration migrated = Migrations.migrate(version, widgetId, context);
            if (migrated == null) {
                throw new PreferenceException("preferences for widget do not exist");
            } else {
                Log.d("gifwidget", "Migration succeeded");
                // Saving the result means the next get reads the current format and skips
                // migration.
                create(migrated);
            }
            return migrated;
        }

        // A missing path makes new File throw NullPointerException; a missing or unknown quality
        // makes lookup throw IllegalArgumentException; both are wrapped below.
        try {
            final String path = prefs.getString(PATH_KEY, null);
            final String quality = prefs.getString(QUALITY_KEY, null);
            return new WidgetConfiguration(new File(path),
                    WidgetQuality.lookup(quality));

        } catch (Exception e) {
            throw new PreferenceException(e);
        }
    }


}
