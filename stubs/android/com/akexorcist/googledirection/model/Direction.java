// Stand-in for akexorcist's Google Direction Library (model.Direction), which can't be had here: the
// answer to a direction request, its status and routes.
package com.akexorcist.googledirection.model;

import java.util.ArrayList;
import java.util.List;

public class Direction {
    private final String status;
    private final List<Route> routeList;

    public Direction(String status, List<Route> routeList) {
        this.status = status;
        this.routeList = new ArrayList<>(routeList);
    }

    public boolean isOK() {
        return "OK".equals(status);
    }

    public List<Route> getRouteList() {
        return routeList;
    }
}
