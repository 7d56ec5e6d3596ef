/*
 * Shows the application label from the manifest and the version name from
 * SunnyApplication.getPackageInfo.
 */
package com.elneto.sunny.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elneto.sunny.R;

/**
 * 关于我们: 应用名称和版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        PackageInfo info = getApp().getPackageInfo();
        TextView name = (TextView) findViewById(R.id.about_name);
        name.setText(getApplicationInfo().loadLabel(getPackageManager()));
        TextView version = (TextView) findViewById(R.id.about_version);
        // When the package lookup failed, getPackageInfo returns an empty PackageInfo whose
        // versionName is unset.
        version.setText("版本 " + info.versionName);
    }

    public void back(View view) {
        finish();
    }
}
