/*
 * Stand-in for Google Play services' OnSuccessListener, as the push stand-in's tasks use it.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
