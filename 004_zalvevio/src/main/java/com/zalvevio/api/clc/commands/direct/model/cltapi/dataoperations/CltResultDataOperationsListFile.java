/*
 * Holds one file-listing result as a mutable bean: a list of entry strings and an error string.
 * equals and hashCode compare both fields by value, and a null field matches only another null.
 */
package com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations;

import java.util.ArrayList;
import java.util.List;

public class CltResultDataOperationsListFile {

    /**
     * Entries and error are independent fields: an empty error string alongside entries is how the
     * no-arg constructor starts.
     */
    private List<String> listFileEntries;
    private String error;

    public CltResultDataOperationsListFile() {
        // Starts with an empty, modifiable ArrayList and an empty error string, not null, so
        // callers can add entries or read the error without null checks.
        this(new ArrayList<String>(), "");
    }

    public CltResultDataOperationsListFile(List<String> listFileEntries, String error) {
        super();
        // Stores the caller's list reference as given, so later changes to that list show up here,
        // in equals and in hashCode.
        this.listFileEntries = listFileEntries;
        this.error = error;
    }

    public List<String> getListFileEntries() {
        return listFileEntries;
    }

    public void setListFileEntries(List<String> listFileEntries) {
        this.listFileEntries = listFileEntries;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual 31-multiplier scheme, where a null field adds 0. Adding an entry changes
        // the hash, so an instance mutated while it sits in a HashSet or HashMap key can no longer
        // be found there.
        result = prime * result + ((error == null) ? 0 : error.hashCode());
        result = prime * result + ((listFileEntries == null) ? 0 : listFileEntries.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so a subclass instance never equals a base-class
        // instance, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        CltResultDataOperationsListFile other = (CltResultDataOperationsListFile) obj;
        if (error == null) {
            if (other.error != null)
                return false;
        } else if (!error.equals(other.error))
            return false;
        if (listFileEntries == null) {
            if (other.listFileEntries != null)
                return false;
        } else if (!listFileEntries.equals(other.listFileEntries))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CltResultDataOperationsListFile [listFileEntries=" + listFileEntries + ", error=" + error + "]";
    }

}
