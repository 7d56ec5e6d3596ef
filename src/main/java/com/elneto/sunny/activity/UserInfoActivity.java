/*
 * Shows the signed-in user's name, id and avatar, and opens screens to change the name, phone or
 * password. The title row opens a dialog that takes a new avatar from the camera (request 2) or
 * the gallery (request 1). Either image goes to the system crop screen (request 3), which returns
 * a 150x150 bitmap. That bitmap is saved as a JPEG under IMAGE_DIR and uploaded on a background
 * AsyncTask. On success the user's portrait is replaced, the avatar redrawn and app data saved; a
 * successful password change (request 22) logs the user out.
 */
package com.elneto.sunny.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.bean.UserInfo;
import com.elneto.sunny.utils.AvatarUtil;
import com.elneto.sunny.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    private TextView userName;
    private TextView phone;
    private RelativeLayout title;
    private ImageLoader imageLoader;
    /**
     * Target file that the camera app writes into; it is set just before the capture intent and
     * read again when request 2 returns, so it is kept in the instance state in case the activity
     * is recreated while the camera is in front.
     */
    private File cameraFile;
    private ImageView userImg;
    private RelativeLayout userPwd;
    private RelativeLayout userNames;
    private RelativeLayout user_phone;
    /**
     * Absolute path of the JPEG most recently written by saveBitmap; uploadPortrait is handed this
     * path right after the crop result is saved.
     */
    private String filename;
    /**
     * Request code for the password screen, kept apart from the image requests 1, 2 and 3 that
     * share onActivityResult.
     */
    private static final int REQUST_CODE_PWD = 22;

    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // Restores the camera target saved in onSaveInstanceState, so a capture that finishes
        // after recreation can still be found.
        if (savedInstanceState != null) {
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }
        LinearLayout layout = (LinearLayout)findViewById(R.id.user_info);
        userName = (TextView) findViewById(R.id.user_info_names);
        user_phone=(RelativeLayout) findViewById(R.id.user_phone);
        title = (RelativeLayout) findViewById(R.id.user_info_title);
        userImg = (ImageView) findViewById(R.id.user_info_head_img);
        userPwd = (RelativeLayout) findViewById(R.id.user_pwd);
        userNames = (RelativeLayout) findViewById(R.id.user_name);
        String name = getApp().getCurrentUser().getName();
        title.setOnClickListener(this);
        imageLoader = ImageLoader.getInstance();
        // Returning false leaves the touch unconsumed, so the avatar image neither blocks nor
        // handles taps itself; the avatar dialog is opened from the title row.
        userImg.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // The portrait is loaded only when the user has one; otherwise the image from the layout
        // stays.
        if (null != getCurrentUser().getPortrait()) {
            initAvatar();
        }
        userName.setText(name);
        phone = (TextView) findViewById(R.id.user_info_phones);
        // The phone row shows the user's id string.
        String ph = getApp().getCurrentUser().getId();
        phone.setText(ph);
        userNames.setOnClickListener(this);
        user_phone.setOnClickListener(this);
        userPwd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_info_title:
                ShowPickDialog();
            break;
            case R.id.user_pwd:
                Intent intent2 = new Intent(this, ChangePasswordActivity.class);
                // Started for a result so a successful password change can log the user out; the
                // name and phone screens are started plainly, and onResume refreshes the name
                // afterwards.
                startActivityForResult(intent2, REQUST_CODE_PWD);
            break;
            case R.id.user_name:
                Intent intent=new Intent(this,ChangeNameActivity.class);
                startActivity(intent);
            break;
            case R.id.user_phone:
                Intent intent3 = new Intent(this, ChangePhoneActivity.class);
                startActivity(intent3);
            break;
        }
    }

    private void ShowPickDialog( ) {
        // show() runs before setContentView on the dialog window, so the custom layout replaces
        // the content the dialog installs while showing instead of being overwritten by it.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.upload_head_img);
        window.findViewById(R.id.rlCamera).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
                // Without external storage there is nowhere to put the capture file, so a toast is
                // shown and no camera is launched.
                if (!CommonUtils.isExitsSdcard()) {
                    Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraFile = new File(SunnyApplication.IMAGE_DIR, System.currentTimeMillis() + ".jpg");
                // The image folder is created first so the camera app can write the output file
                // there.
                cameraFile.getParentFile().mkdirs();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                startActivityForResult(intent, 2);
            }
        });
        // 选择图片
        window.findViewById(R.id.rlPhoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
                Intent intent;
                // Chooses between a typed GET_CONTENT picker and an ACTION_PICK on external images
                // by SDK level; either result arrives as request 1 with a content Uri.
                if (Build.VERSION.SDK_INT < 2) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                }else {
                    intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }

                startActivityForResult(intent, 1);
            }
        });

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the pending camera target; the matching read is in onCreate.
        outState.putSerializable("cameraFile", cameraFile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so a name changed in ChangeNameActivity appears on return.
        String name = getApp().getCurrentUser().getName();
        userName.setText(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) { // 如果返回数据
            switch (requestCode) {
                case REQUST_CODE_PWD :
                    getApp().logout(getCurrentUser().getId());
                    break;
                case 1: //相册
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        if (selectedImage != null) {
                            startPhotoZoom(selectedImage);
                        }
                    }
                break;
                case 2:
                    // cameraFile can be null or missing if the camera saved nothing, in which case
                    // no crop is started.
                    if (cameraFile != null && cameraFile.exists()) {
                        startPhotoZoom(Uri.fromFile(cameraFile));
                    }
                break;
                case 3:// 取得裁剪后的图片
                    if (data!=null) {
                        // The crop intent asks for return-data, so the cropped bitmap comes back
                        // inline in the "data" extra.
                        Bitmap photo = data.getExtras().getParcelable("data");
                        saveBitmap(photo);
                        uploadPortrait(filename);
                    }
                break;
                default:
                break;
            }

        }
    }

    public  void startPhotoZoom(Uri uri) {
        // Square 1:1 crop frame with 150x150 pixel output, returned inline; the result comes back
        // as request 3.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150); // 输出图片大小
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);

    }


    File cropImageFile;

    /**
     * Writes the bitmap as a quality-100 JPEG into a new file named by the current time in
     * milliseconds; if the file cannot be created or opened it logs and returns without writing.
     */
    public void saveBitmap(Bitmap bitmap) {
        cropImageFile = new File(SunnyApplication.IMAGE_DIR, System.currentTimeMillis() + ".jpg");
        cropImageFile.getParentFile().mkdirs();
        filename = cropImageFile.getAbsolutePath();
        FileOutputStream fOut = null;
        try {
            cropImageFile.createNewFile();
            fOut = new FileOutputStream(cropImageFile);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Latest upload task, kept so back() can cancel it.
     */
    UploadUserPortraitTask mUploadUserPortraitTask;

    class UploadUserPortraitTask extends AsyncTask<String, Object, Result> {
        Context mContext;
        /**
         * Set on the UI thread when doInBackground reports an exception; that run returns a null
         * Result, so onPostExecute must skip it.
         */
        boolean failed;

        public UploadUserPortraitTask(Context context) {
            mContext = context;
        }
        
        @Override
        protected void onPostExecute(Result result) {
            if (!failed) {
                // Only a code equal to the string "21000" counts as success; any other code shows
                // the network error toast.
                if (result.getCode().equals("21000")) {
                    try {
                        // Only the portrait from the parsed user is copied onto the current user.
                        UserInfo user = UserInfo.parse((JSONObject) result.entity);
                        getApp().getCurrentUser().setPortrait(user.getPortrait());
                        initAvatar();
                        getApp().saveSysData();
                        Toast.makeText(mContext, "更新成功", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if(values!=null&&values.length>0){
                if(values[0] instanceof Exception){
                    failed = true;
                    Toast.makeText(UserInfoActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Result doInBackground(String... params) {
            Result mResult = null;
            try {
                // params[0] is the local path of the cropped JPEG; an exception is passed to
                // publishProgress so the UI thread can flag the failure and show a toast.
                mResult = ApiClient.updateUserPortrait(getApp(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(e);
            }
            return mResult;
        }

    }

    public void uploadPortrait(String path) {
        mUploadUserPortraitTask = new UploadUserPortraitTask(this);
        // Runs on the thread-pool executor, so the upload does not queue behind other AsyncTasks
        // on the serial executor.
        mUploadUserPortraitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    public void back(View view) {
        if (mUploadUserPortraitTask != null) {
            // Cancelling means onPostExecute is not called for this task, so no toast or avatar
            // update follows after leaving.
            mUploadUserPortraitTask.cancel(true);
        }
        finish();
    }

    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press goes through back() so a running upload is cancelled; repeated key
        // events fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            back(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 初始化头像
     */
    private void initAvatar() {
        AvatarUtil.setUserAvatar(getApp().getCurrentUser(), userImg);
    }
}
