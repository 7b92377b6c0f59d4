/*
 * Stand-in for Google Play services' Task: the push stand-in's calls finish at once, so a task is
 * created complete and a success listener runs when it is added.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
