/*
 * Carries a group id and an ordered list of titles in a bean that GWT RPC and Java serialization
 * can carry; the id starts null and the list starts empty.
 */
package com.zalvevio.client.thin.model.command.algo.parameter;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParameterGroupBean implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * getTitles returns this list itself, so a caller adding titles changes the bean directly;
     * setTitles can swap it, or set it to null.
     */
    private List<String> titles = new ArrayList<>();

    public ParameterGroupBean() {
    }

    public String getId() {
        return id;
    }

    public List<String> getTitles() {
        return titles;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }
}
