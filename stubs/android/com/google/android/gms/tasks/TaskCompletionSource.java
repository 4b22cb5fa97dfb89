// Stand-in for Play services' TaskCompletionSource (play-services-tasks), part of the location
// stand-in: not named by the app; FusedLocationProviderClient completes its Task through it.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }
}
