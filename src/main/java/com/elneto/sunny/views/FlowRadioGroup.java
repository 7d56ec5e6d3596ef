/*
 * Keeps a single checked RadioButton among buttons found at any depth inside children added to
 * this layout. addView hooks each RadioButton it finds with one shared tracker. The tracker sends
 * each check through check(), which unchecks the previous button by its id and records the new id.
 * mCheckedId is the only selection state. mProtectFromCheckedChange stops the tracker from
 * reacting to the group's own unchecking.
 */
package com.elneto.sunny.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A LinearLayout that works like a RadioGroup, but also takes in RadioButtons nested inside
 * child layouts: at most one of them is checked, and the listener hears the id of the button
 * that becomes checked. A button checked while no listener is set changes the state silently.
 */
public class FlowRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(FlowRadioGroup group, int checkedId);
    }

    /**
     * Id of the checked button, or NO_ID when none is checked.
     */
    private int mCheckedId = View.NO_ID;
    // Set while the group itself unchecks the previous button, so that change is not handled again.
    private boolean mProtectFromCheckedChange = false;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private final CompoundButton.OnCheckedChangeListener mChildOnCheckedChangeListener =
            new CheckedStateTracker();

    public FlowRadioGroup(Context context) {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only buttons inside the view being added are found; a RadioButton put later into a child
        // that is already attached is not hooked.
        List<RadioButton> buttons = new ArrayList<RadioButton>();
        findRadioButtons(child, buttons);
        for (RadioButton button : buttons) {
            // check() and findViewById work by id, so a button without one gets a generated id
            // before it is hooked.
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            // Replaces any checked-change listener the button already had.
            button.setOnCheckedChangeListener(mChildOnCheckedChangeListener);
        }
        super.addView(child, index, params);
        // Checked buttons are applied only after the child is attached, so findViewById in check()
        // can reach a button checked earlier; if several start checked, the last in tree order
        // wins.
        for (RadioButton button : buttons) {
            if (button.isChecked()) {
                check(button);
            }
        }
    }

    private void findRadioButtons(View view, List<RadioButton> out) {
        if (view instanceof RadioButton) {
            out.add((RadioButton) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findRadioButtons(group.getChildAt(i), out);
            }
        }
    }

    private void check(CompoundButton button) {
        // Checking the button that is already recorded skips the uncheck, but the listener still
        // hears its id.
        if (mCheckedId != View.NO_ID && mCheckedId != button.getId()) {
            mProtectFromCheckedChange = true;
            // Searches this group's whole subtree; if the earlier button is gone, findViewById
            // gives null and nothing is unchecked.
            View previous = findViewById(mCheckedId);
            if (previous instanceof RadioButton) {
                ((RadioButton) previous).setChecked(false);
            }
            mProtectFromCheckedChange = false;
        }
        setCheckedId(button.getId());
    }

    private void setCheckedId(int id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    private class CheckedStateTracker implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mProtectFromCheckedChange) {
                return;
            }
            if (isChecked) {
                check(buttonView);
            } else if (buttonView.getId() == mCheckedId) {
                setCheckedId(View.NO_ID);
            }
        }
    }
}
