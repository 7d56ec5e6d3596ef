/*
 * Loads a list from ApiClient.getDizigui on a background task and shows each entry's title and
 * content in a two-line list, or a toast when the request fails or the server answers with another
 * code.
 */
package com.elneto.sunny.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发现: 弟子规列表(Discover/getDizi), 每条显示标题和原文
 */
public class DiscoveryActivity extends BaseActivity {
    private ListView lvDizigui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);
        lvDizigui = (ListView) findViewById(R.id.discovery_list);
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queuing behind
        // them on the default serial executor.
        new GetDiziguiTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class GetDiziguiTask extends AsyncTask<Void, Object, Result> {

        @Override
        protected Result doInBackground(Void... params) {
            // Any exception yields a null Result, which onPostExecute reports as a network error.
            Result result = null;
            try {
                result = ApiClient.getDizigui(getApp());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result == null) {
                Toast.makeText(DiscoveryActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            } else if (result.getCode().equals("10000") && result.entity instanceof JSONArray) {
                JSONArray array = (JSONArray) result.entity;
                List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.optJSONObject(i);
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("title", entry.optString("title"));
                    item.put("content", entry.optString("content"));
                    data.add(item);
                }
                // SimpleAdapter binds the title key to text1 and the content key to text2 of the
                // built-in two-line item layout.
                lvDizigui.setAdapter(new SimpleAdapter(DiscoveryActivity.this, data, android.R.layout.simple_list_item_2,
                        new String[] { "title", "content" }, new int[] { android.R.id.text1, android.R.id.text2 }));
            } else {
                Toast.makeText(DiscoveryActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
