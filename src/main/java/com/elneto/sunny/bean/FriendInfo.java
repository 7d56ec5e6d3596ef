/*
 * Turns a server JSON array of friend records into FriendInfo objects and answers role questions
 * from each record's numeric utype. Parents carry a list of small ChildInfo entries that hold only
 * a name and id, and getChildNameFormatString joins them for display. Teachers and managers carry
 * a class name instead. A missing key leaves its field at the default, so a record with no utype
 * counts as USER_TYPE_UNKNOWN.
 */
package com.elneto.sunny.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的好友Item
 * 1. 教师或校长，className表示班级名
 * 2. 家长，childinfo数组存放的是所有孩子的信息,逗号连接
 */
public class FriendInfo {
    /**
     * These are utype values. Values 3 to 7 have no constant, but isFamily still treats them as
     * family.
     */
    public static final int USER_TYPE_UNKNOWN = 0;
    public static final int USER_TYPE_FATHER = 1;
    public static final int USER_TYPE_MOTHER = 2;
    public static final int USER_TYPE_TEACHER = 11;
    public static final int USER_TYPE_MANAGER = 12;

    private String userId;
    private String name;
    private String phone;
    private String portraitUrl;
    private String className;
    /**
     * Starts as an empty list so getChildNameFormatString and getChildinfo work on friends that
     * have no child key.
     */
    private ArrayList<ChildInfo> childinfo = new ArrayList<ChildInfo>();
    private int utype;
    private int gender;

    /**
     * Each record has its own try. A JSONException anywhere in a record drops the whole record,
     * for example a non-object element, a non-int utype or gender, or a bad child array. The other
     * records are kept in input order.
     */
    public static List<FriendInfo> parse(JSONArray jsonArray) {
        List<FriendInfo> friends = new ArrayList<FriendInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                FriendInfo info = new FriendInfo();
                if (json.has("user_id")){
                    info.userId = json.getString("user_id");
                }
                if (json.has("name")) {
                    info.name = json.getString("name");
                }
                if (json.has("phone")) {
                    info.phone = json.getString("phone");
                }
                if(json.has("portrait")) {
                    String portrait = json.getString("portrait");
                    // A portrait of "0" is stored as null, so callers see no portrait URL.
                    if (portrait.equals("0")) {
                        info.portraitUrl = null;
                    } else {
                        info.portraitUrl = portrait;
                    }
                }

                if (json.has("utype")) {
                    info.utype = json.getInt("utype");
                }
                // 如果是家长
                if (json.has("child")) {
                    JSONArray childArray = json.getJSONArray("child");
                    for (int ii = 0; ii < childArray.length(); ii++) {
                        // Uses the public ChildInfo constructor, so each entry gets an empty
                        // background image. Only name and mId are filled from the child object.
                        ChildInfo child = new ChildInfo();
                        JSONObject childObject = childArray.getJSONObject(ii);
                        if (childObject.has("name")) {
                            child.name = childObject.getString("name");
                        }
                        if (childObject.has("child_id")) {
                            child.mId = childObject.getString("child_id");
                        }
                        info.childinfo.add(child);
                    }
                }
                // 如果是老师或者教务老师
                if (json.has("class_name")) {
                    info.className = json.getString("class_name");
                }
                if(json.has("gender")){
                    info.gender = json.getInt("gender");
                }
                friends.add(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return friends;
    }

    /**
     * Joins child names with "、": names A, B and C give "A、B、C", and an empty list gives "". A
     * null name after the first is added as the text "null". A null first name leaves result null
     * only while there are no further names.
     */
    public String getChildNameFormatString() {
        String result = "";
        for (int i = 0; i < childinfo.size(); i++) {
            if (i != 0) {
                result = result + "、";
                result = result + this.childinfo.get(i).getName();
            } else {
                result = this.childinfo.get(i).getName();
            }
        }
        return result;
    }

    /**
     * Uses the same blocks as ChildInfo.isChinese, so CJK punctuation and fullwidth forms also
     * count as Chinese.
     */
    public static  boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }


    /**
     * Matches only USER_TYPE_TEACHER (11); a USER_TYPE_MANAGER (12) friend returns false.
     */
    public boolean isTeacher() {
        return USER_TYPE_TEACHER == utype;
    }

    public boolean isFather() {
        return USER_TYPE_FATHER == utype;
    }

    public boolean isMother() {
        return USER_TYPE_MOTHER == utype;
    }

    public boolean isParent() {
        return isFather() || isMother();
    }

    /**
     * True for every utype from 0 to 7 inclusive, including USER_TYPE_UNKNOWN. Teacher (11) and
     * manager (12) are excluded.
     */
    public boolean isFamily() {
        return this.utype == USER_TYPE_UNKNOWN || this.isFather() || this.isMother()
                || this.utype == 3 || this.utype == 4|| this.utype == 5
                || this.utype == 6 || this.utype == 7 ;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public ArrayList<ChildInfo> getChildinfo() {
        return childinfo;
    }

    public void setChildinfo(ArrayList<ChildInfo> childinfo) {
        this.childinfo = childinfo;
    }

    public int getUtype() {
        return utype;
    }

    public void setUtype(int utype) {
        this.utype = utype;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
