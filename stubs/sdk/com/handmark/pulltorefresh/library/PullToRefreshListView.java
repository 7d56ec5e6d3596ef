// Stand-in for PullToRefresh's PullToRefreshListView: header row 0 is the pull header; setAdapter adds a footer.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs) {
            private boolean mFooterAdded;

            @Override
            public void setAdapter(ListAdapter adapter) {
                if (!mFooterAdded) {
                    addFooterView(new View(getContext()), null, false);
                    mFooterAdded = true;
                }
                super.setAdapter(adapter);
            }
        };
        // attrs carry the outer view's id, which must stay unique
        list.setId(android.R.id.list);
        FrameLayout headerRow = new FrameLayout(context);
        headerRow.addView(mHeader);
        list.addHeaderView(headerRow, null, false);
        return list;
    }
}
