/*
 * Callback reporting two ints, or a URL with a second string.
 */
package com.solrofen.plbv5.entity;

public interface ZoomObserver {
    void onResult(int what, int item);
    void onCredentials(String url, String cody);
}
