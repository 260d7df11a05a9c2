/*
 * Wraps a list of CltResultDataOperationsHistory entries as a mutable bean, the result type of the
 * history operation. equals and hashCode delegate to the list, so two wrappers are equal when
 * their lists hold equal elements in the same order.
 */
package com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations;

import java.util.ArrayList;
import java.util.List;

public class CltResultDataOperationsHistories {

    private List<CltResultDataOperationsHistory> cltResultDataOperationsHistories;

    /**
     * Keeps the caller's list reference as given, without copying, so outside changes to that list
     * are visible here.
     */
    public CltResultDataOperationsHistories(List<CltResultDataOperationsHistory> cltResultDataOperationsHistories) {
        super();
        this.cltResultDataOperationsHistories = cltResultDataOperationsHistories;
    }

    public CltResultDataOperationsHistories() {
        // Defaults to an empty, modifiable ArrayList rather than null.
        this(new ArrayList<CltResultDataOperationsHistory>());
    }

    public List<CltResultDataOperationsHistory> getCltResultDataOperationsHistories() {
        return cltResultDataOperationsHistories;
    }

    public void setCltResultDataOperationsHistories(List<CltResultDataOperationsHistory> cltResultDataOperationsHistories) {
        // Accepts null. hashCode and equals handle a null list, but callers iterating the getter's
        // result would not.
        this.cltResultDataOperationsHistories = cltResultDataOperationsHistories;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null list contributes 0. The hash changes whenever the list's contents change.
        result = prime * result + ((cltResultDataOperationsHistories == null) ? 0 : cltResultDataOperationsHistories.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so subclasses never compare equal to this class.
        if (getClass() != obj.getClass())
            return false;
        CltResultDataOperationsHistories other = (CltResultDataOperationsHistories) obj;
        if (cltResultDataOperationsHistories == null) {
            if (other.cltResultDataOperationsHistories != null)
                return false;
        } else if (!cltResultDataOperationsHistories.equals(other.cltResultDataOperationsHistories))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CltResultDataOperationsHistories [cltResultDataOperationsHistories=" + cltResultDataOperationsHistories + "]";
    }

}
