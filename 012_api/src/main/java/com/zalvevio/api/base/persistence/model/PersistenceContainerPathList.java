/*
 * Collects paths, each a list of name segments paired with an integer count, in insertion order;
 * getPaths returns the live list, not a copy.
 */
package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.math.misc.Pair;

import java.util.ArrayList;
import java.util.List;

public class PersistenceContainerPathList {

    private final List<Pair<List<String>, Integer>> paths = new ArrayList<Pair<List<String>, Integer>>();

    public void addPath(List<String> path, int count) {
        paths.add(Pair.of(path, count));
    }

    public List<Pair<List<String>, Integer>> getPaths() {
        return paths;
    }
}
