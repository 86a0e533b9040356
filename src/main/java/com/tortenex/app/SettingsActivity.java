/*
 * Shows the installed app's version name in a text view, looked up through the package manager by
 * the app's own package name.
 */
package com.tortenex.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {

    TextView version_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.tortenex_logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        version_info = (TextView) findViewById(R.id.TextAppVersion);

        PackageManager packageManager = this.getBaseContext().getPackageManager();
        String appVersion;
        try {
            // Flags 0 asks for no extra package details; versionName is still filled in.
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getBaseContext().getPackageName(), 0);
            appVersion = packageInfo.versionName;
            // The text is set only when the lookup succeeds; otherwise the view keeps its layout
            // text.
            version_info.setText(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this is not expected.
        }

    }
}
