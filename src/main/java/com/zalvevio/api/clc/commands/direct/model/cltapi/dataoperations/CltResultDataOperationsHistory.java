package com.zalvevio.api.clc.commands.direct.model.cltapi.dataoperations;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of one data element: its history entries as text, plus an error text.
 */
public class CltResultDataOperationsHistory {

    private List<String> historyEntries;
    private String error;

    /**
     * The default is an empty list and an empty error string, not nulls.
     */
    public CltResultDataOperationsHistory() {
        this(new ArrayList<String>(), "");
    }

    /**
     * A history with no entries, only the given error text.
     */
    public CltResultDataOperationsHistory(String error) {
        this(new ArrayList<String>(), error);
    }

    /**
     * Keeps the given list by reference, not as a copy.
     */
    public CltResultDataOperationsHistory(List<String> historyEntries, String error) {
        this.historyEntries = historyEntries;
        this.error = error;
    }

    public List<String> getHistoryEntries() {
        return historyEntries;
    }

    public void setHistoryEntries(List<String> historyEntries) {
        this.historyEntries = historyEntries;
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
        result = prime * result + ((error == null) ? 0 : error.hashCode());
        result = prime * result + ((historyEntries == null) ? 0 : historyEntries.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CltResultDataOperationsHistory other = (CltResultDataOperationsHistory) obj;
        if (error == null) {
            if (other.error != null)
                return false;
        } else if (!error.equals(other.error))
            return false;
        if (historyEntries == null) {
            if (other.historyEntries != null)
                return false;
        } else if (!historyEntries.equals(other.historyEntries))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CltResultDataOperationsHistory [historyEntries=" + historyEntries + ", error=" + error + "]";
    }
}
