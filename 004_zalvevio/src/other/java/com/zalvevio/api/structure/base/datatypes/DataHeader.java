/*
 * Holds an ordered list of column header names, with equality and hash code based only on that
 * list, and serializes the list through DataHeaderValue. merge and expandTo each build a new
 * header that joins two name lists: one list keeps its order and the other list's new names are
 * appended. isCompatible tests name containment through a set that getSet builds from the list on
 * first use.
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

    private List<String> headers;
    private volatile Set<String> headerSet;
    
    /**
     * One shared instance whose list is empty, used as a default header.
     */
    public static final DataHeader EMPTY_HEADER = new DataHeader(new ArrayList<String>());
    
    public DataHeader() {        
    }
    
    /**
     * Copies the argument, so later changes to the caller's list do not reach this header.
     */
    public DataHeader(List<String> headers) {
        this.headers = new ArrayList<String>(headers);        
    }

    /**
     * A header built with the no-argument constructor has a null list, and its copy keeps that
     * null list.
     */
    public DataHeader deepCopy() {
    	if (headers == null)
    		return new DataHeader();
    	else 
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
    	result = prime * result + ((headers == null) ? 0 : headers.hashCode());
    	return result;
    }

    @Override
    public boolean equals(Object obj) {
    	if (this == obj) return true;
    	if (obj == null) return false;
    	if (getClass() != obj.getClass()) return false;
    	DataHeader other = (DataHeader) obj;
    	if (headers == null) {
    		if (other.headers != null) return false;
    	} else if (!headers.equals(other.headers)) return false;
    	return true;
    }

    public String getHeader(int index) {
	return headers.get(index);
    }
    
    public List<String> getHeaderCopy() {
	return new ArrayList<String>(headers);
    }

    /**
     * Keeps this header's order and appends names from h2 that this header lacks. For example,
     * [a,b] merged with [b,c] gives [a,b,c]. The constructor copies the list, so the appends leave
     * this header unchanged.
     */
    public DataHeader merge(DataHeader h2) {
	DataHeader newHeader = new DataHeader(this.headers);
	Set<String> existing = new HashSet<String>();
	existing.addAll(newHeader.headers);
	for (String h : h2.headers) {
	    if (!existing.contains(h)) {
		newHeader.headers.add(h);
	    }
	}
	return newHeader;
    }

	@Override
	public void restoreState( Object value ) throws ObjectStreamException {
		DataHeaderValue v = (DataHeaderValue) value;
		headers = v.headers;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		DataHeaderValue v = new DataHeaderValue();
		v.headers = this.headers;
		return v;
	}
	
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
	 * True when every name here also occurs in dh, ignoring order and repeats. For example, [a,b]
	 * is compatible with [b,c,a], but [b,c,a] is not compatible with [a,b].
	 */
	public boolean isCompatible(DataHeader dh) {
		return dh.getSet().containsAll(getSet());
	}
	
	/**
	 * Starts from o's order and appends this header's names that are missing from o. For example,
	 * this [a,b] and o [c,a] give [c,a,b], which contains the names of both, as the asserts check.
	 */
	public DataHeader expandTo(DataHeader o) {
		Set<String> set = o.getSet();		
		List<String> newHeaders = new ArrayList<String>(o.headers);
		for (String s : headers) {
			if (!set.contains(s)) {
				newHeaders.add(s);
			}
		}
		DataHeader dh = new DataHeader(newHeaders);
		assert isCompatible(dh);
		assert o.isCompatible(dh);
		return dh;
	}

	/**
	 * Returns -1 when the name is absent, as List.indexOf does.
	 */
	public int getIndexOf(String headerName) {
		return headers.indexOf(headerName);
	}
}
