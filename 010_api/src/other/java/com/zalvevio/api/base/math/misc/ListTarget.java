package com.zalvevio.api.base.math.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * A target that adds each put to a list
 */
public class ListTarget<T> implements Target<T> {

    private List<T> list;

    /**
     * Create a new {@code ListTarget}. The target list will be a new
     * {@code ArrayList} created when first used.
     */
    public ListTarget() {

    }

    /**
     * Create a new {@code ListTarget}. The target list must be passed in.
     * @param list The list to put in to
     */
    public ListTarget(List<T> list) {
        this.list = list;
    }

    public int size() {
        return list == null ? 0 : list.size();
    }

    public List<T> getList() {
        if(list == null) list = new ArrayList<T>();
        return list;
    }

    public void put(T t) {
        if(list == null) list = new ArrayList<T>();
        list.add(t);
    }

}
