// Stand-in for Play services' OnSuccessListener (play-services-tasks), part of the location stand-in
// (the real fused location task never completes under Robolectric).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
