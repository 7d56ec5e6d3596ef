/*
 * Adds no behaviour to ListView; it only gives the two constructors used from code and from layout
 * inflation.
 */
package com.elneto.sunny.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app's ListView type.
 */
public class ListViewEx extends ListView {

    public ListViewEx(Context context) {
        super(context);
    }

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
