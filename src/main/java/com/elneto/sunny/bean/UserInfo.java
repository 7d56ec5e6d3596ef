/*
 * Holds a user's account fields, role code, portrait and children, built from JSON by the two
 * parse methods. The single-object parse can also push the session id and the chosen current child
 * into the SunnyApplication passed in, reading the default child id from it first. The array parse
 * builds a UserList of lighter entries without children or session handling. The current child is
 * shared state set by addChild, setDefaultChild, setMyChild and getMyDefaultChild, and handed to
 * the application after parsing.
 */
package com.elneto.sunny.bean;

import com.elneto.sunny.SunnyApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfo {

	//account id , such as phone no
	private String mId;
	//user name, which is shown in GUI
	private String mName;

	private ImageInfo mPortrait = new ImageInfo();

	//unique id , used internally
	private String mUserId;
	public String getUnitId() {
		return unitId;
	}
	public void setUnitId(String unitid) {
		this.unitId = unitid;
	}

	public String getUnitName() {
		return unitName;
	}
	public void setUnitName(String unitname) {
		this.unitName = unitname;
	}
	private String unitId;
	private String unitName;
	/**
	 * Role codes compared against mUserType; "1" and "2" make a parent, and isFamily also accepts
	 * "3" to "7" and a null type.
	 */
	public static final String USER_TYPE_TEACHER = "11";
	public static final String USER_TYPE_UNKNOWN = "0";
	public static final String USER_TYPE_MANAGER= "12";//园长
	public static final String USER_TYPE_SCHOOL_MANAGER_STRING = "13";//院长
	public static final String USER_TYPE_FATHER = "1";
	public static final String USER_TYPE_MOTHER = "2";
	private String mUserType;
	// current child
	ChildInfo mCurrentChild;
	// list of children
	List<ChildInfo> mChildren = new ArrayList<ChildInfo>();
	
	public String getUserId() {
		return mUserId;
	}

	public List<ChildInfo> getChildren() {
		return mChildren;
	}
	/**
	 * Also makes the added child current, so the newest child becomes selected.
	 */
	public void addChild(ChildInfo child){
		mChildren.add(child);
		mCurrentChild=child;
	}
	/**
	 * Matches by the child's id and leaves mCurrentChild untouched, even if it pointed at a
	 * removed child.
	 */
	public void removeChild(String id){
		for(int i=0;i<mChildren.size();i++){
			if(mChildren.get(i).getId().equals(id)){
				mChildren.remove(i);
			}
		}
	}
	public void setChildren(List<ChildInfo> children) {
		this.mChildren = children;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public ImageInfo getPortrait() {
		return mPortrait;
	}
	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getUserType(){
		return mUserType;
	}
	public void setUserType(String utype){
		mUserType=utype;
	}
	private int gender;


	public int getGender() {
		return gender;
	}

	public void setGender(int gender){
		this.gender = gender;
	}

	public boolean isFather() {
		return USER_TYPE_FATHER.equals(mUserType);
	}

	public boolean isMother() {
		return USER_TYPE_MOTHER.equals(mUserType);
	}
	public boolean isParent(){
		return isFather() || isMother();
	}
	/**
	 * A null type counts as family, so a user parsed without "utype" still gets its children read
	 * in parse; "0", which clear sets, does not count.
	 */
	public boolean isFamily(){
		return mUserType == null || isFather() || isMother()
		|| mUserType.equals("3")  // 祖父
		|| mUserType.equals("4") // 祖母
		|| mUserType.equals("5")  // 外祖父
		|| mUserType.equals("6") // 外祖母
		|| mUserType.equals("7"); // 其它
	}
	public static UserInfo parse(JSONObject c) throws Exception {
		return parse(null, c);
	}
	/**
	 * When both "uid" and "phone" are present, "phone" is read later and wins for mId. Children
	 * are read from "data" only for family users. When an app is given, the stored default child
	 * id picks the current child, falling back to the first child, and that child is handed back
	 * to the app.
	 */
	public static UserInfo parse(SunnyApplication app, JSONObject c) throws Exception {
		UserInfo user = new UserInfo();
		if(c.has("user_name")){
			user.mName= c.getString("user_name");
		}
		if(c.has("uid")){
			user.mId=c.getString("uid");
		}
		if(c.has("user_id")){
			user.mUserId=c.getString("user_id");
		}

		if(c.has("portrait")){
			ImageInfo img=new ImageInfo();
			img.setUrl(c.getString("portrait"));
			user.mPortrait=img;
		}
		if (c.has("utype")) {
			user.mUserType = c.getString("utype");
		}
		
		// The session id is not kept on the user; it only reaches the app and is dropped when app
		// is null.
		if(c.has("sid")){
			String sid = c.getString("sid");
			if(app!=null)
				app.setSid(sid);
		}
		
		if(c.has("phone")){
			user.mId=c.getString("phone");
		}
		if(c.has("gender")){
			user.gender=c.getInt("gender");
		}
		if (c.has("bureau_chat")) {
			user.bureau_chat=c.getInt("bureau_chat");
		}
		if (c.has("teacher_gender")) {
			user.teacherGender=c.getInt("teacher_gender");
		}
		if(c.has("data") && user.isFamily()){
			JSONArray children=c.getJSONArray("data");
			user.setChildren(ChildInfo.parse(children));
			if(app!=null){
				String defaultChildId = app.getDefaultChild();
				user.setDefaultChild(defaultChildId);
				app.setCurrentChild(user.mCurrentChild);
			}
		}
		return user;
	}
	
	
	/**
	 * The loop has no break, so the last child with a matching id becomes current. If none
	 * matches, it falls back to index 0; with an empty list mCurrentChild keeps its earlier value.
	 */
	public void setDefaultChild(String childId) {
		boolean found = false;
		for(ChildInfo c: mChildren){
			if(c.getId().equals(childId)){
				found = true;
				mCurrentChild = c;
			}
		}
		
		if(!found){
			setMyChild(0);
		}
	}

	public boolean isMyChild(String childId) {
		boolean found = false;
		for(int i=0; i<mChildren.size(); i++){
			if(mChildren.get(i).getId().equals(childId)){
				found = true;
				break;
			}
		}
		return found;
	}
	
	public boolean isMyChild(ChildInfo child) {
		boolean found = false;
		for(int i=0; i<mChildren.size(); i++){
			if(mChildren.get(i).getId().equals(child.getId())){
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * An index outside 0..size-1 is ignored and the existing current child, possibly null, is
	 * returned; e.g. index 2 on a two-child list changes nothing.
	 */
	public ChildInfo setMyChild(int index) {
		if(index>=0 && index<mChildren.size()){
			mCurrentChild = mChildren.get(index);
		}
		
		return mCurrentChild;
	}

	/**
	 * Here "uid" is read after "phone", so it wins for mId, the reverse of the single-object
	 * parse; "user_name" likewise overrides "name". Entries carry unit fields but no children, and
	 * no session id is read.
	 */
	public static UserList parse(JSONArray json) throws Exception {
		UserList users = new UserList();

		for(int i=0; i<json.length(); i++){
			UserInfo user = new UserInfo();
			JSONObject j = json.getJSONObject(i);

			if(j.has("phone")){
				user.mId = j.getString("phone");
			}
			if(j.has("uid")){
				user.mId = j.getString("uid");
			}
			if(j.has("name")){
				user.mName = j.getString("name");
			}
			if(j.has("utype")){
				user.mUserType = j.getString("utype");
			}

			if(j.has("user_id")){
				user.mUserId = j.getString("user_id");
			}
			if(j.has("gender")){
				user.gender = j.getInt("gender");
			}
			if(j.has("portrait")){
				ImageInfo img = new ImageInfo();
				img.setUrl(j.getString("portrait"));
				user.mPortrait = img;
			}
			if(j.has("user_name")){
				user.mName = j.getString("user_name");
			}
			if(j.has("unit_id")){
				user.unitId = j.getString("unit_id");
			}
			if(j.has("unit_name")){
				user.unitName = j.getString("unit_name");
			}
			users.add(user);
		}

		return users;
	}

	private ChildInfo mLastViewAppliedChild;
	public ChildInfo getLastViewAppliedChild() {
		return mLastViewAppliedChild;
	}
	public void setLastViewAppliedChild(ChildInfo child){
		mLastViewAppliedChild = child;
	}
	public boolean couldJumpMainPage() {
		return isFamily()
				&& hasChild();
	}
	public boolean hasChild() {
		return mChildren.size()>0;
	}
	/**
	 * Picks the first child when none is current yet; returns null only when there are no children
	 * and none was set.
	 */
	public ChildInfo getMyDefaultChild(){

		if(mCurrentChild==null && mChildren.size()>0)
			mCurrentChild = mChildren.get(0);

		return mCurrentChild;
	}
	public void setPortrait(ImageInfo portrait) {
		mPortrait = portrait;

	}
	/**
	 * Sets the type to "0" rather than null, so isFamily turns false; children, portrait, gender
	 * and unit fields are kept.
	 */
	public void clear() {
		mId = null;
		mName = null;
		mUserType = USER_TYPE_UNKNOWN;
		mUserId = null;
		mCurrentChild = null;
	}

	/**
	 * Both the account id and the internal user id must be set; the name is not checked.
	 */
	public boolean valid() {
		return mId!=null && mUserId!=null;
	}
	public void setUserId(String userId) {
		mUserId = userId;
	}
	public static class UserList extends ArrayList<UserInfo>{
		private static final long serialVersionUID = 1L;
		public List<String> getIds(){
			List<String> ids = new ArrayList<String>();
			for(int i=0; i<this.size(); i++){
				ids.add(this.get(i).mId);
			}
			return ids;
		}
		/**
		 * Returns the first entry whose account id equals id, or null when none does.
		 */
		public UserInfo getUserById(String id) {
			for(int i=0; i<this.size();i++){
				if(get(i).getId().equals(id))
					return get(i);
			}
			
			return null;
		}
	}
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("user : "+getName()+"\n ");
		b.append("\t id : "+getId()+"\n ");
		b.append("\t userid: "+getUserId()+"\n ");
		b.append("\t children ("+mChildren.size()+"): \n ");
		for(ChildInfo child : mChildren){
			b.append("\t\t child : "+child.getName()+"\n ");
			b.append("\t\t \t \tid : "+child.getId()+"\n ");
			b.append("\n");
		}
		return b.toString();
	}
	private int bureau_chat;
	private int teacherGender;


	/**
	 * Copies the given child's data into the first stored child with the same id via assign; a
	 * null child or an unknown id changes nothing.
	 */
	public void updateBaby(ChildInfo child) {
		if(child==null)
			return;

		Iterator<ChildInfo> iterator = mChildren.iterator();
		while(iterator.hasNext()){
			ChildInfo c = iterator.next();
			if(c.getId().equals(child.getId())){
				c.assign(child);
				break;
			}
		}
	}
}
