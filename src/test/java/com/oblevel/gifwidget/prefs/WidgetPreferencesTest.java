/*
 * Checks how WidgetPreferences reads settings in two layouts. The legacy one is a per-widget
 * pointer into a shared file holding an image URI and a numeric quality level. The current one is
 * a per-widget file with a version, a path and a quality name. Any settings that cannot be read
 * must surface as PreferenceException.
 */
package com.oblevel.gifwidget.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WidgetPreferencesTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Fails unless get throws PreferenceException.
     */
    private void assertUnreadable(int widgetId) {
        try {
            new WidgetPreferences(application, widgetId).get();
            fail("preferences were read");
        } catch (PreferenceException expected) {
        }
    }

    @Test
    public void legacyQualityLevelsMapByRange() throws Exception {
        File legacy = new File(application.getCacheDir(), "legacy.gif");
        // Only the quality is checked here, so a tiny file serves as the image.
        Files.write(legacy.toPath(), "GIF89a".getBytes());
        int[] levels = {3, 4, 10};
        WidgetQuality[] expected = {WidgetQuality.LOW, WidgetQuality.MEDIUM, WidgetQuality.SOURCE};
        for (int i = 0; i < levels.length; i++) {
            // Each pass uses a new widget id but overwrites the same shared file, so each read
            // sees only its own level.
            application.getSharedPreferences("widgetSettings_" + i, 0).edit().putInt("selectedGif", 0).commit();
            application.getSharedPreferences("gifWidgetPreferences", 0).edit()
                    .putString("imageSource", Uri.fromFile(legacy).toString())
                    .putInt("qualityLevel", levels[i]).commit();
            // Levels 3, 4 and 10 give LOW, MEDIUM and SOURCE.
            assertEquals(expected[i], new WidgetPreferences(application, i).get().quality);
        }
    }

    @Test
    public void legacyWidgetWithoutImageSourceIsUnreadableAndKept() {
        application.getSharedPreferences("widgetSettings_5", 0).edit().putInt("selectedGif", 1).commit();
        assertUnreadable(5);
        // A failed read keeps the legacy pointer, so nothing is lost.
        assertTrue(application.getSharedPreferences("widgetSettings_5", 0).contains("selectedGif"));
    }

    @Test
    public void storedConfigurationWithUnknownQualityIsUnreadable() {
        // Version 1 selects the current layout; a quality name it does not know must not fall back
        // to a default.
        application.getSharedPreferences("gif_widget_6", 0).edit()
                .putInt("prefs_version", 1).putString("path", "/x.gif").putString("quality", "zz").commit();
        assertUnreadable(6);
    }
}
