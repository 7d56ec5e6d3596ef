/*
 * Pages through messages from ApiClient.getMessage into a list whose rows open ViewGrow. loadMore
 * requests page mPage+1 on a background task; it is called once from onCreate and again whenever
 * the list scrolls to its last row. mLoading blocks overlapping requests, and mHasMore stops
 * paging once a page comes back shorter than PAGE_SIZE. Each successful page is appended to
 * mMessages, which MessageAdapter reads directly.
 */
package com.elneto.sunny.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的消息: 别人对我的成长记的赞和评论。点击一条查看该成长记, 点"回复"打开成长记并弹出键盘
 */
public class MessageActivity extends BaseActivity {
    // message/get 每页条数
    private static final int PAGE_SIZE = 20;

    private ListView lvMessage;
    private TextView tvEmpty;
    private MessageAdapter mAdapter;
    private List<JSONObject> mMessages = new ArrayList<JSONObject>();
    /**
     * Last page loaded successfully; 0 before any, so the first request asks for page 1.
     */
    private int mPage = 0;
    /**
     * True while a GetMessageTask is in flight; cleared first thing in onPostExecute whatever the
     * outcome.
     */
    private boolean mLoading;
    /**
     * Cleared for good once a page returns fewer than PAGE_SIZE items.
     */
    private boolean mHasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        tvEmpty = (TextView) findViewById(R.id.message_empty);
        lvMessage = (ListView) findViewById(R.id.message_list);
        mAdapter = new MessageAdapter();
        lvMessage.setAdapter(mAdapter);
        lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mMessages directly, as the list has no header views.
                toViewGrow(mMessages.get(position), 1);
            }
        });
        lvMessage.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 滑到底部时加载下一页
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
        loadMore();
    }

    private void loadMore() {
        // Guards against duplicate requests from repeated onScroll calls and against asking past
        // the last page.
        if (mLoading || !mHasMore) {
            return;
        }
        mLoading = true;
        // The page number travels with the task, so mPage advances only when that page actually
        // arrives.
        new GetMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPage + 1);
    }

    // fromWhere 1 查看成长记, 2 回复(ViewGrow 直接打开键盘)
    private void toViewGrow(JSONObject message, int fromWhere) {
        Intent intent = new Intent(this, ViewGrow.class);
        intent.putExtra("fromWhere", fromWhere);
        intent.putExtra("growthId", message.optString("growth_id"));
        startActivity(intent);
    }

    public void back(View view) {
        finish();
    }

    class GetMessageTask extends AsyncTask<Integer, Object, Result> {
        /**
         * Page this task requested, kept for onPostExecute.
         */
        int page;

        @Override
        protected Result doInBackground(Integer... params) {
            page = params[0];
            Result result = null;
            try {
                result = ApiClient.getMessage(getApp(), page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            mLoading = false;
            // A failure leaves mPage and mHasMore unchanged, so the next scroll to the bottom
            // retries the same page.
            if (result == null) {
                Toast.makeText(MessageActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            } else if (result.getCode().equals("10000") && result.entity instanceof JSONArray) {
                JSONArray array = (JSONArray) result.entity;
                for (int i = 0; i < array.length(); i++) {
                    mMessages.add(array.optJSONObject(i));
                }
                mPage = page;
                // Example: 20 items means another page may exist, 7 items ends paging; a last page
                // of exactly 20 costs one more request that returns an empty array and then ends
                // it.
                mHasMore = array.length() == PAGE_SIZE;
                mAdapter.notifyDataSetChanged();
                // The empty label appears only after a successful response while no messages are
                // held.
                tvEmpty.setVisibility(mMessages.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                Toast.makeText(MessageActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MessageActivity.this).inflate(R.layout.item_message, parent, false);
            }
            // Final so the reply listener below captures this row's message.
            final JSONObject message = mMessages.get(position);
            // type 1 赞, 2 评论
            boolean comment = "2".equals(message.optString("type"));
            ((TextView) convertView.findViewById(R.id.message_name)).setText(message.optString("name"));
            ((TextView) convertView.findViewById(R.id.message_content)).setText(comment ? message.optString("content") : "赞了你的成长记");
            ((TextView) convertView.findViewById(R.id.message_title)).setText(message.optString("title"));
            ((TextView) convertView.findViewById(R.id.message_time)).setText(StringUtils.friendly_time(new Date(message.optLong("time") * 1000)));
            // The portrait URL loads with the user placeholder shown while loading, for an empty
            // URL and on failure.
            ImageLoader.getInstance().displayImage(message.optString("portrait"),
                    (ImageView) convertView.findViewById(R.id.message_portrait), SunnyApplication.defaultUserOptions);
            View reply = convertView.findViewById(R.id.message_reply);
            // Reply is shown only for comments and opens ViewGrow with fromWhere 2.
            reply.setVisibility(comment ? View.VISIBLE : View.GONE);
            reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toViewGrow(message, 2);
                }
            });
            return convertView;
        }
    }
}
