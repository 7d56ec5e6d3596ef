/*
 * Picks one of SunnyApplication's static display options for an avatar and hands the URL, view and
 * options to ImageLoader.displayImage. User type "30" gets the bureau options; family members get
 * dad or mom options by gender; parents are split by relation code; children by gender string.
 * Anything unmatched falls back to the user options. Each method makes exactly one displayImage
 * call.
 */
package com.elneto.sunny.utils;

import android.widget.ImageView;

import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.bean.FriendInfo;
import com.elneto.sunny.bean.ParentInfo;
import com.elneto.sunny.bean.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AvatarUtil {

    /**
     * getUserType must be non-null because equals is called on it; a family member with gender 0
     * gets dad options, 1 mom options, and any other gender or a non-family user the user options.
     */
    public static void setUserAvatar(UserInfo userInfo, ImageView iv) {
        if (userInfo.getUserType().equals("30")) {
            ImageLoader.getInstance().displayImage(userInfo.getPortrait().getUrl(), iv,
                    SunnyApplication.defaultBureauOptions);
        } else {
            if ((userInfo.isFamily()) && (userInfo.getGender() == 0)) {   //爸爸
                ImageLoader.getInstance().displayImage(userInfo.getPortrait().getUrl(), iv,
                        SunnyApplication.defaultDadOptions);
            } else if ((userInfo.isFamily()) && (userInfo.getGender() == 1)) {  //妈妈
                ImageLoader.getInstance().displayImage(userInfo.getPortrait().getUrl(), iv,
                        SunnyApplication.defaultMomOptions);
            } else {  //其他
                ImageLoader.getInstance().displayImage(userInfo.getPortrait().getUrl(), iv,
                        SunnyApplication.defaultUserOptions);
            }
        }
    }

    /**
     * userType must be non-null even though isFamily accepts null, as equals is called on it
     * first; gender is only read when isFamily is true. Example: userType "2" with gender "1"
     * gives mom options, userType "8" gives user options.
     */
    public static void setUserAvatar(String url, String userType, String gender, ImageView iv) {
        if (userType.equals("30")) {
            ImageLoader.getInstance().displayImage(url, iv,
                    SunnyApplication.defaultBureauOptions);
        } else {
            if ((isFamily(userType)) && (gender.equals("0"))) {   //爸爸
                ImageLoader.getInstance().displayImage(url, iv,
                        SunnyApplication.defaultDadOptions);
            } else if ((isFamily(userType)) && (gender.equals("1"))) {  //妈妈
                ImageLoader.getInstance().displayImage(url, iv,
                        SunnyApplication.defaultMomOptions);
            } else {  //其他
                ImageLoader.getInstance().displayImage(url, iv,
                        SunnyApplication.defaultUserOptions);
            }
        }
    }

    public static void setUserAvatar(ParentInfo parentInfo, ImageView iv) {
        // Relation codes 1, 3 and 5 give dad options, 2, 4 and 6 mom options, 7 decides by gender,
        // and any other code gives user options.
        if (parentInfo.getmRelation() == 1 || parentInfo.getmRelation() == 3 ||
                parentInfo.getmRelation() == 5) {  ///爸爸
            ImageLoader.getInstance().displayImage(parentInfo.getUrl(), iv,
                    SunnyApplication.defaultDadOptions);
        } else if ((parentInfo.getmRelation() == 2) || (parentInfo.getmRelation() == 4)
                || parentInfo.getmRelation() == 6) {
            ImageLoader.getInstance().displayImage(parentInfo.getUrl(), iv,
                    SunnyApplication.defaultMomOptions);
        } else if (parentInfo.getmRelation() == 7) { //按性别选择
            // Under relation 7 only gender 0 gives dad options; every other value, not just 1,
            // gives mom options.
            if (parentInfo.getGender() == 0) {
                ImageLoader.getInstance().displayImage(parentInfo.getUrl(), iv,
                        SunnyApplication.defaultDadOptions);
            } else {
                ImageLoader.getInstance().displayImage(parentInfo.getUrl(), iv,
                        SunnyApplication.defaultMomOptions);
            }
        } else {   //其他家人
            ImageLoader.getInstance().displayImage(parentInfo.getUrl(), iv,
                    SunnyApplication.defaultUserOptions);
        }
    }

    public static void setUserAvatar(FriendInfo friendInfo, ImageView iv) {
        // Unlike the UserInfo overload there is no "30" check, so every friend goes through the
        // family and gender tests.
        if ((friendInfo.isFamily()) && (friendInfo.getGender() == 0)) {   //爸爸
            ImageLoader.getInstance().displayImage(friendInfo.getPortraitUrl(), iv,
                    SunnyApplication.defaultDadOptions);
        } else if ((friendInfo.isFamily()) && (friendInfo.getGender() == 1)) {  //妈妈
            ImageLoader.getInstance().displayImage(friendInfo.getPortraitUrl(), iv,
                    SunnyApplication.defaultMomOptions);
        } else {  //其他
            ImageLoader.getInstance().displayImage(friendInfo.getPortraitUrl(), iv,
                    SunnyApplication.defaultUserOptions);
        }
    }

    /**
     * Family dad and mom load the thumbnail URL with gray options; the "30" type and everyone else
     * keep the full URL and normal colour options. Example: a family user with gender 1 loads
     * getThumbUrl with defaultMomOptions_gray.
     */
    public static void setUserGrayAvatar(UserInfo userInfo, ImageView iv) {
        if (userInfo.getUserType().equals("30")) {
            ImageLoader.getInstance().displayImage(userInfo.getPortrait().getUrl(), iv,
                    SunnyApplication.defaultBureauOptions);
        } else {
            if ((userInfo.isFamily()) && (userInfo.getGender() == 0)) {   //爸爸
                ImageLoader.getInstance().displayImage(userInfo.getPortrait().getThumbUrl(), iv,
                        SunnyApplication.defaultDadOptions_gray);
            } else if ((userInfo.isFamily()) && (userInfo.getGender() == 1)) {  //妈妈
                ImageLoader.getInstance().displayImage(userInfo.getPortrait().getThumbUrl(), iv,
                        SunnyApplication.defaultMomOptions_gray);
            } else {  //其他
                ImageLoader.getInstance().displayImage(userInfo.getPortrait().getUrl(), iv,
                        SunnyApplication.defaultUserOptions);
            }
        }
    }

    /**
     * A null type counts as family; only the exact strings "1" to "7" match, so "30" or "07"
     * return false.
     */
    public static boolean isFamily(String mUserType) {
        return mUserType == null || mUserType.equals("1") || mUserType.equals("2") ||
                mUserType.equals("3") || mUserType.equals("4") || mUserType.equals("5") ||
                mUserType.equals("6") || mUserType.equals("7");
    }

    public static void setChildAvatar(ChildInfo childInfo, ImageView iv) {
        // A null gender or "1" takes the boy branch; any other non-null string, such as "0", gets
        // the girl options.
        if (childInfo.getGender() != null && !childInfo.getGender().equals("1")) {   //女孩
            ImageLoader.getInstance().displayImage(childInfo.getPortrait().getUrl(), iv,
                    SunnyApplication.defaultChildGirlOptions);
        } else {    //男孩
            ImageLoader.getInstance().displayImage(childInfo.getPortrait().getUrl(), iv,
                    SunnyApplication.defaultChildOptions);
        }
    }
}
