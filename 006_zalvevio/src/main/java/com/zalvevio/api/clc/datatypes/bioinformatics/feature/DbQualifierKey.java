/*
 * Lists the annotation keys that database qualifiers can appear under. Each constant pairs a
 * string key with a distinct serialization byte. Lookup by string goes through a static map. For
 * serialization, writeReplace writes only the byte inside a DbQualifierKeyValue, and REPLACER
 * later maps that byte back to the constant through fromByte.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.dbxref.DbQualifierKeyValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public enum DbQualifierKey implements Replaceable {
	DB_XREF_ANNOTATION_KEY("db_xref", (byte)0),
	GENE_ID_ANNOTATION_KEY("gene_id", (byte)1),
	TRANSCRIPT_ID_ANNOTATION_KEY("transcript_id", (byte)2),
	EXON_ID_ANNOTATION_KEY("exon_id", (byte)3),
	PROTEIN_ID_ANNOTATION_KEY("protein_id", (byte)4),
	GO_TERMS_ANNOTATION_KEY("GO-terms", (byte)5),
	MIRBASE_ANNOTATION_KEY("small_rna_accession", (byte)6);

	/**
	 * This is filled in the static block, which runs after every constant exists. Each string key
	 * is distinct, so no entry overwrites another.
	 */
	private static Map<String, DbQualifierKey> stringAsKey = new HashMap<>();
	static {
		for (final DbQualifierKey value : Arrays.asList(DbQualifierKey.values())) {
			stringAsKey.put(value.key, value);
		}
	}

	private final String key;
	private final byte serializationValue;

	DbQualifierKey(String key, byte serializationValue) {
		this.key = key;
		this.serializationValue = serializationValue;
	}

	public String getStringKey() {
		return key;
	}

	public static List<String> getAllStringKeys() {
		return Arrays.asList(DbQualifierKey.values()).stream().map((k) -> k.getStringKey()).collect(Collectors.toList());
	}

	public static List<DbQualifierKey> getAllKeys() {
		return Arrays.asList(DbQualifierKey.values());
	}

	/**
	 * The parameter is typed Object so that raw annotation keys can be passed in. Null, a
	 * non-String value or an unknown key gives an empty Optional.
	 */
	public static Optional<DbQualifierKey> fromAnnotationKey(Object annotationKey) {
		return Optional.ofNullable(stringAsKey.get(annotationKey));
	}

	/**
	 * This is a linear scan over all constants. A byte that no constant carries makes get() throw
	 * NoSuchElementException.
	 */
	private static DbQualifierKey fromByte(byte valueByte) {
		return Arrays.asList(DbQualifierKey.values()).stream().filter((k) ->k.serializationValue == valueByte).findFirst().get();
	}

	/**
	 * This turns the serialized DbQualifierKeyValue back into the matching constant, so the byte
	 * assigned to each constant must stay fixed for stored data to keep resolving.
	 */
	public final static Replacer<?> REPLACER = new AbstractReplacer<DbQualifierKeyValue>(DbQualifierKey.class, DbQualifierKeyValue.class) {
		@Override
		public com.zalvevio.data.Replaceable getReplacementFor(DbQualifierKeyValue value) {
			return fromByte(value.serializationValue);
		}
	};


	/**
	 * Only the byte is written, not the string key or the name.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		DbQualifierKeyValue value = new DbQualifierKeyValue();
		value.serializationValue = serializationValue;
		return value;
	}

	/**
	 * A constant is never restored in place. Restoration always goes through REPLACER instead.
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}
}
