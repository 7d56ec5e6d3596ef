/*
 * Collects a feedback message, a contact entry and up to max_pic_count images, then sends them in
 * the background. The images come from PhotoPickerActivity. selectedImgs, which drives the grid,
 * and feedBack.mImgs, which is sent, are kept as parallel lists: a picker result replaces both,
 * and a long-press delete removes the same index from both. The grid shows one cell per image plus
 * a trailing add cell, and the tvPicNums hint moves right as images are added. send checks that
 * both fields are filled and runs FeedBackTask, which calls ApiClient.sendFeedBack and turns the
 * result code into a toast.
 */
package com.elneto.sunny.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.bean.FeedBack;
import com.elneto.sunny.bean.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FeedBackActivity extends BaseActivity implements TextWatcher{
	/**
	 * The limit handed to the picker and used for the hint is max_pic_count, not this constant.
	 */
	public static final int MAX_PIC_COUNT = 8;
	
	public static final int REQUEST_CODE_LOCAL = 19;
	private FeedBack feedBack;
	
	/**
	 * Same order as feedBack.mImgs; indexes in the grid, the viewer and the delete dialog refer to
	 * both lists.
	 */
	public ArrayList<ImageInfo> selectedImgs = new ArrayList<ImageInfo>();
	
	int max_pic_count = 3;
	private TextView tvPicNums;
	private EditText etContactWay;
	private EditText etContent;
	View ll_container;
	
	/**
	 * In dp; it is multiplied by the screen density before use.
	 */
	private static final int MARGINTOP = 30;
	private TextView text_counter_content,text_counter_contact;
	private InputMethodManager manager;
	private GridView mGvGrowImgs;
	private ImagesAdapter mImgAdapter;
	/**
	 * One shared params object; each image-count change mutates it and sets it on tvPicNums again.
	 */
	private RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
        mGvGrowImgs = (GridView)findViewById(R.id.gvGrowPhotos);
        ll_container = findViewById(R.id.ll_container);
        etContent =(EditText)findViewById(R.id.etContent);
        etContactWay =(EditText)findViewById(R.id.etContactWay);
        text_counter_content=(TextView)findViewById(R.id.text_counter_content);
        text_counter_contact=(TextView)findViewById(R.id.text_counter_contact);
        tvPicNums =(TextView)findViewById(R.id.tvPicNums);
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
        // Starting margin for zero images, e.g. at density 2.0 this is 150 px left and 60 px top.
        lp.setMargins((int)(75 * density), (int)(MARGINTOP * density), 0, 0);
        tvPicNums.setLayoutParams(lp);
        // Both fields share this activity as their watcher, and afterTextChanged refreshes both
        // counters on every edit.
        etContent.addTextChangedListener(this);
        etContactWay.addTextChangedListener(this);
        feedBack = new FeedBack();
        manager= ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        mImgAdapter = new ImagesAdapter(this);
        mGvGrowImgs.setAdapter(mImgAdapter);
	    mGvGrowImgs.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, final int position, long id) {
				hideKeyboard();
				// The cell at index size is the add cell; any other index opens the viewer at that
				// image.
				if (position == selectedImgs.size()) {
					selectMultiPicFromLocal();
        		} else {
        			Intent intent = new Intent(FeedBackActivity.this, ShowImage.class);
        			intent.putParcelableArrayListExtra("com.elneto.sunny.IMAGES", selectedImgs);
        			intent.putExtra("com.elneto.sunny.IMAGE_POSITION", position);
        			startActivity(intent);
        		}
			}
	    });
		
        mGvGrowImgs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				// Returning true consumes the long press, so a plain click doesn't also fire.
				if(selectedImgs.size() == 0)
					return true;
				// Long-pressing the add cell (index size) shows no dialog.
				if(position < selectedImgs.size())
					new AlertDialog.Builder(FeedBackActivity.this)
					.setMessage(R.string.delete_hint)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							// Removes the same index from both lists to keep them aligned.
							selectedImgs.remove(position); 
							feedBack.mImgs.remove(position);
							mImgAdapter.notifyDataSetChanged();
							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							float density = dm.density;
						// The hint's left margin steps 75, 140 and 210 dp for 0, 1 and 2 images,
						// one cell further each time; at 3 no case matches and the hint is hidden
						// below.
						switch(feedBack.mImgs.size()){
							case 0:
								lp.setMargins((int)(75 * density), (int)(MARGINTOP * density), 0, 0);
								tvPicNums.setLayoutParams(lp);
								break;
							
							case 1:
								lp.setMargins((int)(140 * density), (int)(MARGINTOP * density), 0, 0);
								tvPicNums.setLayoutParams(lp);
								break;
							case 2:
								lp.setMargins((int)(210 * density), (int)(MARGINTOP * density), 0, 0);
								tvPicNums.setLayoutParams(lp);
								break;		
						}
							// The text shows the slots left, e.g. 3 - 1 = 2 with one image.
							if (feedBack.mImgs.size() < max_pic_count){
								tvPicNums.setText("可添加"+(max_pic_count-feedBack.mImgs.size()) +"张图片");
								tvPicNums.setVisibility(View.VISIBLE);
							} else {
								tvPicNums.setVisibility(View.GONE);
							}
						}})
						.setNegativeButton(android.R.string.cancel, null)
						.setCancelable(false).show();
				return true;
			}
        	
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves both lists as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_LOCAL:
				// The picker returns the whole selection, not only new images, so the old list is
				// emptied before it is refilled.
				if(!feedBack.mImgs.isEmpty()){
					feedBack.mImgs.removeAll(feedBack.mImgs);
				}
				for(int i=0;i<data.getParcelableArrayListExtra("selectedImgs").size();i++){
					feedBack.mImgs.add(((ImageInfo)data.getParcelableArrayListExtra("selectedImgs").get(i)));
				}
				// Copies into selectedImgs so the grid matches what will be sent.
				setSelectedImgs(feedBack.mImgs);
				mImgAdapter.notifyDataSetChanged();
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float density = dm.density;
				switch(feedBack.mImgs.size()){
					case 0:
						lp.setMargins((int)(75 * density), (int)(MARGINTOP * density), 0, 0);
						tvPicNums.setLayoutParams(lp);
						break;
					case 1:
						lp.setMargins((int)(140 * density), (int)(MARGINTOP * density), 0, 0);
						tvPicNums.setLayoutParams(lp);
						break;
					case 2:
						lp.setMargins((int)(210 * density), (int)(MARGINTOP * density), 0, 0);
						tvPicNums.setLayoutParams(lp);
						break;		
				}
                if(feedBack.mImgs.size()<max_pic_count){
                    tvPicNums.setText("可添加"+(max_pic_count-feedBack.mImgs.size())+"张图片");	
                    tvPicNums.setVisibility(View.VISIBLE);
                }
                else{
                    tvPicNums.setVisibility(View.GONE);
                }
				break;
			default:
				break;
			}
		}		
	}
	

	
	/**
	 * Empties the existing list and refills it, keeping the field the same object; passing
	 * this.selectedImgs itself would leave it empty.
	 */
	public void setSelectedImgs(ArrayList<ImageInfo> selectedImgs) {
		this.selectedImgs.removeAll(this.selectedImgs);
		this.selectedImgs.addAll(selectedImgs);
	}
	
	/**
	 * 从图库获取图片
	 */
	public void selectMultiPicFromLocal() {

		// Gives the picker the current selection and the cap; its answer returns in
		// onActivityResult under REQUEST_CODE_LOCAL.
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("selectedImgs", selectedImgs);
		intent.putExtra("maxpic", max_pic_count);
		intent.setClass(this, com.elneto.sunny.activity.PhotoPickerActivity.class);
		startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }	
	private void hideKeyboard() {
		// Skipped when the window's soft input mode is the hidden state; hiding also needs a
		// focused view to supply a window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public void back(View view){
		finish();
	}
	
	public void send(View view){
		// Contact is checked before content, so only the first empty field is reported.
		if(etContactWay.getText().toString().length()==0){
			Toast.makeText(this, "联系方式不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(etContent.getText().toString().length()==0){
			Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		feedBack.setContact(etContactWay.getText().toString());
		feedBack.setContent(etContent.getText().toString());
		// A new task for each send, since an AsyncTask runs only once; the thread pool executor
		// lets it run beside other tasks.
		feedBackTask = new FeedBackTask();
		feedBackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedBack);
	}
	
	FeedBackTask feedBackTask;
	
	class FeedBackTask extends AsyncTask<FeedBack, Object, Result>{
		
		/**
		 * Created with the task, shown in onPreExecute and dismissed on every path of
		 * onPostExecute.
		 */
		ProgressDialog pd= new ProgressDialog(FeedBackActivity.this);
		boolean failed;
		
		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.isRunning));
			pd.show();
		}
		
		@Override  
	    protected void onPostExecute(Result result) {  
			// Only code 21000 closes the screen. A code not listed shows no toast, but the dialog
			// is still dismissed.
			if(result!=null){
				if(result.getCode().equals("21000")){
					Toast.makeText(FeedBackActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
					finish();
				}
				else if(result.getCode().equals("21001")){
					Toast.makeText(FeedBackActivity.this, R.string.publish_grow_error, Toast.LENGTH_SHORT).show();
				}
				else if(result.getCode().equals("10031")){
					Toast.makeText(FeedBackActivity.this, "尚未登陆", Toast.LENGTH_SHORT).show();
				}
				else if(result.getCode().equals("20001")||result.getCode().equals("21006")){		
					Toast.makeText(FeedBackActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
				}
				else if(result.getCode().equals("28004")){
					Toast.makeText(FeedBackActivity.this, "反馈太频繁，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(FeedBackActivity.this, R.string.publish_grow_error, Toast.LENGTH_SHORT).show();
			}
			pd.dismiss();
	    }

		
		@Override
		protected Result doInBackground(FeedBack... params) {
			Result res =null;
			try {
				res = ApiClient.sendFeedBack(getApp(), params[0]);
			}catch (Exception ex){
				// The exception goes to publishProgress, res stays null, and onPostExecute reports
				// it as a failure.
				publishProgress(ex);
			}
			
			return res;
		}
		
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The counters show length against 50 and 200, e.g. 12 characters reads "12/50"; INVISIBLE
		// keeps their space when a field is empty.
		if (etContactWay.getText().toString().length() > 0) {
			text_counter_contact.setVisibility(View.VISIBLE);
			text_counter_contact.setText(etContactWay.getText().toString().length() + "/" + "50");
		} else
			text_counter_contact.setVisibility(View.INVISIBLE);
		
		if (etContent.getText().toString().length() > 0) {
			text_counter_content.setVisibility(View.VISIBLE);
			text_counter_content.setText(etContent.getText().toString().length() + "/" + "200");
		} else
			text_counter_content.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * Grid adapter that reads selectedImgs directly; with n images it reports n + 1 cells, the
	 * last being the add cell.
	 */
	class ImagesAdapter extends BaseAdapter {

		Context mContext;
		
		public ImagesAdapter(Context context) {
			this.mContext = context;
		}
		
		@Override
		public int getCount() {
			int count = selectedImgs.size();
			return count == 0 ? 1 : count + 1;
		}

		@Override
		public Object getItem(int position) {
			// The item is the position itself; click handlers use the position rather than this
			// value.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			if (convertView == null) {
				ImageView img = new ImageView(mContext);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float density = dm.density;
				// Square 65 dp cells, cropped to fill.
				img.setLayoutParams(new AbsListView.LayoutParams((int)(65 * density),(int)(65 * density)));
				img.setAdjustViewBounds(false);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView = img;
				holder = new Holder();
				holder.iv = (ImageView) convertView;
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			holder.pos = position;
			// Binds only when the parent's child count equals the position; other calls return the
			// view as it is.
			if(parent.getChildCount() == position) {
				holder.iv.setVisibility(View.VISIBLE);
				if (position < selectedImgs.size()) {

					ImageLoader.getInstance().displayImage(selectedImgs.get(holder.pos).getPrefixLocalPath(),
							holder.iv,SunnyApplication.defaultOptions);			
				} else {
					// With 3 images, the cap, the add cell is hidden; it still gets the add icon.
					if(selectedImgs.size()==3){
						holder.iv.setVisibility(View.GONE);
					}
					holder.iv.setImageResource(R.drawable.pic_add);
				}
			}
			
			return convertView;
		}
		
		class Holder{
			ImageView iv;
			int pos;
		}
	}


}
