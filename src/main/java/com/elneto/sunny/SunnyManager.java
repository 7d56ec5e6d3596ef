/*
 * Holds one shared set of session state: the signed-in user, the session and the child currently
 * selected. Screens reach it through getInstance(), and the child-selection methods hand the real
 * work to UserInfo while keeping the chosen ChildInfo here.
 */
package com.elneto.sunny;

import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.bean.Session;
import com.elneto.sunny.bean.UserInfo;

public class SunnyManager {

    private UserInfo mUser;
    private Session mSession;
    private ChildInfo mCurrentChild;

    /**
     * Created on the first getInstance() call and then reused.
     */
    private static SunnyManager mInstance;

    /**
     * Every field starts as an empty object, so the getters return a non-null value until a setter
     * stores null.
     */
    public SunnyManager() {
        mUser = new UserInfo();
        mSession = new Session();
        mCurrentChild = new ChildInfo();
    }

    public static SunnyManager getInstance() {
        if (mInstance == null) {
            mInstance = new SunnyManager();
        }
        return mInstance;
    }

    public void setUser(UserInfo mUser) {
        this.mUser = mUser;
    }

    public Session getSession() {
        return mSession;
    }

    public UserInfo getUser() {
        return mUser;
    }

    /**
     * If setCurrentChild or resetMyChild stored null, an empty ChildInfo takes its place here.
     * Callers never receive null from this getter.
     */
    public ChildInfo getCurrentChild() {
        if (mCurrentChild == null){
            mCurrentChild = new ChildInfo();
        }

        return mCurrentChild;
    }

    public void setCurrentChild(ChildInfo child){
        this.mCurrentChild = child;
    }

    /**
     * When the user has no default child, the current selection is kept as it is.
     */
    public void setMyDefaultChild(){
        ChildInfo child = getUser().getMyDefaultChild();
        if (child != null) {
            mCurrentChild = child;
        }
    }

    public boolean isMyChild(){
        return getUser().isMyChild(mCurrentChild);
    }

    public void setMyChild(int position){
        mCurrentChild = getUser().setMyChild(position);
    }


    /**
     * Unlike setMyDefaultChild, this stores the default even when it is null. The next
     * getCurrentChild() call then replaces that null with an empty child.
     */
    public void resetMyChild(){
        if (mUser != null) {
            mCurrentChild = getUser().getMyDefaultChild();
        }
    }

    /**
     * Each object is cleared in place rather than replaced, so any code still holding these
     * references sees the cleared state.
     */
    public void logout() {
        if (mSession != null) {
            mSession.clear();
        }
        if (mCurrentChild != null) {
            mCurrentChild.clear();
        }
        if (mUser != null) {
            mUser.clear();
        }
    }
}
