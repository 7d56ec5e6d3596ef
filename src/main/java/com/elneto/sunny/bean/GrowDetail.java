/*
 * Holds one growth-record post and builds it from server JSON: parse(JSONObject) copies each key
 * it finds into the fields and fills the image, like, audio, comment and child lists, and
 * parse(JSONArray) applies it to every element. The video fields come from the first entry of a
 * "video" array. Nested GrowComment objects are built by their own parse methods from the "reply"
 * array. After parsing, display code reads the fields through the getters, and addLike, setLike
 * and setLikeCount all write the same like counter. Being Serializable, an instance can be written
 * out whole with its lists, provided their element types are serializable too.
 */
package com.elneto.sunny.bean;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrowDetail implements Serializable {
	private String mId;
	private Date mTime;
	private String mNote;
	/**
	 * Public as well as exposed by getImgs; parse adds one ImageInfo per URL string in the "image"
	 * array, and existImage searches it by local path.
	 */
	public ArrayList<ImageInfo> mImgs = new ArrayList<ImageInfo>();
	private ArrayList<AudioInfo> mAudios = new ArrayList<AudioInfo>();
	/**
	 * parse never fills this list; parse sets videoPath and videoImg instead.
	 */
	private ArrayList<VideoInfo> mVideos=new ArrayList<VideoInfo>();
	/**
	 * videoImg and videoPath come from "img_oss_url" and "oss_url" of the first "video" entry, and
	 * stay null when the key or the array is absent.
	 */
	private String videoImg;
	private String videoPath;
	
    /**
     * These start as empty strings rather than null, so a post whose JSON lacks the key still
     * returns "" from its getter.
     */
    private String weight="";
    private String height="";
	private String publicTime="";

	/**
	 * A String.format pattern: the %s argument is wrapped in an HTML font tag with a fixed colour.
	 */
	public static final String TEXT_FORMAT_NO_TARGET = "<font color='#4DD0C8'>%s</font>";
	String location;
	private String position="";
	String mBabyid;
	private ImageInfo mSenderPortrait;
	private String mSender;
	private String mRelation;
	private String mRelationName;
	private String mSenderName;
	private String childName="";
	/**
	 * mLikeCount, mVisitCount and mReplyCount are filled from "count_like", "count_vistor" and
	 * "reply_count"; each stays 0 when its key is absent.
	 */
	private int mLikeCount;
	private int mVisitCount;
	private int mReplyCount;
	private String mVideoUrl="";
	/**
	 * True only when "is_open" is exactly the string "1"; any other value, or a missing key, gives
	 * false.
	 */
	private boolean mIsPublic;
	private int senderGender;
	/**
	 * Stays 0 when "is_video" is missing, and parse also sets 0 when the value cannot be read as
	 * an int.
	 */
	private int isVideo;
	private VideoInfo videoInfo;
	/** 评论 */
	ArrayList<GrowComment> comments = new ArrayList<GrowComment>();
	private ArrayList<LikeInfo> mLikeName=new ArrayList<LikeInfo>();//喜欢的人的集合
	/**
	 * parse fills this from the same "count_vistor" key as mVisitCount, so getCountVistor and
	 * getVisitCount return the same number after parsing.
	 */
	private int countVistor;
	/**
	 * Starts empty, and parse replaces the whole list when "child" is present; hasChild reports
	 * whether it has any entries.
	 */
	List<ChildInfo> mChildren=new ArrayList<ChildInfo>();

	public GrowDetail() {
		super();
	}

	public GrowDetail(String id, Date time, String note) {
		super();
		mId = id;
		mTime = time;
		mNote = note;
	}
	
	

	public String getVideoImg() {
		return videoImg;
	}

	public void setVideoImg(String videoImg) {
		this.videoImg = videoImg;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public int getIsVideo() {
		return isVideo;
	}

	public void setIsVideo(int isVideo) {
		this.isVideo = isVideo;
	}

	public VideoInfo getVideoInfo() {
		return videoInfo;
	}

	public void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}

	public int getSenderGender() {
		return senderGender;
	}

	public void setSenderGender(int senderGender) {
		this.senderGender = senderGender;
	}

	public String getChildName() {
		return childName;
	}

	public void setChildName(String childName) {
		this.childName = childName;
	}

	public String getPublicTime() {
		return publicTime;
	}

	public void setPublicTime(String publicTime) {
		this.publicTime = publicTime;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public ArrayList<VideoInfo> getmVideos() {
		return mVideos;
	}

	public void setmVideos(ArrayList<VideoInfo> mVideos) {
		this.mVideos = mVideos;
	}

	public String getmVideoUrl() {
		return mVideoUrl;
	}

	public void setmVideoUrl(String mVideoUrl) {
		this.mVideoUrl = mVideoUrl;
	}

	public int getCountVistor() {
		return countVistor;
	}

	public void setCountVistor(int countVistor) {
		this.countVistor = countVistor;
	}

	public ImageInfo getSenderPortrait() {
		return mSenderPortrait;
	}


	public ArrayList<LikeInfo> getLikeName() {
		return mLikeName;
	}
	
	
	/**
	 * Joins the like names with commas and no spaces, building the string pairwise; for example,
	 * names A, B and C give "A,B,C", one name gives just that name, and an empty list gives "".
	 */
	public String getLikeFormatString(){
		String result ="";
		for (int i = 0; i < mLikeName.size(); i++) {
			if (i!=0) {
				result+=",";
				result+=mLikeName.get(i).getName();
			}else {
				result = mLikeName.get(i).getName();
			}
		}
		return result;
	}

	public void setmLikeName(ArrayList<LikeInfo> mLikeName) {
		this.mLikeName = mLikeName;
	}
	
	public void addLikeName(LikeInfo likename){
		mLikeName.add(likename);
	}

	public String getRelationName() {
		return mRelationName;
	}

	public void setmRelationName(String mRelationName) {
		this.mRelationName = mRelationName;
	}

	public String getmIsZan() {
		return mIsZan;
	}

	public void setmIsZan(String mIsZan) {
		this.mIsZan = mIsZan;
	}

	private String mIsZan;

	public List<ChildInfo> getChildren() {
		return mChildren;
	}
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public Date getTime() {
		return mTime;
	}

	public void setTime(Date time) {
		mTime = time;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		mNote = note;
	}

	public ArrayList<ImageInfo> getImgs() {
		return mImgs;
	}

	public void setImgs(ArrayList<ImageInfo> imgs) {
		mImgs = imgs;
	}

	public ArrayList<AudioInfo> getAudios() {
		return mAudios;
	}

	public String getSender() {
		return mSender;
	}

	public void setSender(String sender) {
		mSender = sender;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	private String target;

	public String getLocation() {
		return location;
	}

	public void setLocation(String loc) {
		location = loc;
	}

	public String getRelation() {
		return mRelation;
	}

	public ArrayList<GrowComment> getComments() {
		return comments;
	}

	public void setComments(ArrayList<GrowComment> comments) {
		this.comments = comments;
	}

	public String getSenderName() {
		return mSenderName;
	}

	/**
	 * Raises only the counter, leaving mLikeName untouched, so getLikeCount and
	 * getLikeName().size() can differ.
	 */
	public void addLike() {
		++mLikeCount;
	}

	public int getLikeCount() {
		return mLikeCount;
	}
	
	public void setLikeCount(int LikeCout){
		mLikeCount=LikeCout;
	}

	public int getVisitCount() {
		return mVisitCount;
	}

	public void setVisitCount(int visitCount) {
		mVisitCount = visitCount;
	}

	public void setReplyCount(int ReplayCount) {
		mReplyCount = ReplayCount;
	}

	public int getReplyCount() {
		return mReplyCount;
	}

	/**
	 * Any element that fails to parse throws out of the loop, so the caller gets either the whole
	 * list or an exception.
	 */
	public static Collection<? extends GrowDetail> parse(JSONArray grows)
			throws Exception {
		ArrayList<GrowDetail> list = new ArrayList<GrowDetail>();
		for (int i = 0; i < grows.length(); ++i) {
			list.add(parse(grows.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * Every key is optional: a missing key leaves that field at its default, but a key whose value
	 * has the wrong type makes the org.json getter throw.
	 */
	@SuppressLint("SimpleDateFormat") 
	public static GrowDetail parse(JSONObject j) throws Exception {
		GrowDetail detail = new GrowDetail();
		if (j.has("time")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// server time is in seconds, appending "000" turns it into milliseconds
			long time = Long.parseLong(j.getString("time") + "000");
			// Formatting the millisecond value and parsing the text back with the same pattern and
			// time zone gives a Date for that second; for example, "1500000000" becomes
			// 1500000000000 ms.
			String dateString = sdf.format(time);

			detail.mTime = sdf.parse(dateString);
		}
		if (j.has("title")) {
			detail.mNote = j.getString("title");
		}
		if (j.has("growth_id")) {
			detail.mId = j.getString("growth_id");
		}
		if (j.has("user_id")) {
			detail.mSender = j.getString("user_id");
		}
		
		if (j.has("send_name")) {
			detail.mSenderName = j.getString("send_name");
		}
		if (j.has("send_gender")) {
			detail.senderGender = j.getInt("send_gender");
		}
		if (j.has("child_name")) {
			detail.childName = j.getString("child_name");
		}
		if (j.has("count_like")) {
			detail.mLikeCount = j.getInt("count_like");
		}
		if (j.has("weight")) {
			detail.weight = j.getString("weight");
		}
		if (j.has("height")) {
			detail.height = j.getString("height");
		}
		if (j.has("public_time")) {
			detail.publicTime= j.getString("public_time");
		}
		if (j.has("position")) {
			detail.position= j.getString("position");
		}
		if (j.has("count_vistor")) {
			detail.mVisitCount = j.getInt("count_vistor");
		}
		if (j.has("reply_count")) {
			detail.mReplyCount = j.getInt("reply_count");
		}
		if (j.has("is_zan")) {
			detail.mIsZan = j.getString("is_zan");
		}
		if (j.has("is_open")) {
			// Compared as a string, so "1" counts as public whether the server sent it as a number
			// or as text.
			detail.mIsPublic = "1".equals(j.getString("is_open"));
		}
		// The portrait URL is wrapped in an ImageInfo so that it can be shown like the post's own
		// images.
		if (j.has("user_portrait")) {
			ImageInfo img = new ImageInfo();
			img.setUrl(j.getString("user_portrait"));
			detail.mSenderPortrait = img;
		}
		if (j.has("relation")) {
			detail.mRelation = j.getString("relation");
		}
		if (j.has("relation_name")) {
			detail.mRelationName = j.getString("relation_name");
		}
		if (j.has("count_vistor")) {
			detail.countVistor = j.getInt("count_vistor");
		}
		if (j.has("image")) {
			JSONArray imgs = j.getJSONArray("image");
			for (int i = 0; i < imgs.length(); ++i) {
				ImageInfo img = new ImageInfo();
				img.setUrl(imgs.getString(i));
				detail.mImgs.add(img);
			}
		}
		// Each like entry must be a JSON object; its missing keys leave the LikeInfo fields null.
		// It repeats the per-entry logic of LikeInfo.parse but adds the entries to this post's
		// existing list.
		if (j.has("like")) {
			JSONArray like=j.getJSONArray("like");
   		    for (int i = 0; i < like.length(); i++) {
				LikeInfo likeInfo=new LikeInfo();
				JSONObject l = like.getJSONObject(i);
				if (l.has("user_id")) {
					likeInfo.likeId = l.getString("user_id");
				}
				if (l.has("name")) {
					likeInfo.mName = l.getString("name");
				}
				if (l.has("user_portrait")) {
					likeInfo.imgUrl = l.getString("user_portrait");
				}
				detail.mLikeName.add(likeInfo);
			}
		}
		
		// Each audio entry is an object; "audio_url", "length" and "size" map to m_file, m_length
		// and m_size, and a missing key leaves that field at its default.
		if (j.has("audio")) {
			JSONArray audios = j.getJSONArray("audio");
			for (int i = 0; i < audios.length(); ++i) {
				AudioInfo audio = new AudioInfo();
				JSONObject a = audios.getJSONObject(i);
				if (a.has("audio_url")) {
					audio.m_file = a.getString("audio_url");
				}
				if (a.has("length")) {
					audio.m_length = a.getInt("length");
				}
				if (a.has("size")) {
					audio.m_size = a.getInt("size");
				}
				detail.mAudios.add(audio);
			}
		}
		// The try block keeps a bad "is_video" value from failing the whole parse; isVideo falls
		// back to 0.
		if(j.has("is_video")){
			try {
				detail.isVideo = j.getInt("is_video");
			} catch (Exception e) {
				detail.isVideo = 0;
			}
			
		}
		if(j.has("video")){
			JSONArray jv = j.getJSONArray("video");
			// Only the first element of the array is read, and an empty array leaves both video
			// fields null.
			if(jv.length()>0){
				JSONObject jo = (JSONObject) jv.get(0);
				if(jo.has("oss_url")){
					detail.videoPath = jo.getString("oss_url");
				}
				if(jo.has("img_oss_url")){
					detail.videoImg = jo.getString("img_oss_url");
				}
			}
		}
		if (j.has("reply")) {
			// Clearing before addAll replaces any earlier comments instead of appending to them;
			// one bad reply entry throws out of the whole parse.
			detail.comments.clear();
			detail.comments.addAll(GrowComment.parse(j
					.getJSONArray("reply")));
		}
		if (j.has("child")) {
			detail.mChildren= ChildInfo.parse(j.getJSONArray("child"));
		}
		return detail;
	}

	/**
	 * Writes the same counter as setLikeCount and addLike.
	 */
	public void setLike(int like) {
		mLikeCount = like;
	}

	public boolean hasChild(){
		return mChildren.size()>0;
	}
	
	/**
	 * Compares each image's mLocalPath with filePath ignoring case and returns true at the first
	 * match; an empty image list gives false.
	 */
	public boolean existImage(String filePath){
		for(int i = 0;i<mImgs.size();i++){
			ImageInfo img = mImgs.get(i);
			if(img.mLocalPath.equalsIgnoreCase(filePath)){
				return true;
			}
		}
		return false;
	}
	
	public boolean isPublic() {
		return mIsPublic;
	}
	public void setPublic(boolean isPublic) {
		this.mIsPublic = isPublic;
	}


	/**
	 * One reply on a post. Unlike the post parser, its parse needs every key except
	 * "send_portrait".
	 */
	public static class GrowComment implements Serializable {
		private String content;
		private String replyId;public String getReplyId() {
			return replyId;
		}

		public void setReplyId(String replyId) {
			this.replyId = replyId;
		}
		public ImageInfo getReplyImg() {
			return replyImg;
		}

		public void setReplyImg(ImageInfo replyImg) {
			this.replyImg = replyImg;
		}

		private ImageInfo replyImg;
		private String senderName;
		private String targetName;
		private String mId;
		private String mGrowId;
		private String sender;
		private String target;
		private Date time;

		public String getSenderName() {
			return senderName;
		}

		public void setSenderName(String senderName) {
			this.senderName = senderName;
		}

		public String getTargetName() {
			return targetName;
		}

		public void setTargetName(String targetName) {
			this.targetName = targetName;
		}

		public String getSender() {
			return sender;
		}

		public void setSender(String sender) {
			this.sender = sender;
		}

		public String getTarget() {
			return target;
		}

		public void setTarget(String target) {
			this.target = target;
		}

		public Date getTime() {
			return time;
		}

		public void setTime(Date time) {
			this.time = time;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		/**
		 * content, both sender and target ids and names, reply_id and time must all be present,
		 * because org.json's getString throws on a missing key, and that aborts the post's parse
		 * as well.
		 */
		public static GrowComment parse(JSONObject j) throws Exception {
			GrowComment reply = new GrowComment();

			reply.content = j.getString("content");
			reply.sender = j.getString("user_id_send");
			reply.senderName = j.getString("user_name_send");
			reply.targetName = j.getString("user_name_reply");
			reply.target = j.getString("user_id_reply");
			reply.replyId=j.getString("reply_id");
			if(j.has("send_portrait")){
				ImageInfo img = new ImageInfo();
				img.setUrl(j.getString("send_portrait"));
				reply.replyImg = img;
			}
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// Uses the same seconds-to-milliseconds step and format/parse round trip as the post
			// time.
			long time = Long.parseLong(j.getString("time") + "000");
			String dateString = sdf.format(time);
			reply.time = sdf.parse(dateString);
			return reply;
		}

		/**
		 * Keeps the array's order; the first failing element throws, and no partial list is
		 * returned.
		 */
		public static List<GrowComment> parse(JSONArray a) throws Exception {
			List<GrowComment> comments = new ArrayList<GrowComment>();
			for (int i = 0; i < a.length(); i++) {
				comments.add(GrowComment.parse(a.getJSONObject(i)));
			}
			return comments;
		}

	}

}
