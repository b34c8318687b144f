/*
 * Main screen of the app: onCreate wires buttons to the upgrade dialog, a mail composer, the
 * social profile, the store page, an attributions dialog and the battery optimization settings.
 * onResume runs each time the screen returns to the foreground. It asks GifWidgetService to start
 * and shows the battery optimization button only while the system still applies those
 * optimizations to the app. Coming back from the settings screen therefore hides the button once
 * the exemption is granted.
 */
package com.oblevel.gifwidget.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.oblevel.gifwidget.GifWidgetService;
import com.oblevel.gifwidget.R;

public class MainActivity extends AppCompatActivity {

    private static final String EMAIL_TO = "Sample Team <contact@mail.example>";
    private static final String EMAIL_SUBJECT = "GifWidget";
    /**
     * Recipient and subject are percent-encoded so that their spaces and angle brackets do not
     * break the mailto URI.
     */
    private static final String CONTACT_URI = "mailto:" + Uri.encode(EMAIL_TO)
            + "?subject=" + Uri.encode(EMAIL_SUBJECT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        CollapsingToolbarLayout toolBarLayout = findViewById(R.id.toolbar_layout);
        toolBarLayout.setTitle(getTitle());

        findViewById(R.id.main_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeDialog.show(MainActivity.this);
            }
        });

        findViewById(R.id.main_contact_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(CONTACT_URI));
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
        });

        findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followOnTwitter();
            }
        });

        findViewById(R.id.main_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "market://details?id=" + getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // The application context is not an Activity, so starting an activity from it
                // needs the new-task flag.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // On a device with no handler for market: URIs the exception is caught and a toast
                // is shown.
                try {
                    getApplicationContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "Market activity not found", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.main_attributions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScrollView sv = new ScrollView(MainActivity.this);
                // setPadding takes pixels, not dp.
                sv.setPadding(16, 16, 16, 16);
                TextView tv = new TextView(MainActivity.this);
                tv.setText(R.string.main_attributions_content);
                sv.addView(tv);
                new AlertDialog.Builder(MainActivity.this)
                        .setView(sv)
                        .setPositiveButton(R.string.closeButtonLabel, null)
                        .show();
            }
        });

        findViewById(R.id.main_disable_battery_optimizations).setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, GifWidgetService.class);
        // Runs on each resume, so every return to this screen tries again to start the service
        // with an explicit intent.
        GifWidgetService.tryStartService(this, intent);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The SDK check comes first because isIgnoringBatteryOptimizations exists only from API
        // 23; on older versions the button stays hidden.
        boolean batteryOptimizationsNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !powerManager.isIgnoringBatteryOptimizations("com.oblevel.gifwidget");
        findViewById(R.id.main_disable_battery_optimizations).setVisibility(
                batteryOptimizationsNeeded ? View.VISIBLE : View.GONE);
    }

    private void followOnTwitter() {
        GifWidgetUI.showTwitter(this);
    }
}
