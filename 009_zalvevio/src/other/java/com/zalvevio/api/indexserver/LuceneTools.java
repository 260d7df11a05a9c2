/*
 * Converts Lucene Documents and Queries to and from byte arrays with standard Java serialization,
 * the format the index server methods receive. Reading goes through an ObjectInputStream whose
 * class lookup admits only names under a fixed list of package prefixes and refuses every proxy
 * class, throwing InvalidClassException in both cases.
 */
package com.zalvevio.api.indexserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

/**
 * Serialization helpers for sending documents and search queries to
 * the lucene search engine.
 */
public final class LuceneTools {

	public static int serializationGate = 0; 

	/**
	 * Each prefix ends with a dot, so "java.lang." matches "java.lang.String" but not a package
	 * such as "java.language".
	 */
	private static final String[] acceptedPackages = {"org.apache.lucene.", "java.lang.", "java.util.", "com.zalvevio."};

	private LuceneTools() {}

	private static ObjectInputStream openObjectStream(byte[] data) throws IOException {
		return new ObjectInputStream(new ByteArrayInputStream(data)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Called for each class descriptor met while reading, including classes of nested
				// objects, so one refused class aborts the whole read.
				if (!isAcceptedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "class not accepted for deserialization");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy classes are not accepted for deserialization");
			}
		};
	}

	private static boolean isAcceptedClass(String name) {
		String elementName = name;
		// Strips array dimensions: "[[Ljava.lang.String;" becomes "Ljava.lang.String;", and the
		// next steps cut the L and ; to leave "java.lang.String".
		while (elementName.startsWith("[")) {
			elementName = elementName.substring(1);
		}
		if (elementName.length() != name.length()) {
			// Primitive arrays such as "[I" leave "I", which lacks the L...; form, and are
			// accepted without a package check.
			if (!elementName.startsWith("L") || !elementName.endsWith(";")) {
				return true;
			}
			elementName = elementName.substring(1, elementName.length() - 1);
		}
		for (String prefix : acceptedPackages) {
			if (elementName.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
	
	//serialize the document into a byte[]
	public static byte[] serializeDocument(Document doc) throws IOException {
			ByteArrayOutputStream out =  new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(doc);
			// Closing flushes the object stream, so toByteArray returns the complete serialized
			// data.
			os.close();
			return out.toByteArray();
	}
	
	//serialize the query into a byte[]
	public static byte[] serializeQuery(Query query) throws IOException {
		ByteArrayOutputStream out =  new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(out);
		os.writeObject(query);
		os.close();
		return out.toByteArray();
	}

	public static Document deSerializeDoc(byte[] docAsArray) throws IOException, ClassNotFoundException {
			ObjectInputStream oin = openObjectStream(docAsArray);
			// An accepted object that is not a Document makes this cast throw ClassCastException.
			Document doc = (Document) oin.readObject();
			return doc;
	}
	
	public static Query deSerializeQuery(byte[] queryAsArray) throws IOException, ClassNotFoundException {
			ObjectInputStream oin = openObjectStream(queryAsArray);
			Query query = (Query) oin.readObject();
			return query;
	}
}
