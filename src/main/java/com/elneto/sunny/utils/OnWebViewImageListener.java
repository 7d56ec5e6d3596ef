/*
 * Callback that hands an image source string to the implementer of onImageClick.
 */
package com.elneto.sunny.utils;

public interface OnWebViewImageListener {
    public void onImageClick(String imageSrc);
}
