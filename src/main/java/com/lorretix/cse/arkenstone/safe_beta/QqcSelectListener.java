/*
 * Callback that receives a chosen Quick Quiz Code as a string.
 */
package com.lorretix.cse.arkenstone.safe_beta;

public interface QqcSelectListener {
    void onQqcSelected(String qqc);
}
