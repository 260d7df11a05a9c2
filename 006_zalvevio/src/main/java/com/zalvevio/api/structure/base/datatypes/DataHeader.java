/*
 * Holds an ordered list of column header names and combines headers by name. merge and expandTo
 * both build a new header whose list starts with one header's names in order and then appends the
 * other's missing names, and isCompatible checks that one header's names are a subset of
 * another's. These lookups use a HashSet built lazily from the list on first use, so the list must
 * not change after the first isCompatible or expandTo call on this header.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.DataHeaderValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DataHeader implements Replaceable {

    /**
     * Shared default header, used for example by DockingResultsTable.create(); its list is
     * returned live by getHeaderList and getHeaders, so changes through them affect every user.
     */
    public static final DataHeader EMPTY_HEADER = new DataHeader(new ArrayList<String>());

    private List<String> headers;
    
    private volatile Set<String> headerSet;

    /**
     * Leaves headers null until restoreState fills it; count, getHeader and merge throw
     * NullPointerException before then.
     */
    public DataHeader() {

    }
    public DataHeader(final List<String> headers) {
        // Copies the list, so later changes to the caller's list do not change this header.
        this.headers = new ArrayList<String>(headers);
    }

    public DataHeader deepCopy() {
        // A header with no list copies to another header with no list.
        if (headers == null) {
            return new DataHeader();
        }
        return new DataHeader(headers);
    }

    public List<String> getHeaderList() {
        return headers;
    }

    public int count() {
        return headers.size();
    }

    public List<String> getHeaders() {
        return headers;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((headers == null) ? 0 : headers.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DataHeader other = (DataHeader) obj;
        if (headers == null) {
            if (other.headers != null) {
                return false;
            }
        } else if (!headers.equals(other.headers)) {
            return false;
        }
        return true;
    }

    public String getHeader(int index) {
        return headers.get(index);
    }

    public List<String> getHeaderCopy() {
        return new ArrayList<String>(headers);
    }

    /**
     * Example: ["a","b"] merged with ["b","c"] gives ["a","b","c"]; both inputs stay unchanged
     * because dh starts from a copy.
     */
    public DataHeader merge(final DataHeader other) {
        DataHeader dh = new DataHeader(headers);
        Set<String> strings = new HashSet<String>();
        strings.addAll(dh.headers);
        for (String s : other.headers) {
            if (!strings.contains(s)) {
                dh.headers.add(s);
            }
        }
        return dh;
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        DataHeaderValue d = (DataHeaderValue) obj;
        headers = d.headers;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        DataHeaderValue d = new DataHeaderValue();
        d.headers = headers;
        return d;
    }

    @Override
    public String toString() {
        return "DataHeader [headers=" + headers + "]";
    }
    
    private Set<String> getSet() {
        if (headerSet == null) {
            headerSet = new HashSet<String>(headers);
        }
        return headerSet;
    }

    /**
     * True when every name in this header also appears in finalHeader; order and repeats are
     * ignored.
     */
    public boolean isCompatible(DataHeader finalHeader) {
        return finalHeader.getSet().containsAll(getSet());
    }

    /**
     * Example: this ["x","a"] expanded to ["a","b"] gives ["a","b","x"], which holds every name of
     * both, so the asserts below hold.
     */
    public DataHeader expandTo(DataHeader finalHeader) {
        Set<String> set = finalHeader.getSet();
        List<String> newHeaders = new ArrayList<String>(finalHeader.headers);
        for (String s : headers) {
            if (!set.contains(s)) {
                newHeaders.add(s);
            }
        }
        DataHeader newHeader = new DataHeader(newHeaders);
        
        assert isCompatible(newHeader);
        assert finalHeader.isCompatible(newHeader);
        
        return newHeader;
    }

    public int getIndexOf(final String columnName)
    {
        // Returns the first matching position, or -1 when the name is absent.
        return headers.indexOf(columnName);
    }
}
