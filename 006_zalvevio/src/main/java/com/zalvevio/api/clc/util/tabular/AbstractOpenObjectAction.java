/*
 * Base for actions that hold one ClcObject and a type string; the constructor stores both in
 * protected fields for subclasses to read and adds no behaviour of its own.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;

abstract class AbstractOpenObjectAction extends DefaultClcAction {

    private static final long serialVersionUID = 3279656200878682042L;

    protected ClcObject object;

    protected String objectType;

    public AbstractOpenObjectAction(ClcObject object, String type) {
        super();
        this.object = object;
        this.objectType = type;
    }


}
