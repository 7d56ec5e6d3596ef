package com.elneto.sunny.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An ExpandGridView (all rows, no scrolling of its own) for use inside list rows.
 * A touch that hits no item goes to the OnTouchInvalidPositionListener, whose answer says
 * whether the touch is consumed; returning false lets the parent handle it.
 */
public class GridViewEx extends ExpandGridView {

    public interface OnTouchInvalidPositionListener {
        /**
         * @param motionEvent the masked action of the touch, e.g. MotionEvent.ACTION_DOWN
         * @return true if the touch is consumed
         */
        boolean onTouchInvalidPosition(int motionEvent);
    }

    private OnTouchInvalidPositionListener mTouchInvalidPosListener;

    public GridViewEx(Context context) {
        super(context);
    }

    public GridViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        mTouchInvalidPosListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchInvalidPosListener != null && isEnabled()) {
            // Gaps between items and the empty space after the last item give INVALID_POSITION.
            int motionPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (motionPosition == INVALID_POSITION) {
                // Each event is judged by its own position. A touch that starts in a gap and moves
                // onto an item reaches super.onTouchEvent from that event on.
                return mTouchInvalidPosListener.onTouchInvalidPosition(ev.getActionMasked());
            }
        }
        return super.onTouchEvent(ev);
    }
}
