/*
 * Collects a new child's details, checks them and submits them through CreateChildTask; on success
 * the child becomes the current and default child and the user and session are saved. The static
 * helpers are shared with MiChildPage: showPickDialog starts the camera or gallery, portraitResult
 * passes either image to a crop activity and then writes the crop to a JPEG file whose path it
 * returns, and pickDate opens a date picker seeded from a yyyyMMdd string.
 */
package com.elneto.sunny.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 添加宝贝: 头像、姓名、性别、生日、与宝贝的关系, 可邀请另一位家长。
 * 头像的拍照/相册 → 裁剪 → 保存文件与 UserInfoActivity 相同, MiChildPage 也用这里的方法。
 */
public class MiCreateChildInfo extends BaseActivity {
	// 关系代码为下标+1: 1 爸爸, 2 妈妈, 3-6 祖辈, 7 其他
	static final String[] RELATIONS = {"爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆", "其他"};

	private EditText name;
	private EditText parentPhone;
	private RadioGroup gender;
	private TextView birthdayText;
	private ImageView portrait;
	private Spinner relation;
	private Spinner parentRelation;
	/**
	 * yyyyMMdd from the date picker; null until a date is picked, which save rejects.
	 */
	private String birthday;
	/**
	 * Path of the cropped portrait file, set only by a crop that was saved.
	 */
	private String portraitPath;
	/**
	 * Camera output target, saved across recreation as in MiChildPage.
	 */
	private File cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mi_create_child_info);
		if (savedInstanceState != null) {
			cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
		}
		name = (EditText) findViewById(R.id.create_child_name);
		parentPhone = (EditText) findViewById(R.id.create_child_parent_phone);
		gender = (RadioGroup) findViewById(R.id.create_child_gender);
		birthdayText = (TextView) findViewById(R.id.create_child_birthday);
		portrait = (ImageView) findViewById(R.id.create_child_portrait);
		relation = (Spinner) findViewById(R.id.create_child_relation);
		parentRelation = (Spinner) findViewById(R.id.create_child_parent_relation);
		// Spinner positions map to relation codes as position + 1.
		relation.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, RELATIONS));
		parentRelation.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, RELATIONS));
		// Position 1 preselects 妈妈 (code 2) for the invited parent, while the user's own relation
		// starts at 爸爸.
		parentRelation.setSelection(1);
	}

	public void pickPortrait(View v) {
		cameraFile = new File(SunnyApplication.IMAGE_DIR, System.currentTimeMillis() + ".jpg");
		showPickDialog(this, cameraFile);
	}

	public void pickBirthday(View v) {
		pickDate(this, birthday, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				birthday = String.format("%04d%02d%02d", year, month + 1, day);
				birthdayText.setText(birthday);
			}
		});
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
			String path = portraitResult(this, requestCode, data, cameraFile);
			if (path != null) {
				portraitPath = path;
				// The saved crop is decoded from its file for the preview.
				portrait.setImageBitmap(BitmapFactory.decodeFile(path));
			}
		}
	}

	public void save(View v) {
		// Checks run in the order name, birthday, portrait, and only the first missing item is
		// reported.
		String n = name.getText().toString().trim();
		if (TextUtils.isEmpty(n)) {
			Toast.makeText(this, "请输入宝贝的名字", Toast.LENGTH_SHORT).show();
		} else if (birthday == null) {
			Toast.makeText(this, "请选择宝贝的生日", Toast.LENGTH_SHORT).show();
		} else if (portraitPath == null) {
			// createChild 上传头像文件, 没有文件无法创建
			Toast.makeText(this, "请设置宝贝的头像", Toast.LENGTH_SHORT).show();
		} else {
			// Any state other than the girl button checked, including none checked, sends 1.
			String g = gender.getCheckedRadioButtonId() == R.id.create_child_girl ? "2" : "1";
			// Arguments are positional: name, gender, birthday, portrait path, own relation code,
			// invited parent's phone (may be empty), invited parent's relation code;
			// doInBackground passes p[0] to p[6] in this order.
			new CreateChildTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, n, g, birthday, portraitPath,
					String.valueOf(relation.getSelectedItemPosition() + 1), parentPhone.getText().toString().trim(),
					String.valueOf(parentRelation.getSelectedItemPosition() + 1));
		}
	}

	class CreateChildTask extends AsyncTask<String, Object, Result> {
		boolean failed;

		@Override
		protected Result doInBackground(String... p) {
			try {
				return ApiClient.createChild(getApp(), p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
			} catch (Exception e) {
				e.printStackTrace();
				// Sets failed on the UI thread ahead of onPostExecute, which then skips the null
				// Result.
				publishProgress(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			failed = true;
			Toast.makeText(MiCreateChildInfo.this, R.string.net_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Result result) {
			if (failed) {
				return;
			}
			if ("10000".equals(result.getCode()) && result.entity instanceof JSONObject) {
				// 新宝贝成为当前和默认宝贝, 回到主界面后显示它的成长记
				ChildInfo child = ChildInfo.parse((JSONObject) result.entity);
				getCurrentUser().addChild(child);
				getApp().setCurrentChild(child);
				getApp().saveDefaultChild(child.getId());
				// The user, now holding the new child, is written to the database with the current
				// session.
				getApp().saveSysData();
				Toast.makeText(MiCreateChildInfo.this, "创建成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(MiCreateChildInfo.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void back(View v) {
		finish();
	}

	/** 拍照(请求 2, 写入 cameraFile)或从相册选择(请求 1), 结果交给 portraitResult */
	static void showPickDialog(final Activity act, final File cameraFile) {
		final AlertDialog alertDialog = new AlertDialog.Builder(act).create();
		// The custom layout is set after show(), since AlertDialog installs its own content when
		// first shown.
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.upload_head_img);
		window.findViewById(R.id.rlCamera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				if (!CommonUtils.isExitsSdcard()) {
					Toast.makeText(act, "SD卡不存在，不能拍照", Toast.LENGTH_SHORT).show();
					return;
				}
				// The camera app writes the full photo to cameraFile through EXTRA_OUTPUT, so its
				// folder must exist first.
				cameraFile.getParentFile().mkdirs();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
				act.startActivityForResult(intent, 2);
			}
		});
		window.findViewById(R.id.rlPhoto).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				act.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
			}
		});
	}

	/**
	 * 请求 1/2 的图片交给裁剪(请求 3, 150x150); 裁剪结果存为 JPEG, 返回文件路径, 其它情况返回 null
	 */
	static String portraitResult(Activity act, int requestCode, Intent data, File cameraFile) {
		Uri uri = null;
		// A gallery result carries the picked image URI in data.
		if (requestCode == 1 && data != null) {
			uri = data.getData();
		} else if (requestCode == 2 && cameraFile != null && cameraFile.exists()) {
			uri = Uri.fromFile(cameraFile);
		} else if (requestCode == 3 && data != null) {
			// With return-data set, the crop comes back as a Bitmap in the extras under data.
			Bitmap photo = data.getExtras().getParcelable("data");
			File file = new File(SunnyApplication.IMAGE_DIR, System.currentTimeMillis() + ".jpg");
			file.getParentFile().mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(file);
				// Quality 100 JPEG into a new timestamped file; on any error the exception is
				// logged and uri is still null, so null is returned.
				photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				return file.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (uri != null) {
			// Crop request: 1:1 aspect, 150x150 output, bitmap returned in the result Intent under
			// request code 3.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			intent.putExtra("return-data", true);
			act.startActivityForResult(intent, 3);
		}
		// Reached after starting the crop for gallery or camera results, for other request codes
		// and when saving the crop failed.
		return null;
	}

	/** 日期选择, 从 yyyyMMdd 的日期(没有时从今天)开始 */
	static void pickDate(Activity act, String yyyyMMdd, DatePickerDialog.OnDateSetListener listener) {
		// Starts at today; a null or unparsable string leaves today in place.
		Calendar c = Calendar.getInstance();
		try {
			if (yyyyMMdd != null) {
				c.setTime(new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Calendar months are zero-based like DatePickerDialog's, so they pass straight through.
		new DatePickerDialog(act, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}
}
