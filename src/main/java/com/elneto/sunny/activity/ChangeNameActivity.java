/*
 * Gets a new name from a text field, checks it against a character pattern and against the current
 * name, then sends it with a background AsyncTask. The local name is set, saved and the screen
 * closed only when the server returns the expected success code.
 */
package com.elneto.sunny.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;

/**
 * Edits the current user's name and sends it to the server; the local name is set once the server
 * has accepted it.
 */
public class ChangeNameActivity extends BaseActivity {
	private EditText uname;
	
    UploadUserNameTask mUploadUserNameTask;
    /**
     * Allows one or more CJK ideographs from the range U+4E00–U+9FA5, ASCII letters, digits or
     * underscores. For example, "Tom_1" passes, while "Tom Lee" fails on the space.
     */
    private static final String NAME_PATTERN = "^[\u4e00-\u9fa5a-zA-Z0-9_]+$"; //设置姓名规则

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_name);
		
		uname=(EditText) findViewById(R.id.user_info_dialog_name);
		uname.setText(getApp().getCurrentUser().getName());
		
		
	}
	
	/**
	 * 进行保存操作
	 * 
	 * @param view
	 */
	public void save(View view) {
		
		// The value is trimmed first, so a name that is only spaces becomes empty and fails
		// validation.
		String un = uname.getText().toString().trim();
		if (isValidName(un)) {
			uploadUserName(un);
		}else{
			Toast.makeText(this, "姓名只能包含文字，字母，数字", Toast.LENGTH_SHORT).show();
		}
	}
    public void uploadUserName(String m_name) {

        if (m_name.equals(getApp().getCurrentUser().getName())) {
            Toast.makeText(this, "更改姓名与原姓名相同", Toast.LENGTH_LONG).show();
        } else {
            mUploadUserNameTask = new UploadUserNameTask(this);
            // Runs on the thread pool, so it does not wait behind other AsyncTasks in the app.
            mUploadUserNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_name);
        }
    }

    class UploadUserNameTask extends AsyncTask<String, Object, Result> {
        Context mContext;
        /**
         * Set by onProgressUpdate when the request threw. It tells onPostExecute to skip the null
         * result.
         */
        boolean failed;
        /**
         * Written in doInBackground and read in onPostExecute, so the accepted name is the exact
         * value that was sent.
         */
        String name;
        public UploadUserNameTask(Context context) {
            mContext = context;

        }

        @Override
        protected void onPostExecute(Result result) {
            if (!failed) {
                // Only result code "21004" counts as accepted. Any other code shows the server's
                // message, and the screen stays open.
                if (result.getCode().equals("21004")) {
               
                    getApp().getCurrentUser().setName(name);
                    getApp().saveSysData();
                    Toast.makeText(mContext, "更新成功", Toast.LENGTH_SHORT).show();
               

                    uname.setText(getApp().getCurrentUser().getName());
                    finish();
                } else {
                    Toast.makeText(mContext, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // doInBackground publishes the exception before it returns null, so this runs and sets
            // failed before onPostExecute.
            if (values != null && values.length > 0 && values[0] instanceof Exception) {
                failed = true;
                Toast.makeText(ChangeNameActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Result doInBackground(String... params) {
         
            Result result = null;
            name = params[0];

            try {
                result = ApiClient.updateUserName(getApp(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(e);
            }

            return result;
        }
    }
    private boolean isValidName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        } else  {
            return name.matches(NAME_PATTERN);
        }
    }
	
	public void back(View v){
		finish();
	}
}
