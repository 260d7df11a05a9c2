package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.MoleculeDataValue;
import com.zalvevio.data.Replaceable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Molecule data consists of a list of simple data objects (strings, integers, etc)
 * of the same length as a DataHeader, along with that DataHeader object.
 * 
 * When using these in a table model, consider it a normal several-columned table,
 * that is for each Molecule, just expand it across columns.
 * Consider whether to hide certain headers.
 */
public final class MoleculeData implements Replaceable
{
	//region PRIVATE VARIABLES
	private static Set<String> hiddenHeaders = new HashSet<String>();
	private List<Object> data;
	private DataHeader header;
	//endregion


	static {
		//Columns hidden by default.
		hiddenHeaders.add("Category");
	}


	/**
	 * Creates a MoleculeData object without header and data.
	 */
	public MoleculeData() {
	}


	/**
	 * Does nothing more than store the given parameters to memory variables.
	 * @param data The list of data to store as this molecule data.
	 * @param header The header to be associated with this molecule data.
	 */
	public MoleculeData(List<Object> data, DataHeader header) {
		// Assertions only; when they are disabled, nulls are stored as given.
		assert data != null;
		assert header != null;

		this.data = data;
		this.header = header;
	}


	/**
	 * Creates a "deep copy" of the molecule data by serializing and deserializing it,
	 * so that no copy shares data with any of the others.
	 * @return The deep copy.
	 */
	public MoleculeData createDeepCopy()
	{
		try
		{
			// writeObject(this) goes through writeReplace, so the bytes hold a MoleculeDataValue.
			// The cast below relies on the stream handing back a MoleculeData when that value is
			// read.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);

			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			MoleculeData clone = (MoleculeData) ois.readObject();
			return clone;
		} catch (IOException e)
		{
			// Both checked failures become an unchecked IllegalStateException. A data element that
			// cannot be serialized ends up here.
			throw new IllegalStateException("Could not create deep copy of molecule data.",e);
		} catch (ClassNotFoundException e)
		{
			throw new IllegalStateException("Could not create deep copy of molecule data.",e);
		}


	}


	/**
	 * Returns an internal list (not an unmodifiable one). Beware of that meaning.
	 * @return An internal list (not an unmodifiable one). Beware of that meaning.
	 */
	public List<Object> getData() {
		return data;
	}


	/**
	 * Simple setter.
	 * @param data Will be set to the list given in data and return later as a call to getData.
	 */
	public void setData(List<Object> data) {
		this.data = data;
	}


	/**
	 * Returns the internal header (does not clone it).
	 * @return  Returns the internal header.
	 */
	public DataHeader getHeader() {
		return header;
	}


	/**
	 * Simple setter.
	 * @param header If this mutates, may give rise to inconsistency with the molecule data.
	 */
	public void setHeader(DataHeader header) {
		this.header = header;
	}


	@Override
	public String toString() {
		// Either field may be unset after the no-argument constructor, so both are null-checked
		// here.
		return "MoleculeData: "+(data == null ? "NULL" : data.size())+" data objects, "+
				(header == null ? "NULL" : header.count())+" headers.";
	}


	/**
	 * Adds hidden headers to the static list of hidden headers. This is a thread
	 * safe method and is meant to be called at a point of time where hidden
	 * molecule data headers are known/declared.
	 * @param headers The headers to declare hidden.
	 */
	public static synchronized void addHiddenHeaders(Collection<String> headers) {
		// The set is a plain HashSet, so all reads and writes go through these synchronized static
		// methods.
		hiddenHeaders.addAll(headers);
	}


	/**
	 * Tells whether the given molecule data header is hidden from general view.
	 * @param header A molecule data header.
	 * @return True if the header is to be hidden from view.
	 */
	public synchronized static boolean isHidden( String header ) {
		// The "Category" entry comes from the static initializer, so this is true for it before
		// any call to addHiddenHeaders.
		return hiddenHeaders.contains(header);
	}


	/**
	 * Finds and returns molecule data data to the corresponding (string) header.
	 * If there is no corresponding data object, null is returned.
	 * @param headerName The name of the header for which to find a corresponding
	 * molecule data data objects
	 * @return The object at the position corresponding to the (string) header, or
	 * null if no object corresponds to that header.
	 */
	public Object find(String headerName) {
		// Header positions and data positions are kept aligned, so the header index is used
		// directly into data.
		int i = header.getIndexOf(headerName);
		// A null return means either no such header or a stored null value.
		if ( i != -1 )
			return data.get( i );
		else
			return null;
	}





	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		MoleculeDataValue mv = new MoleculeDataValue();
		// Only the two fields travel; the hidden-header set is static and is not part of the
		// value.
		mv.data = data;
		mv.header = header;
		return mv;
	}


	@Override
	public void restoreState(Object obj) throws ObjectStreamException
	{
		// This is the counterpart of writeReplace and expects the value object it produced.
		MoleculeDataValue value = (MoleculeDataValue)obj;
		header = (DataHeader)value.header;
		data = value.data;
	}




}
