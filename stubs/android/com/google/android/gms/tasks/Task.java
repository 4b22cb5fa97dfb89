// Stand-in for Play services' Task (play-services-tasks), part of the location stand-in (the real
// fused location task never completes under Robolectric): a result that arrives later.
// Success listeners run on the main looper once the task has succeeded; a failed task calls none.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    /**
     * Only success listeners exist here; the library's Task also takes failure and completion
     * listeners and lets getResult be read.
     */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null) post(listener);
        return this;
    }

    void complete(TResult result, Exception exception) {
        List<OnSuccessListener<? super TResult>> listeners;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
            this.exception = exception;
            listeners = new ArrayList<>(successListeners);
            successListeners.clear();
        }
        if (exception == null) {
            for (OnSuccessListener<? super TResult> listener : listeners) post(listener);
        }
    }

    private void post(final OnSuccessListener<? super TResult> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
    }
}
