/*
 * Holds a child's profile as sent by the server: names, gender, birthday, portrait and background
 * images, parents, visit, like and reply counts, and a list of related contacts. The static parse
 * methods build instances from JSON and fill only the keys that are present. getFormatAge and
 * getFormatAge1 turn the yyyyMMdd birthday into a Chinese age label. Only mId and name go through
 * a Parcel, so an instance rebuilt by CREATOR has every other field at its default. assign copies
 * most profile fields from another instance onto this one.
 */
package com.elneto.sunny.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildInfo implements Parcelable {
    // 未申请
    public static final String CHILD_STATUS_NOT_APPLYING = "0";
    // 申请中
    public static final String CHILD_STATUS_APPLYING = "1";
    // 已申请
    public static final String CHILD_STATUS_APPLIED = "2";

    private String fatherName;
    private String motherName;
    // 0代表未申请，1代表申请中，2代表已经是好友
    private int child_apply_status;
    public String name;
    public String mId;
    private String gender;
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;
    private ImageInfo mPortrait;
    private String mStatus;
    private String mIntro;
    private ImageInfo mBGImage;
    private UserInfo mMother;
    private UserInfo mFather;
    private String isCreator;
    private String mBirthday;
    /**
     * Set only by parse; it is true only when baby_video is the string "1".
     */
    private boolean haveCamera;
    private int relationCount;
    private String pinYin;
    private char firstPinYin;
    private ImageInfo motherPortrait;//妈妈的头像
    private ImageInfo fatherPortrait;//爸爸的头像

    /**
     * Package-private and filled only from the growth_count_* keys in parse; only the like and
     * reply counts have setters.
     */
    int mVisitCount;
    int mLikeCount;
    int mReplyCount;

    private int logStatus;

    public int getLogStatus() {
        return logStatus;
    }

    public void setLogStatus(int logStatus) {
        this.logStatus = logStatus;
    }

    /**
     * Counts CJK ideographs as Chinese, and also any character in the general punctuation, CJK
     * symbol or half/fullwidth blocks. A fullwidth comma therefore returns true.
     */
    public  static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    /**
     * String.matches has to match the whole string, so the result is true only when every
     * character is an ASCII letter. Because of the *, the empty string also returns true.
     */
    public  static boolean isEnglish(String charaString){
        return charaString.matches("^[a-zA-Z]*");
    }

    public void setPinYin(String pinyin){
        this.pinYin = pinyin;
    }


    //返回的查询好友申请中的联系人列表
    public List<ParentInfo> mParentInfo = new ArrayList<ParentInfo>();

    public int getChild_apply_status() {
        return child_apply_status;
    }

    public void setChild_apply_status(int child_apply_status) {
        this.child_apply_status = child_apply_status;
    }

    public String getIsCreator() {
        return isCreator;
    }

    public void setIsCreator(String isCreator) {
        this.isCreator = isCreator;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public String getMotherName() {
        return motherName;
    }

    public void setMotherName(String motherName) {
        this.motherName = motherName;
    }

    public ImageInfo getMotherPortrait() {
        return motherPortrait;
    }

    public void setMotherPortrait(ImageInfo motherPortrait) {
        this.motherPortrait = motherPortrait;
    }

    public ImageInfo getFatherPortrait() {
        return fatherPortrait;
    }

    public void setFatherPortrait(ImageInfo fatherPortrait) {
        this.fatherPortrait = fatherPortrait;
    }

    /**
     * Starts with an empty background ImageInfo so getBGImage is non-null before parse or setBG
     * replaces it.
     */
    public ChildInfo() {
        mBGImage = new ImageInfo();
    }


    /**
     * Reads mId and then name, the order writeToParcel writes them. Unlike the public constructor,
     * this one leaves mBGImage null. mParentInfo still gets a new empty list from its field
     * initializer.
     */
    private ChildInfo(Parcel in) {
        this.mId = in.readString();
        this.name =in.readString();
    }

    public List<ParentInfo> getmParentInfo() {
        return mParentInfo;
    }

    public void setmParentInfo(List<ParentInfo> mParentInfo) {
        this.mParentInfo = mParentInfo;
    }

    public ImageInfo getBGImage() {
        return mBGImage;
    }

    public void setMother(UserInfo mother) {
        this.mMother = mother;
    }

    public void setFather(UserInfo father) {
        this.mFather = father;
    }

    public UserInfo getFather() {
        return mFather;
    }

    public UserInfo getMother() {
        return mMother;
    }

    public String getIntro() {
        return mIntro;
    }

    public void setIntro(String intro) {
        this.mIntro = intro;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getmBirthday() {
        return mBirthday;
    }

    public void setmBirthday(String mBirthday) {
        this.mBirthday = mBirthday;
    }

    boolean mSelected;

    public boolean selected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    /**
     * gender is kept as a string: "1" means boy and "2" means girl. Any other value, or null,
     * makes both boy and girl return false.
     */
    public boolean boy() {
        return "1".equals(gender);
    }

    public boolean girl() {
        return "2".equals(gender);
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public ImageInfo getPortrait() {
        return mPortrait;
    }

    public int getRelationCount() {
        return relationCount;
    }

    public void setRelationCount(int relationCount) {
        this.relationCount = relationCount;
    }

    public boolean getHaveCamera() {
        return haveCamera;
    }

    public void setHaveCamera(boolean haveCamera) {
        this.haveCamera = haveCamera;
    }

    /**
     * Reads each key only when it is present. If any read throws, for example a non-int count or a
     * non-numeric child_apply_status, the catch at the end stops parsing. Fields after the failing
     * key stay at their defaults and the partly filled child is still returned, so the result is
     * never null.
     */
    public static ChildInfo parse(JSONObject c) {
        ChildInfo child = new ChildInfo();
        try {
            if (c.has("child_gender")) {
                child.gender = c.getString("child_gender");
            }
            if (c.has("child_name")) {
                child.name = c.getString("child_name");
            }
            if (c.has("child_id")) {
                child.mId = c.getString("child_id");
            }
            if (c.has("child_portrait")) {
                ImageInfo img = new ImageInfo();
                img.setUrl(c.getString("child_portrait"));
                child.mPortrait = img;
            }
            if(c.has("mother_portrait")){
                ImageInfo img = new ImageInfo();
                img.setUrl(c.getString("mother_portrait"));
                child.motherPortrait = img;
            }
            if(c.has("father_portrait")){
                ImageInfo img = new ImageInfo();
                img.setUrl(c.getString("father_portrait"));
                child.fatherPortrait = img;
            }
            if (c.has("child_background")) {
                ImageInfo img = new ImageInfo();
                img.setUrl(c.getString("child_background"));
                child.mBGImage = img;
            }
            if (c.has("child_introduction")) {
                child.mIntro = c.getString("child_introduction");
            }
            if (c.has("child_status")) {
                child.mStatus = c.getString("child_status");
            }
            if (c.has("child_birthday")) {
                child.mBirthday = c.getString("child_birthday");
            }
            if (c.has("growth_count_vistor")) {
                child.mVisitCount = c.getInt("growth_count_vistor");
            }
            if (c.has("growth_count_like")) {
                child.mLikeCount = c.getInt("growth_count_like");
            }
            if (c.has("growth_count_discuss")) {
                child.mReplyCount = c.getInt("growth_count_discuss");
            }
            if(c.has("mother_name")){
                child.motherName = c.getString("mother_name");
            }
            if(c.has("father_name")){
                child.fatherName = c.getString("father_name");
            }
            // A father is created only when father_phone is present and is not the text "null".
            // The phone becomes the UserInfo id and father_name, if present, becomes its name. The
            // mother block below works the same way.
            if (c.has("father_phone") && !"null".equals(c.getString("father_phone"))) {
                child.mFather = new UserInfo();
                child.mFather.setId(c.getString("father_phone"));
                if (c.has("father_name")) {

                    child.mFather.setName(c.getString("father_name"));
                }
            }

            if (c.has("mother_phone") && !"null".equals(c.getString("mother_phone"))) {
                child.mMother = new UserInfo();
                child.mMother.setId(c.getString("mother_phone"));
                if (c.has("mother_name")) {
                    child.mMother.setName(c.getString("mother_name"));
                }
            }
            if(c.has("is_creator")){
                child.isCreator = c.getString("is_creator");
            }
            if(c.has("child_apply_status")){
                // The value is read as a string and converted, so "2" becomes 2. A non-numeric
                // value throws and stops parsing of every later key, including parent_info.
                child.child_apply_status = Integer.valueOf(c.getString("child_apply_status"));
            }
            if(c.has("relation_count")){
                child.relationCount = c.getInt("relation_count");
            }

            if (c.has("baby_video")) {
                child.haveCamera = "1".equals(c.getString("baby_video"));
            }

            //查询申请中好友的联系人的信息
            if (c.has("parent_info")) {
                // Each element of parent_info becomes a ParentInfo that is appended to
                // mParentInfo. Parsing the same child again would therefore add the entries a
                // second time.
                JSONArray parents = c.getJSONArray("parent_info");
                for (int i = 0; i < parents.length(); i++) {
                    ParentInfo parentInfo = new ParentInfo();
                    JSONObject p = parents.getJSONObject(i);
                    if (p.has("utype")) {
                        parentInfo.mtype = p.getString("utype");
                    }
                    if (p.has("parent_portrait")) {
                        parentInfo.url = p.getString("parent_portrait");
                    }
                    // portrait is read after parent_portrait, so when an element has both keys the
                    // portrait value is kept.
                    if (p.has("portrait")) {
                        parentInfo.url = p.getString("portrait");
                    }
                    if (p.has("relation")) {
                        parentInfo.mRelation = p.getInt("relation");
                    }
                    if (p.has("name")) {
                        parentInfo.parentName = p.getString("name");
                    }
                    if (p.has("phone")) {
                        parentInfo.parentPhone = p.getString("phone");
                    }
                    if (p.has("user_id")) {
                        parentInfo.mId = p.getString("user_id");
                    }
                    if (p.has("apply_status")) {
                        parentInfo.friend_apply_status = Integer.parseInt(p.getString("apply_status"));
                    }
                    if (p.has("user_status")) {
                        parentInfo.mUserStatus = p.getString("user_status");
                    }
                    if (p.has("relation_name")) {
                        parentInfo.mRelationName = p.getString("relation_name");
                    }
                    if (p.has("gender")) {
                        parentInfo.gender = p.getInt("gender");
                    }
                    child.mParentInfo.add(parentInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return child;
    }

    /**
     * An element that is not a JSON object throws JSONException and is skipped. The other elements
     * are still parsed and keep their order.
     */
    public static List<ChildInfo> parse(JSONArray jsonArray) {
        ArrayList<ChildInfo> children = new ArrayList<ChildInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                ChildInfo child = parse(jsonArray.getJSONObject(i));
                if (child != null) {
                    children.add(child);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return children;
    }

    public void setBirthday(String birth) {
        mBirthday = birth;
    }

    public boolean isApplying() {
        return CHILD_STATUS_APPLYING.equals(mStatus);
    }

    public boolean isNotApplying() {
        return CHILD_STATUS_NOT_APPLYING.equals(mStatus);
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int likecount) {
        mLikeCount = likecount;
    }

    public int getVisitCount() {
        return mVisitCount;
    }

    public int getReplyCount() {
        return mReplyCount;
    }

    public void setReplyCount(int replyCount) {
        this.mReplyCount = replyCount;
    }

    public void setPortrait(ImageInfo portrait) {
        this.mPortrait = portrait;
    }

    /**
     * Works from the number of whole days since the yyyyMMdd birthday, with no calendar months. A
     * missing or unparsable birthday returns "".
     */
    public String getFormatAge1() {
        if (mBirthday != null) {
            Date now = new Date();
            SimpleDateFormat simp = new SimpleDateFormat("yyyyMMdd");
            try {
                Date birehday = simp.parse(mBirthday);
                long days = (now.getTime() - birehday.getTime()) / (24 * 60 * 60 * 1000);
                // For 365 days or more: years = days/365, month = (days/30) mod 12, and day = days
                // mod 365, cut below 30 by a further mod 30. For 400 days this gives years 1,
                // month 13 mod 12 = 1 and day 35 mod 30 = 5.
                if (days >= 365) {
                    long years = days / 365;
                    long month = days / 30 % 12;
                    long day = days % 365;
                    if (day >= 30) {
                        day = day % 30;
                    }

                    // With month 0, the label is years only, or years plus 零 and days. Otherwise
                    // it is a space, the years and the months. So 365 days gives "1岁" and 400 days
                    // gives " 1岁1个月".
                    return (month == 0 ?
                            (day == 0 ? years + "岁" : (years + "岁" + "零" + day + "天"))
                            : (" " + years + "岁" + month + "个月"));
                } else {
                    // Under a year the label is whole 30-day months only: 200 days gives "6个月" and
                    // 20 days gives "0个月".
                    long month = days / 30;
                    return month + "个月";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Expects mBirthday as yyyyMMdd. An unparsable birthday returns "", as a missing one does.
     */
    public String getFormatAge() {
        Calendar birthDay = Calendar.getInstance();
        SimpleDateFormat simp = new SimpleDateFormat("yyyyMMdd");
        Date birehday = null;
        if(mBirthday == null){
            return "";
        }
        try {
            birehday = simp.parse(mBirthday);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        birthDay.setTime(birehday);
        Calendar now = Calendar.getInstance();

        int year = 0;
        int month = 0;
        int date = 0;
        int nowYear = now.get(Calendar.YEAR);
        int birthYear = birthDay.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int birthMonth = birthDay.get(Calendar.MONTH);
        int nowDate = now.get(Calendar.DATE);
        int birthDate = birthDay.get(Calendar.DATE);
        // 性别为 "3" 时按出生天数显示
        if("3".equals(gender)){
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long d1 = birehday.getTime();
            long d2 = System.currentTimeMillis();

            int d = (int) (Math.abs(d1 - d2) / (1000 * 60 * 60 * 24));
            return d + 1 + "天出生";
        } else {


            // If the birth year is later than the current year, year, month and date all stay 0
            // and the result is "刚出生".
            if (nowYear >= birthYear) {

                year = nowYear - birthYear;
                if (nowMonth >= birthMonth) {
                    month = nowMonth - birthMonth;
                } else {
                    // Borrows a year when the current month comes before the birth month. With a
                    // year difference of 3, birth month index 2 and current month index 0, this
                    // gives month 10 and year 2.
                    month = (nowMonth + 12) - birthMonth;
                    year--;
                }
                if (nowDate >= birthDate) {
                    date = nowDate - birthDate;
                } else {
                    // Borrows the length of the birth month, not of the month before now. Born on
                    // day 25 of a 31-day month and now day 10: date = 10 + 31 - 25 = 16, and month
                    // falls from 10 to 9.
                    date = (nowDate + birthDay.getActualMaximum(Calendar.DATE))
                            - birthDate;
                    month--;
                    if (month < 0) {
                        month += 12;
                        year--;
                    }
                }
            }

            String yearString = "";
            String monthString = "";
            String dayString = "";
            if (year > 0) {
                yearString = year + "岁";
            }
            if (month > 0) {
                monthString = month + "个月";
            }
            if (date > 0) {
                dayString = date + "天";
            }
            // When both years and months are non-zero, days are left out (for example "2岁9个月").
            // With years and 0 months the result is years plus days, such as "2岁16天". Under a year
            // it is months with optional days, or days alone.
            if (year == 0 && month == 0 && date == 0) {
                return "刚出生";
            } else if (year > 0 && month > 0) {
                return yearString + monthString;
            } else if (year == 0 && month > 0) {
                if (dayString.equals("")) {
                    return monthString;
                } else {
                    return monthString + dayString;
                }
            } else {
                return yearString + monthString + dayString;
            }
        }

    }

    /**
     * Resets only mId and name; every other field keeps its value.
     */
    public void clear() {
        mId = null;
        name = null;
    }

    public void setBG(ImageInfo bg) {
        mBGImage = bg;
    }

    /**
     * Copies references, so the ImageInfo and UserInfo objects are shared with child, not
     * duplicated. mId, the visit, like and reply counts, haveCamera, logStatus, mSelected and
     * mParentInfo are not copied.
     */
    public void assign(ChildInfo child) {
        this.name = child.name;
        this.gender = child.gender;
        this.mPortrait = child.mPortrait;
        this.mBGImage = child.mBGImage;
        this.mIntro = child.mIntro;
        this.mStatus = child.mStatus;
        this.mBirthday = child.mBirthday;
        this.mMother = child.mMother;
        this.mFather = child.mFather;
        this.motherPortrait = child.motherPortrait;
        this.fatherPortrait = child.fatherPortrait;
        this.fatherName = child.fatherName;
        this.motherName = child.motherName;
        this.isCreator = child.isCreator;
        this.child_apply_status = child.child_apply_status;
        this.pinYin = child.pinYin;
        this.firstPinYin = child.firstPinYin;
        this.relationCount = child.relationCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Writes only mId and name; the private Parcel constructor reads them back in this order.
        out.writeString(this.mId);
        out.writeString(this.name);
    }

    public static final Parcelable.Creator<ChildInfo> CREATOR = new Parcelable.Creator<ChildInfo>() {
        public ChildInfo createFromParcel(Parcel in) {
            return new ChildInfo(in);
        }

        public ChildInfo[] newArray(int size) {
            return new ChildInfo[size];
        }
    };
}
