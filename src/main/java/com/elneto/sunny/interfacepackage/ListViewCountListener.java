/*
 * Single-method callback through which a caller passes one int index to an implementer.
 */
package com.elneto.sunny.interfacepackage;

public interface ListViewCountListener {
    void getCountListener(int index);
}
