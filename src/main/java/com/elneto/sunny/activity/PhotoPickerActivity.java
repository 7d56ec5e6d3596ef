/*
 * Lets the user tick photos in a grid built from the device's full photo list, then returns the
 * ticked set to the caller. onCreate seeds selectedImgs from the incoming selectedImgs extra and
 * reads the maxpic cap. The item click listener toggles membership, and PhotoAdapter redraws each
 * cell's checkbox from that same list. Membership is decided by local path through find, so grid
 * items and selected items need not be the same objects. done hands selectedImgs back with
 * RESULT_OK, while back closes without setting a result.
 */
package com.elneto.sunny.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.utils.PhotoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 从本机相册选择多张图片: 传入 selectedImgs(已选) 和 maxpic(总数上限), 完成时返回 selectedImgs
 */
public class PhotoPickerActivity extends BaseActivity {

    /**
     * Current selection, matched against the grid by local path; it starts as a copy of the
     * caller's list and is what done returns.
     */
    private ArrayList<ImageInfo> selectedImgs;
    private List<ImageInfo> photos;
    /**
     * Upper bound on the selection size, checked only when adding a photo.
     */
    private int maxpic;
    private TextView countTxt;
    private PhotoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        selectedImgs = new ArrayList<ImageInfo>();
        // Parcelled items arrive as new objects, which is why later lookups compare paths rather
        // than relying on object equality with grid items.
        if (getIntent().getParcelableArrayListExtra("selectedImgs") != null) {
            selectedImgs.addAll(getIntent().<ImageInfo>getParcelableArrayListExtra("selectedImgs"));
        }
        // Defaults to 9 when the caller passes no cap.
        maxpic = getIntent().getIntExtra("maxpic", 9);
        countTxt = (TextView) findViewById(R.id.photo_count);
        // Source list for the grid: the photo list stored under the all-pictures album key
        // returned by PhotoUtils.getPhotos.
        photos = PhotoUtils.getPhotos(this).get("所有图片").getPhotoList();
        adapter = new PhotoAdapter();
        GridView grid = (GridView) findViewById(R.id.photo_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageInfo photo = photos.get(position);
                ImageInfo selected = find(photo.getLocalPath());
                // A selected photo is removed even when the cap is reached, and an unselected one
                // is added only below the cap. With maxpic 9 and nine photos chosen, tapping a
                // tenth shows the toast and changes nothing.
                if (selected != null) {
                    selectedImgs.remove(selected);
                } else if (selectedImgs.size() >= maxpic) {
                    Toast.makeText(PhotoPickerActivity.this, "最多只能选择" + maxpic + "张图片", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    selectedImgs.add(photo);
                }
                showCount();
                // Rebinds every visible cell so the checkboxes follow the new selection.
                adapter.notifyDataSetChanged();
            }
        });
        // Shows the starting count, e.g. "2/9" when two images were passed in.
        showCount();
    }

    /**
     * Linear scan comparing local paths. It returns the stored instance, so remove drops that
     * exact object, or null when the photo is not selected.
     */
    private ImageInfo find(String localPath) {
        for (ImageInfo img : selectedImgs) {
            if (img.getLocalPath().equals(localPath)) {
                return img;
            }
        }
        return null;
    }

    private void showCount() {
        countTxt.setText(selectedImgs.size() + "/" + maxpic);
    }

    public void done(View view) {
        // The whole list is sent back, including items the caller passed in; back leaves the
        // result unset, so the caller sees a cancel.
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("selectedImgs", selectedImgs));
        finish();
    }

    public void back(View view) {
        finish();
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are, so the image and the checkbox are both
            // rebound below on every call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_photo_picker, parent, false);
            }
            ImageInfo photo = photos.get(position);
            // Prefers the thumbnail and falls back to the full image when there is none.
            String path = photo.getThumbnailPath() != null ? photo.getThumbnailPath() : photo.getLocalPath();
            ImageLoader.getInstance().displayImage("file://" + path,
                    (ImageView) convertView.findViewById(R.id.photo_image), SunnyApplication.defaultOptions);
            ((CheckBox) convertView.findViewById(R.id.photo_check)).setChecked(find(photo.getLocalPath()) != null);
            return convertView;
        }
    }
}
