/*
 * Single-method callback that hands an int count from its caller to the implementer.
 */
package com.elneto.sunny.interfacepackage;

public interface OnChooseCountListener {
    void setChooseCount(int count);
}
