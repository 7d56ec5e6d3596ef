/*
 * Binds a list of ChildInfo records to list rows, inflating child_info_item once per row and
 * caching its subviews in a ViewHolder kept as the view's tag so recycled rows skip the lookups.
 * getCount follows the list's size. getView fills the name, gender icon, formatted age and
 * portrait, and shows the edit button for creators. The portrait is loaded through the shared
 * ImageLoader with the application's default child options. getItem and getItemId both return the
 * position, not the record.
 */
package com.elneto.sunny.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.tools.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChildlistAdapter extends BaseAdapter implements ListAdapter {
	/**
	 * Replaced by the constructor's list, so the adapter reads the caller's list directly.
	 */
	List<ChildInfo> childlist = new ArrayList<ChildInfo>(); 
	 private LayoutInflater inflater;
	Context mContext;

	List <String> ImgUrlList;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ViewHolder holder;
	private ImageView child_arrow;
	public ChildlistAdapter(Context context,List<ChildInfo> childList) {
		this.inflater = LayoutInflater.from(context);
        this.mContext = context;
		this.childlist = childList;
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions();
		
	}

	@Override
	public int getCount() {
		return childlist.size();
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		// A null view means no row to recycle, so one is inflated and its subviews found once;
		// otherwise the cached holder is reused.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.child_info_item, null);
			holder.name = (TextView) view.findViewById(R.id.textview_listview_name);
			holder.gender = (ImageView) view.findViewById(R.id.textview_listview_gender);
			holder.img = (ImageView) view.findViewById(R.id.imageview_listview_img);
			holder.edit_img = (ImageView) view.findViewById(R.id.child_edit_button);
			holder.check = (TextView)view.findViewById(R.id.childlist_check);
			holder.age = (TextView)view.findViewById(R.id.childlist_age);
			holder.arrow = (ImageView)view.findViewById(R.id.child_arrow);
			view.setTag(holder);
		}

		else {
			holder = (ViewHolder) view.getTag();
		}
		final ChildInfo childinfo = childlist.get(pos);
		
		holder.name.setText(childinfo.getName());
		String genders = childinfo.getGender();
		// Gender "1" selects the boy icon and "2" the girl icon; with any other value this method
		// sets no icon, so a recycled row keeps the one it had.
		if(genders.equals("1")){
			holder.gender.setImageResource(R.drawable.boy_list);
		}
		else if(genders.equals("2")){
			holder.gender.setImageResource(R.drawable.girl_list);
		}
		if(childinfo.getIsCreator()!=null&&childinfo.getIsCreator().equals("1")&&childinfo.getmParentInfo().size() < 2){
		}
		
		holder.age.setText(childinfo.getFormatAge());
		String imgURL = childinfo.getPortrait().getUrl();
		imageLoader.displayImage(imgURL, holder.img, SunnyApplication.defaultChildOptions);
		
		// The null check comes first so equals is only called on a value. The else branch hides
		// the button again, because a recycled row may have shown it for a creator.
		if(childinfo.getIsCreator()!=null&&childinfo.getIsCreator().equals("1")){
			holder.edit_img.setVisibility(View.VISIBLE);
		}else{
			holder.edit_img.setVisibility(View.GONE);
		}
		

		return view;
	}

	
	public class ViewHolder {
		 TextView name;
		 ImageView gender;
		 ImageView img;
		 ImageView edit_img;
		 TextView check;
		 TextView age;
		 ImageView arrow;
	}
}
