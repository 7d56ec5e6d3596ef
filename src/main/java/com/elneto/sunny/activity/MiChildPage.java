/*
 * Shows the app's current child and lets its creator change name, gender, birthday or portrait,
 * while delete has no creator check. Each edit ends in update, which runs UpdateTask; on success
 * the returned child is copied into the shown object and into the current user's list, then the
 * view is redrawn. Portrait editing reuses MiCreateChildInfo's pick, crop and save helpers, with
 * cameraFile kept across activity recreation. DeleteTask removes the child locally only after the
 * server confirms and then hands over to MiChildList.
 */
package com.elneto.sunny.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.bean.UserInfo;
import com.elneto.sunny.utils.AvatarUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 当前宝贝的资料: 头像、名字、性别、生日/年龄和家长。创建者可以修改, 任何家长都可以删除。
 */
public class MiChildPage extends BaseActivity {
	/**
	 * The same object as the app's current child, so assign in UpdateTask updates that child in
	 * place.
	 */
	private ChildInfo child;
	private ImageView portrait;
	private TextView name;
	private TextView gender;
	private TextView birthday;
	private TextView age;
	private TextView parents;
	/**
	 * Camera output target; saved in onSaveInstanceState because the activity may be recreated
	 * while the camera app is in front.
	 */
	private File cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mi_child_page);
		if (savedInstanceState != null) {
			cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
		}
		portrait = (ImageView) findViewById(R.id.child_page_portrait);
		name = (TextView) findViewById(R.id.child_page_name);
		gender = (TextView) findViewById(R.id.child_page_gender);
		birthday = (TextView) findViewById(R.id.child_page_birthday);
		age = (TextView) findViewById(R.id.child_page_age);
		parents = (TextView) findViewById(R.id.child_page_parents);
		child = getApp().getCurrentChild();
		showChild();
	}

	private void showChild() {
		// Without a portrait the image view keeps whatever the layout set.
		if (child.getPortrait() != null) {
			AvatarUtil.setChildAvatar(child, portrait);
		}
		name.setText(child.getName());
		// Neither boy nor girl is shown as 待产.
		gender.setText(child.boy() ? "男孩" : child.girl() ? "女孩" : "待产");
		birthday.setText(child.getmBirthday());
		age.setText(child.getFormatAge());
		// parent yields an empty string for a missing parent, so only known parents get a line.
		parents.setText("家长" + parent("\n爸爸：", child.getFather()) + parent("\n妈妈：", child.getMother()));
	}

	private static String parent(String relation, UserInfo p) {
		// Produces the relation label, then the name followed by two spaces, then the id; with an
		// empty name only the label and the id remain.
		return p == null ? "" : relation + (TextUtils.isEmpty(p.getName()) ? "" : p.getName() + "  ") + p.getId();
	}

	// 只有创建者可以修改宝贝的资料
	private boolean isCreator() {
		// The creator flag arrives as the string 1; any other value, null included, leaves the
		// page read-only.
		return "1".equals(child.getIsCreator());
	}

	public void editName(View v) {
		if (!isCreator()) {
			return;
		}
		final EditText et = new EditText(this);
		et.setText(child.getName());
		new AlertDialog.Builder(this).setTitle("宝贝的名字").setView(et).setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String n = et.getText().toString().trim();
						// A name that is blank after trimming is rejected locally and never sent.
						if (TextUtils.isEmpty(n)) {
							Toast.makeText(MiChildPage.this, "名字不能为空", Toast.LENGTH_SHORT).show();
						} else {
							update("name", n);
						}
					}
				}).show();
	}

	public void editGender(View v) {
		if (!isCreator()) {
			return;
		}
		// Preselects 0 for boy, 1 for girl and nothing (-1) otherwise; which + 1 turns the choice
		// into gender code 1 or 2, and the dialog closes on the first tap.
		new AlertDialog.Builder(this).setTitle("宝贝的性别")
				.setSingleChoiceItems(new String[]{"男孩", "女孩"}, child.boy() ? 0 : child.girl() ? 1 : -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								update("gender", String.valueOf(which + 1));
							}
						}).show();
	}

	public void editBirthday(View v) {
		if (!isCreator()) {
			return;
		}
		MiCreateChildInfo.pickDate(this, child.getmBirthday(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker's month is zero-based, hence month + 1; each part is zero-padded into
				// yyyyMMdd, the form pickDate parses back.
				update("birthday", String.format("%04d%02d%02d", year, month + 1, day));
			}
		});
	}

	public void editPortrait(View v) {
		if (!isCreator()) {
			return;
		}
		// A new timestamped file each time, so a new photo does not overwrite an older one.
		cameraFile = new File(SunnyApplication.IMAGE_DIR, System.currentTimeMillis() + ".jpg");
		MiCreateChildInfo.showPickDialog(this, cameraFile);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("cameraFile", cameraFile);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// portraitResult returns a path only for the crop result; for a gallery or camera
			// result it starts cropping and returns null, and this method runs again when cropping
			// finishes.
			String path = MiCreateChildInfo.portraitResult(this, requestCode, data, cameraFile);
			if (path != null) {
				update("portrait", path);
			}
		}
	}

	/**
	 * k names the field; any key other than name, gender or birthday is sent as a portrait path.
	 */
	private void update(String k, String v) {
		new UpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, k, v);
	}

	class UpdateTask extends AsyncTask<String, Object, Result> {
		boolean failed;

		@Override
		protected Result doInBackground(String... p) {
			try {
				if (p[0].equals("name")) {
					return ApiClient.updateChildName(getApp(), p[1]);
				} else if (p[0].equals("gender")) {
					return ApiClient.updateChildGender(getApp(), p[1]);
				} else if (p[0].equals("birthday")) {
					return ApiClient.updateChildage(getApp(), p[1]);
				}
				return ApiClient.updateChildPortrait(getApp(), p[1]);
			} catch (Exception e) {
				e.printStackTrace();
				// onProgressUpdate runs on the UI thread before onPostExecute, setting failed so
				// the null Result is never read.
				publishProgress(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			failed = true;
			Toast.makeText(MiChildPage.this, R.string.net_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Result result) {
			if (failed) {
				return;
			}
			// child/put 成功为 10000, child/upload 为 21000, 都带回宝贝的最新资料
			if (("10000".equals(result.getCode()) || "21000".equals(result.getCode()))
					&& result.entity instanceof JSONObject) {
				ChildInfo c = ChildInfo.parse((JSONObject) result.entity);
				// 当前宝贝和用户列表里的宝贝(刷新列表后可能是两个对象)都更新, 返回首页时头部显示新资料
				child.assign(c);
				getCurrentUser().updateBaby(c);
				showChild();
				Toast.makeText(MiChildPage.this, "更新成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MiChildPage.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void delete(View v) {
		new AlertDialog.Builder(this).setMessage("确定删除该宝贝吗？").setNegativeButton("取消", null)
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends the id of the child shown when the deletion is confirmed.
						new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, child.getId());
					}
				}).show();
	}

	class DeleteTask extends AsyncTask<String, Object, Result> {
		boolean failed;

		@Override
		protected Result doInBackground(String... p) {
			try {
				return ApiClient.deleteChildInfo(getApp(), p[0]);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			failed = true;
			Toast.makeText(MiChildPage.this, R.string.net_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Result result) {
			if (failed) {
				return;
			}
			// Only code 10000 counts as deleted; the local list is changed only then.
			if ("10000".equals(result.getCode())) {
				getCurrentUser().removeChild(child.getId());
				// 宝贝列表刷新后把第一个宝贝设为当前宝贝; 没有宝贝时它回到主界面
				Intent intent = new Intent(MiChildPage.this, MiChildList.class);
				intent.putExtra("deleteChild", "deleteChild");
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(MiChildPage.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void back(View v) {
		finish();
	}
}
