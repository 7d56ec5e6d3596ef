/*
 * Describes one image: either a server copy reached by URL or a local file waiting for upload,
 * with its upload state, digests and size. It crosses between components as a Parcelable, written
 * field by field in a fixed order that the CREATOR reads back, and it is also Serializable.
 * parseExist builds entries that hold only the compressed digest, taken from a server list.
 */
package com.elneto.sunny.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片信息: 服务器图片(url)或本地待上传图片(upload_image 表)
 */
public class ImageInfo implements Parcelable, Serializable {

	/**
	 * Java serialization checks this value when reading an object back.
	 */
	private static final long serialVersionUID = 1L;

	private String mId;
	private String mBatchId;
	private String mUrl;
	// 本地路径, GrowDetail.existImage 直接读取
	String mLocalPath;
	private String mCompressPath;
	private int mUploadType;
	private String mEntityId;
	// 0 等待, 1 上传中, 2 暂停/失败, 3 完成
	private int mUpLoadState;
	private String mTime;
	private String mName;
	private String mOriginalMd5;
	private String mCompressedMd5;
	private boolean mCompressed;
	// KB
	private int mSize;
	private int mWidth;
	private int mHeight;
	private String mThumbnailPath;
	private int mOrientation;

	/**
	 * Empty constructor used by parseExist and the CREATOR, which fill the fields afterwards.
	 */
	public ImageInfo() {
	}

	/**
	 * exist_image 数组: [{"md5":"..."}], 服务器已有的图片
	 */
	public static List<ImageInfo> parseExist(JSONArray json) throws Exception {
		// Produces one entry per array element, in array order; an empty array gives an empty
		// list.
		List<ImageInfo> imgs = new ArrayList<ImageInfo>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject j = json.getJSONObject(i);
			ImageInfo img = new ImageInfo();
			// Only the compressed digest is set; getString throws if an element has no md5, which
			// fails the whole parse.
			img.setCompressedMd5(j.getString("md5"));
			imgs.add(img);
		}
		return imgs;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getBatchId() {
		return mBatchId;
	}

	public void setBatchId(String batchId) {
		mBatchId = batchId;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * 服务器只提供一种尺寸, 缩略图即原图地址
	 */
	public String getThumbUrl() {
		return mUrl;
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public void setLocalPath(String localPath) {
		mLocalPath = localPath;
	}

	public String getPrefixLocalPath() {
		return "file://" + mLocalPath;
	}

	public String getCompressPath() {
		return mCompressPath;
	}

	public void setCompressPath(String compressPath) {
		mCompressPath = compressPath;
	}

	public int getUploadType() {
		return mUploadType;
	}

	public void setUploadType(int uploadType) {
		mUploadType = uploadType;
	}

	public String getEntityId() {
		return mEntityId;
	}

	public void setEntityId(String entityId) {
		mEntityId = entityId;
	}

	public int getUpLoadState() {
		return mUpLoadState;
	}

	public void setUpLoadState(int upLoadState) {
		mUpLoadState = upLoadState;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getOriginalMd5() {
		return mOriginalMd5;
	}

	public void setOriginalMd5(String originalMd5) {
		mOriginalMd5 = originalMd5;
	}

	public String getCompressedMd5() {
		return mCompressedMd5;
	}

	public void setCompressedMd5(String compressedMd5) {
		mCompressedMd5 = compressedMd5;
	}

	public boolean isCompressed() {
		return mCompressed;
	}

	public void setCompressed(boolean compressed) {
		mCompressed = compressed;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(int size) {
		mSize = size;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public String getThumbnailPath() {
		return mThumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		mThumbnailPath = thumbnailPath;
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mBatchId);
		dest.writeString(mUrl);
		dest.writeString(mLocalPath);
		dest.writeString(mCompressPath);
		dest.writeInt(mUploadType);
		dest.writeString(mEntityId);
		dest.writeInt(mUpLoadState);
		dest.writeString(mTime);
		dest.writeString(mName);
		dest.writeString(mOriginalMd5);
		dest.writeString(mCompressedMd5);
		// The flag is written as 1 or 0 and read back by comparing with 1.
		dest.writeInt(mCompressed ? 1 : 0);
		dest.writeInt(mSize);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeString(mThumbnailPath);
		dest.writeInt(mOrientation);
	}

	/**
	 * Required by Parcelable; Android uses it to rebuild objects, for example in
	 * getParcelableArrayListExtra.
	 */
	public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {

		@Override
		public ImageInfo createFromParcel(Parcel source) {
			// Reads the fields in the order writeToParcel wrote them; a mismatch would shift every
			// later value.
			ImageInfo img = new ImageInfo();
			img.mId = source.readString();
			img.mBatchId = source.readString();
			img.mUrl = source.readString();
			img.mLocalPath = source.readString();
			img.mCompressPath = source.readString();
			img.mUploadType = source.readInt();
			img.mEntityId = source.readString();
			img.mUpLoadState = source.readInt();
			img.mTime = source.readString();
			img.mName = source.readString();
			img.mOriginalMd5 = source.readString();
			img.mCompressedMd5 = source.readString();
			// Any value other than 1 reads as false.
			img.mCompressed = source.readInt() == 1;
			img.mSize = source.readInt();
			img.mWidth = source.readInt();
			img.mHeight = source.readInt();
			img.mThumbnailPath = source.readString();
			img.mOrientation = source.readInt();
			return img;
		}

		@Override
		public ImageInfo[] newArray(int size) {
			// Returns an array of nulls for the framework to fill.
			return new ImageInfo[size];
		}
	};
}
