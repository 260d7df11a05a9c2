package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A piece of linked data belonging to a file.
 */
public class LinkedDataElementImpl implements Replaceable, Serializable {
	/**
	 * Actual data. 
	 */
	 public byte[] data;
	
	/** Position in a larger file with the same file UID */
	 public long offset;
	
	/** Length of the element if you want to distinguish it from adjacent elements  */
	 public int length;

	/** Name of the file it belongs to */
	 public String fileUID;
	
	/**
	 * Default user constructor
	 */
	public LinkedDataElementImpl() {}
	
	/**
	 * Main user constructor
	 * 
	 * @param fileUID - correlates with name of an entity within its group.
	 * @param data - actual data in a bytearray, empty or partial if needed
	 * @param length - length in the file
	 * @param offset - offset of completed datablob
	 * 
	 */
	public LinkedDataElementImpl(String fileUID,byte[] data,long offset,int length) {
		// The array is kept as given, not copied.
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.fileUID = fileUID;
	}
	

	/**
	 * Replacement
	 */
	public static final Replacer<?> REPLACER = new AbstractReplacer<LinkedDataElementValue>(LinkedDataElementImpl.class,
			LinkedDataElementValue.class) 
	{
		public Replaceable getReplacementFor(LinkedDataElementValue persistentValue) {
			LinkedDataElementImpl res = new LinkedDataElementImpl();
			try {
				// A wrong value type surfaces as an unchecked persistence exception.
				res.restoreState(persistentValue);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}

		/**{@inheritDoc} */
		public int getTypeVersion()
		{
			// The stored form is at version 0.
			return 0;
		}
	};

	/** {@inheritDoc} */	
	public Object writeReplace() throws ObjectStreamException {
		LinkedDataElementValue csp = new LinkedDataElementValue();
		
		// The data array is shared with the value, not copied.
		csp.data = data;
		csp.offset = offset;
		csp.length = length;
		csp.fileUID = fileUID;

		return csp;
	}
	
	/** {@inheritDoc} */	
	public void restoreState(Object replacement) throws ObjectStreamException {
		// Throws ClassCastException for any replacement that is not a LinkedDataElementValue.
		LinkedDataElementValue csp = (LinkedDataElementValue) replacement;
		data = csp.data;
		offset = csp.offset;
		length = csp.length;
		fileUID = csp.fileUID;
	}

	/**
	 * @return a copy of this element with its own copy of the data
	 */
	public LinkedDataElementImpl createCopy() {
		// The data array is cloned so the copy can change independently. Throws
		// NullPointerException if data is null.
		return new LinkedDataElementImpl(fileUID,data.clone(), offset, length);
	}

	/**
	 * Compare contents
	 * @param other 
	 * @return true if other contains the same data
	 */
	public boolean equals(LinkedDataElementImpl other) {
		
		// This overloads equals and does not override equals(Object), so it is used only when both
		// static types are LinkedDataElementImpl.
		boolean result = (Arrays.equals(this.data, other.data) &&
				this.offset == other.offset &&
				this.length == other.length &&
				this.fileUID.equals(other.fileUID));
				
		return result;
	}

	}
