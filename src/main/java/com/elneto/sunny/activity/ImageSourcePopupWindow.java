/*
 * Shows a full-screen popup with three choices for getting images: take a photo, pick from local
 * storage, or cancel. Each choice starts another activity through startActivityForResult on the
 * hosting activity and then dismisses the popup. Results therefore arrive in that activity's
 * onActivityResult under REQUEST_CODE_CAMERA or REQUEST_CODE_LOCAL. For camera shots the target
 * file is kept in cameraFile, so the host can read it back with getCameraFile. IS_SINGLE_IMG
 * decides whether the gallery choice opens the system picker for one image, or PhotoPickerActivity
 * for several, capped by max_pic_count and seeded with selectedImgs.
 */
package com.elneto.sunny.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;

public class ImageSourcePopupWindow extends PopupWindow {
    /**
     * Request codes the host activity must match in onActivityResult. Both local-pick paths share
     * REQUEST_CODE_LOCAL, so the host cannot tell a single pick from a multi pick by the code
     * alone.
     */
    public static final int REQUEST_CODE_CAMERA = 0x0012;
    public static final int REQUEST_CODE_LOCAL = 0x0013;
    int max_pic_count = 0;
    /**
     * Only read when the gallery button is tapped. selectSinglePicFromLocal clears it again, so it
     * has to be set before every single-image pick.
     */
    public boolean IS_SINGLE_IMG = false;
    public ArrayList<ImageInfo> selectedImgs = new ArrayList<ImageInfo>();
    Activity mActivity;
    private TextView titleTxt;
    /**
     * 相机照相，拍摄的照片存放地址
     */
    private File cameraFile;

    public ImageSourcePopupWindow(Activity activity, View v, int MaxCount, String title) {
        super(activity);
        max_pic_count = MaxCount;
        mActivity = activity;
        View view = View.inflate(mActivity, R.layout.image_source_popwindow, null);
        setAnimationStyle(R.style.popwin_anim_style);
        setWidth(LayoutParams.FILL_PARENT);
        setHeight(LayoutParams.FILL_PARENT);
        setContentView(view);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // ARGB colour with alpha 0x33, i.e. black at roughly 20% opacity, which dims the screen
        // behind the full-size popup.
        setBackgroundDrawable(new ColorDrawable(0x33000000));

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        titleTxt = (TextView) view.findViewById(R.id.title);
        titleTxt.setText(title);

        Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicFromCamera();
                dismiss();
            }
        });
        bt2.setOnClickListener(new View.OnClickListener() {
            // 从本地选择图片
            @Override
            public void onClick(View v) {
                if (IS_SINGLE_IMG) {
                    selectSinglePicFromLocal();
                } else {
                    selectMultiPicFromLocal();
                }
                dismiss();
            }
        });
        bt3.setOnClickListener(new View.OnClickListener() {
            // 取消
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public boolean isIS_SINGLE_IMG() {
        return IS_SINGLE_IMG;
    }

    public void setIS_SINGLE_IMG(boolean iS_SINGLE_IMG) {
        IS_SINGLE_IMG = iS_SINGLE_IMG;
    }

    public ArrayList<ImageInfo> getSelectedImgs() {
        return selectedImgs;
    }

    public void setSelectedImgs(ArrayList<ImageInfo> selectedImgs) {
        this.selectedImgs = selectedImgs;
    }

    public File getCameraFile() {
        return cameraFile;
    }

    /**
     * 照相获取图片
     */
    public void selectPicFromCamera() {
        // Without external storage there is nowhere to write the photo, so the camera is not
        // launched and cameraFile keeps its previous value.
        if (!CommonUtils.isExitsSdcard()) {
            Toast.makeText(mActivity, "SD卡不存在，不能拍照", Toast.LENGTH_SHORT).show();
            return;
        }

        // The file is named by the current millisecond time, so each shot gets a new file. mkdirs
        // creates the image directory if it is missing, and the camera writes the full picture to
        // this path through EXTRA_OUTPUT.
        cameraFile = new File(SunnyApplication.IMAGE_DIR, System.currentTimeMillis() + ".jpg");
        cameraFile.getParentFile().mkdirs();
        mActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(cameraFile)), REQUEST_CODE_CAMERA);
    }

    /**
     * 从本地选择多张图片
     */
    public void selectMultiPicFromLocal() {
        Intent intent = new Intent();
        // The picker receives the current selection under "selectedImgs" and the cap under
        // "maxpic".
        intent.putParcelableArrayListExtra("selectedImgs", selectedImgs);
        intent.putExtra("maxpic", max_pic_count);
        intent.setClass(mActivity, PhotoPickerActivity.class);
        mActivity.startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }

    public void selectSinglePicFromLocal() {
        Intent intent = new Intent();
        // Before KitKat, GET_CONTENT with an image MIME type is used; from KitKat on, PICK against
        // the external images provider is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        mActivity.startActivityForResult(intent, REQUEST_CODE_LOCAL);
        IS_SINGLE_IMG = false;

    }

    public void setTitle(String title) {
        titleTxt.setText(title);
    }

    public void setMaxPicCount(int count) {
        max_pic_count = count;
    }
}
