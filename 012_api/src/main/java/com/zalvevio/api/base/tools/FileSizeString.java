/*
 * Wraps a byte count for table sorting and byte packing, shown as human-readable text that is
 * produced on first request and then cached.
 */
package com.zalvevio.api.base.tools;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;

public final class FileSizeString implements TableSorterObject<FileSizeString>, BytePackable {
	private static final long serialVersionUID = 1L;
	private String string;
	private long sizeInBytes;
	
	public FileSizeString(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
	
	public FileSizeString() {}
	
	public String getString() {
		if (string == null) {
			// Computed once from sizeInBytes via StringTools and reused afterwards.
			this.string = StringTools.humanReadableSizeFromBytes(sizeInBytes);
		}
		return string;
	}
	
	public long getSizeInBytes() {
		return sizeInBytes;
	}
	
    /**
     * Equality, hash and order all use only the byte count, never the cached text.
     */
    public int hashCode() {
        return Long.hashCode(sizeInBytes);
    }

    public boolean equals(Object obj) {
    	if (obj instanceof FileSizeString) {
    		FileSizeString that = (FileSizeString) obj;
    		return this.sizeInBytes == that.sizeInBytes;
    	} else {
    		return false;
    	}
    }
    
    public int compareTo(FileSizeString o) {
    	return Long.compare(this.sizeInBytes, o.sizeInBytes);
    }
    
    public String toString() {
        return getString();
    }

	@Override
	public void pack(BytePackingOutputStream stream) throws IOException {
		// Only the byte count is packed; on a freshly created instance the text is computed from
		// it on the first getString.
		stream.packLong(sizeInBytes);
	}

	@Override
	public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
		sizeInBytes = stream.unpackLong();
	}
}
