package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.ClcFileInfoValue;

import java.io.ObjectStreamException;

/**
 * What the ".clcinfo" file of a data folder holds: the persistence id of the folder, so that the
 * folder keeps its id when it is moved or renamed on disk.
 */
public class ClcFileInfo implements Replaceable {

    private static final long serialVersionUID = 1L;

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ClcFileInfoValue value = new ClcFileInfoValue();
        value.id = id;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        id = ((ClcFileInfoValue) value).id;
    }
}
