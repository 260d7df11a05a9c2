/*
 * Converts Lucene documents and queries to and from byte arrays with Java serialization so they
 * can travel through the web service. Writing uses a plain ObjectOutputStream. Reading goes
 * through openStream, whose stream checks each class named in the data against isAllowedClass
 * before loading it and refuses proxy classes outright.
 */
package com.zalvevio.api.indexserver;

import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.fulltext.LuceneQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public final class LuceneTools {
	private LuceneTools() {}
	public static byte[] serializeDocument(LuceneDocument document) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);				
		objectOutputStream.writeObject(document);
		// Closing flushes the object stream's buffer into the byte array before the bytes are read
		// out.
		objectOutputStream.close();
		return byteArrayOutputStream.toByteArray();
	}
	public static byte[] serializeQuery(LuceneQuery query) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);				
		objectOutputStream.writeObject(query);
		objectOutputStream.close();
		return byteArrayOutputStream.toByteArray();		
	}
	public static LuceneDocument deSerializeDoc(byte[] serializedDocument) throws IOException, ClassNotFoundException{
		// The cast fails with ClassCastException if the bytes hold a different allowed type.
		return (LuceneDocument)openStream(serializedDocument).readObject();
	}
	public static LuceneQuery deSerializeQuery(byte[] serializedquery) throws IOException, ClassNotFoundException {
		return (LuceneQuery)openStream(serializedquery).readObject();
	}
	private static ObjectInputStream openStream(byte[] bytes) throws IOException {
		return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Called for each class descriptor in the stream, including array types and the
				// classes of nested objects, before super loads the class.
				if (!isAllowedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Class not allowed in serialized Lucene data");
				}
				return super.resolveClass(desc);
			}
			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Proxy classes not allowed in serialized Lucene data");
			}
		};
	}
	private static boolean isAllowedClass(String name) {
		int start = 0;
		// Leading [ characters mark array dimensions and are skipped so that the element type is
		// tested.
		while (start < name.length() && name.charAt(start) == '[') {
			start++;
		}
		String element = name.substring(start);
		if (start > 0) {
			if (element.length() == 1) {
				return true;
			}
			// Object arrays name their element as L...;, so [Ljava.lang.String; is checked as
			// java.lang.String.
			if (element.startsWith("L") && element.endsWith(";")) {
				element = element.substring(1, element.length() - 1);
			}
		}
		int lastDot = element.lastIndexOf('.');
		String pkg = lastDot < 0 ? "" : element.substring(0, lastDot);
		// java.lang and java.util must match the package exactly, so java.util.concurrent classes
		// are rejected. The Lucene and com.zalvevio prefixes admit any subpackage, and a name
		// without a dot has an empty package and is rejected.
		return pkg.equals("java.lang") || pkg.equals("java.util")
				|| element.startsWith("org.apache.lucene.") || element.startsWith("com.zalvevio.");
	}
}
