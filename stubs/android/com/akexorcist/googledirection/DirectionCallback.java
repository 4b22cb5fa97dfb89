// Stand-in for akexorcist's Google Direction Library (DirectionCallback), which can't be had here:
// told the route GoogleDirection found, or why it found none.
package com.akexorcist.googledirection;

import com.akexorcist.googledirection.model.Direction;

public interface DirectionCallback {
    void onDirectionSuccess(Direction direction, String rawBody);

    void onDirectionFailure(Throwable t);
}
