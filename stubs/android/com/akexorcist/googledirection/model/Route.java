// Stand-in for akexorcist's Google Direction Library (model.Route), which can't be had here: one route,
// made of legs.
package com.akexorcist.googledirection.model;

import java.util.ArrayList;
import java.util.List;

public class Route {
    private final List<Leg> legList;

    public Route(List<Leg> legList) {
        this.legList = new ArrayList<>(legList);
    }

    public List<Leg> getLegList() {
        return legList;
    }
}
