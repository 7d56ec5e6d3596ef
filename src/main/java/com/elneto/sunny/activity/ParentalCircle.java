/*
 * Activity that only shows the activity_parental layout and sets up nothing else.
 */
package com.elneto.sunny.activity;

import android.os.Bundle;

import com.elneto.sunny.R;

/**
 * 家长圈
 */
public class ParentalCircle extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parental);
    }

    
}
