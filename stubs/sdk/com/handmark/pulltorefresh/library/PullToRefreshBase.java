// Stand-in for PullToRefresh's PullToRefreshBase: a downward drag while the inner view is at its top shows the
// pull header; a release past the threshold calls the refresh listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START, PULL_FROM_END;

        public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;
        public static final Mode PULL_UP_TO_REFRESH = PULL_FROM_END;
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    T mRefreshableView;
    final TextView mHeader;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mListener;
    private OnRefreshListener2<T> mListener2;
    private CharSequence mPullLabel = "下拉刷新", mRefreshingLabel = "正在刷新…";
    private float mDownX, mDownY;
    private boolean mPulling, mRefreshing;
    private final int mTouchSlop, mThreshold;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (48 * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setVisibility(GONE);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * A label for PULL_FROM_END is dropped in this stub, unlike the library, which sets it on the
     * footer shown for a pull up from the end.
     */
    public void setPullLabel(CharSequence label, Mode mode) {
        if (mode == Mode.PULL_FROM_START) {
            mPullLabel = label;
        }
    }

    public void setRefreshingLabel(CharSequence label, Mode mode) {
        if (mode == Mode.PULL_FROM_START) {
            mRefreshingLabel = label;
        }
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
        mListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener2 = listener;
        mListener = null;
    }

    public void onRefreshComplete() {
        if (mRefreshing) {
            mRefreshing = false;
            mHeader.setVisibility(GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN || !isReadyForPull()) {
            // a pull counts from where the inner view is at its top
            mDownX = ev.getX();
            mDownY = ev.getY();
            mPulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mPulling) {
            float dy = ev.getY() - mDownY;
            // In PULL_FROM_END mode no pull ever starts here, so onPullUpToRefresh is never
            // called, unlike the library, which refreshes on a pull up from the end of the list.
            mPulling = mMode == Mode.PULL_FROM_START && !mRefreshing && dy > mTouchSlop
                    && dy > Math.abs(ev.getX() - mDownX);
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPulling) {
            return false;
        }
        int height = (int) ((ev.getY() - mDownY) / 2);
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            mHeader.setText(height > mThreshold ? "松开刷新" : mPullLabel);
            mHeader.setHeight(Math.max(height, 0));
            mHeader.setVisibility(height > 0 ? VISIBLE : GONE);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mPulling = false;
            mRefreshing = ev.getAction() == MotionEvent.ACTION_UP && height > mThreshold;
            mHeader.setVisibility(mRefreshing ? VISIBLE : GONE);
            mHeader.setText(mRefreshingLabel);
            mHeader.setHeight(mThreshold);
            if (mRefreshing && mListener != null) {
                mListener.onRefresh(this);
            } else if (mRefreshing && mListener2 != null) {
                mListener2.onPullDownToRefresh(this);
            }
        }
        return true;
    }
}
