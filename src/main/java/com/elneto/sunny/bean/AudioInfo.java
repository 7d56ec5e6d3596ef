/*
 * Holds one audio record: a file path, an id, batch and entity ids, an upload type, a length and a
 * size. It can be passed between Android components through a Parcel or serialized as a Java
 * object. getFile/setFile and getM_file/setM_file read and write the same m_file field.
 * writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package com.elneto.sunny.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 音频信息
 * 
 */
public class AudioInfo implements Parcelable, Serializable {
	/**
	 * Returns the same m_file value as getFile; the two accessor pairs are interchangeable.
	 */
	public String getM_file() {
		return m_file;
	}
	public void setM_file(String m_file) {
		this.m_file = m_file;
	}
	public int getM_size() {
		return m_size;
	}
	public void setM_size(int m_size) {
		this.m_size = m_size;
	}

	public int m_size;
	

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public int getUploadType() {
		return uploadType;
	}

	public void setUploadType(int uploadType) {
		this.uploadType = uploadType;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	private String batchId;
	private String entityId;
	private int uploadType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	String id;

	String m_file;

	public void setFile(String filePath) {
		m_file = filePath;
	}

	public String getFile() {
		return m_file;
	}

	int m_length;

	public void setLength(int len) {
		m_length = len;
	}

	public int getLength() {
		return m_length;
	}

	/**
	 * Returns 0 because the parcel holds only strings and ints and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(id);
		out.writeString(m_file);
		out.writeString(batchId);
		out.writeString(entityId);
		out.writeInt(m_length);
		out.writeInt(m_size);
		out.writeInt(uploadType);
	}

	/**
	 * Android finds this field by its exact name, CREATOR, when it rebuilds an AudioInfo from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<AudioInfo> CREATOR = new Parcelable.Creator<AudioInfo>() {
		public AudioInfo createFromParcel(Parcel p) {
			return new AudioInfo(p);
		}

		public AudioInfo[] newArray(int size) {
			return new AudioInfo[size];
		}
	};

	/**
	 * Fields must be read back in exactly the order writeToParcel writes them: four strings, then
	 * three ints. Reordering either side alone scrambles the values.
	 */
	public AudioInfo(Parcel in) {
		id = in.readString();
		m_file = in.readString();
		batchId = in.readString();
		entityId = in.readString();
		m_length = in.readInt();
		m_size = in.readInt();
		uploadType = in.readInt();
	}

	/**
	 * Leaves every string null and every int 0; callers fill the fields through the setters.
	 */
	public AudioInfo() {
	}
}
