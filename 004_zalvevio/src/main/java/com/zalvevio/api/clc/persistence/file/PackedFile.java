/*
 * Declares a closeable store of serialized objects addressed by int positions, with a separate
 * main object and a linked-data flag. addObject and allocateNewId hand out the positions that the
 * read, overwrite and delete methods take.
 */
package com.zalvevio.api.clc.persistence.file;

import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;

import java.io.IOException;

/**
 * A file holding objects stored by id, plus a main object.
 *
 */
public interface PackedFile extends AutoCloseable {

	Object readObject(int pos) throws IOException, ClassNotFoundException;

    byte[] readByteArray(int pos) throws IOException;

    TransportObjectByteArray readObjectByteArray(int pos) throws IOException;

	int addObject(Object o) throws IOException;

	int allocateNewId();

	/**
	 * Replaces whatever is stored at pos; ContainerUtils writes every lazy child this way, at the
	 * id of its reference.
	 */
	void overWriteObject(int pos, Object obj) throws IOException;

    void overWriteByteArray(int pos, byte[] byteArray) throws IOException;

	void deleteObject(int pos) throws IOException;

	Object readMainObject() throws IOException, ClassNotFoundException;

	void writeMainObject(Object mainObject) throws IOException;

	@Override
	void close() throws IOException;

	boolean isLinkedDataEnabled();

	void setLinkedDataEnabled(boolean enableForObjectDBs);

}
