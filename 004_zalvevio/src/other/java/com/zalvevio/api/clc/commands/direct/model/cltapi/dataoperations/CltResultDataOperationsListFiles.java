/*
 * Wraps a list of per-file listing results, one CltResultDataOperationsListFile each, as a mutable
 * bean, the result type of the list-files operation. equals and hashCode delegate to the list, so
 * equality depends on equal elements in the same order.
 */
package com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations;

import java.util.ArrayList;
import java.util.List;

public class CltResultDataOperationsListFiles {

    /**
     * Despite the singular name, this holds every per-file result, one list element each.
     */
    private List<CltResultDataOperationsListFile> cltResultDataOperationsListFile;

    public CltResultDataOperationsListFiles() {
        // Defaults to an empty, modifiable ArrayList rather than null.
        this(new ArrayList<CltResultDataOperationsListFile>());
    }

    public CltResultDataOperationsListFiles(List<CltResultDataOperationsListFile> cltResultDataOperationsListFile) {
        super();
        // Keeps the caller's list reference as given, without copying, so outside changes to that
        // list are visible here.
        this.cltResultDataOperationsListFile = cltResultDataOperationsListFile;
    }

    public List<CltResultDataOperationsListFile> getCltResultDataOperationsListFile() {
        return cltResultDataOperationsListFile;
    }

    public void setCltResultDataOperationsListFile(List<CltResultDataOperationsListFile> cltResultDataOperationsListFile) {
        this.cltResultDataOperationsListFile = cltResultDataOperationsListFile;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null list contributes 0. The hash changes whenever the list or any element's entries
        // or error change.
        result = prime * result + ((cltResultDataOperationsListFile == null) ? 0 : cltResultDataOperationsListFile.hashCode());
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
        CltResultDataOperationsListFiles other = (CltResultDataOperationsListFiles) obj;
        if (cltResultDataOperationsListFile == null) {
            if (other.cltResultDataOperationsListFile != null)
                return false;
        } else if (!cltResultDataOperationsListFile.equals(other.cltResultDataOperationsListFile))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CltResultDataOperationsListFiles [cltResultDataOperationsListFile=" + cltResultDataOperationsListFile + "]";
    }

}
