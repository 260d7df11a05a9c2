package com.zalvevio.api.free.datatypes.report;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SCOPE: Free
 * <p>
 * The visitor is responsible for having methods for each element type of
 * ReportElement. The visitor is responsible for making sure that each method in
 * ReportVisitor is called on each ReportElement in a matching hierarchical
 * order.
 * <p>
 * The implementer of a visitable class does not need to explicitly implement
 * elements. In particular, modifying this interface to allow for new elements
 * will not break users who implement this interface to be able to be a visitor
 * on documents.
 * 
 * 
 */
public interface ReportElement extends ReportIdentifiable {

	ReportElementIdentifier getIdentifier();

	/***
	 * Accepting a visitor promises that all elements contained within this
	 * element will be accepted by the visitor in similar fashion.
	 * 
	 * @param visitor
	 */
	void accept(ReportVisitor visitor);

	void setFontName(String fontName);

	String getFontName();

	ClcObject getOriginLink();

	/**
	 * Make a copy of this ReportElement serialized, i.e. no references to other
	 * objects are retained in the clone.
	 * 
	 */
	default ReportElement createObject() {

		// Writes this element to an in-memory byte array and reads it back, giving a deep copy;
		// everything it reaches must be serializable.
		try {
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

				try (ObjectOutputStream outputStream = new ObjectOutputStream(baos)) {
					outputStream.writeObject(this);
					// Flushing pushes buffered bytes into baos before toByteArray, otherwise the
					// read would see a truncated stream.
					outputStream.flush();

					try (ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray())) {
						try (ObjectInputStream inputStream = new ObjectInputStream(bais)) {
							return (ReportElement) inputStream.readObject();
						}
					}
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			// Both I/O and missing-class failures, including a non-serializable field, come back
			// unchecked, so callers need no throws clause.
			String message = "Failed to clone report element via deserialization";
			throw new PersistenceExceptionUnchecked(message, e);
		}

	}

	/**
	 * Some ReportElement objects may have very expensive equals methods. If the
	 * element is handling resources, then two objects might have the exact
	 * same contents while having nothing in common, e.g. a ReportDocument
	 * consisting of a pie chart and a google maps plot might give two different
	 * image resources even if the underlying pixels are identical. This method
	 * makes it possible to compare such objects cheaply. Comparison may be in
	 * terms of references, in this case. A ReportElement should always check
	 * the runtime type and then optionally apply its equals method if the
	 * sameContentsAs method is not implemented in a clever way.
	 */
	default boolean sameContentsAs(Object o) {
		// Defaults to equals; override where equals is costly.
		return equals(o);
	}

}
