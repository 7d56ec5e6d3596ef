// Stand-in for ShareSDK's OnekeyShare: show() hands title, text and link to Android's share chooser. Images are
// not passed on: a local file can't go to another app without a content provider.
package com.cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {

    private String mTitle, mText, mUrl;

    public void disableSSOWhenAuthorize() {
    }

    public void setDialogMode() {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** The link shared is the one from setUrl. */
    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        mText = text;
    }

    public void setImagePath(String imagePath) {
    }

    public void setImageUrl(String imageUrl) {
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        send.putExtra(Intent.EXTRA_TEXT, mUrl == null ? mText : mText + "\n" + mUrl);
        context.startActivity(Intent.createChooser(send, mTitle));
    }
}
