/*
 * Collects field values under their names and turns them into a Lucene Document in getDocument. A
 * name may hold several values, and its type and store flag apply to every one of them.
 */
package com.zalvevio.api.base.persistence.fulltext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

public class LuceneDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	static public enum LuceneFieldType {
		TEXT, STRING
	}

	/**
	 * Sorted by name, so getDocument adds fields in alphabetical key order.
	 */
	private Map<String,List<String>> fields = new TreeMap<String,List<String>>();

	private Set<String> storeField = new HashSet<String>();

	private Map<String, LuceneFieldType> fieldType = new HashMap<String, LuceneFieldType>();

	public LuceneDocument() {

	}

	public void addTextField(String key,String value,boolean store) {
		addField( LuceneFieldType.TEXT, key, value, store);
	}

	/**
	 * The store flag only ever turns on for a key, while the type is overwritten. For example,
	 * addTextField("t","a",false) followed by addField(STRING,"t","b",true) makes both values
	 * stored StringFields.
	 */
	public void addField(LuceneFieldType type,String key,String value,boolean store) {
		fields.putIfAbsent(key, new ArrayList<String>());
		fields.get(key).add(value);
		if( store) storeField.add(key);

		fieldType.put(key, type);
	}


	public Document getDocument() {
		Document doc = new Document();

		for( Map.Entry<String, List<String>> entry : fields.entrySet() ) {
			Field.Store store = storeField.contains(entry.getKey() ) ? Field.Store.YES : Field.Store.NO;
			for( String value : entry.getValue() ) {
				LuceneFieldType type = fieldType.get(entry.getKey());
				if( type == LuceneFieldType.TEXT ) {
					doc.add( new TextField( entry.getKey() , value, store) );
				}else if( type == LuceneFieldType.STRING ) {
					doc.add( new StringField( entry.getKey() , value, store) );
				}
			}
		}

		return doc;
	}

	/**
	 * Returns the first value added, or null for a key never added.
	 */
	public String get(String key) {
		if( !fields.containsKey(key) )
			return null;
		return fields.get(key).get(0);
	}

	/**
	 * Unlike get, this has no check for a key that was never added.
	 */
	public String[] getValues(String key) {
		return fields.get( key ).toArray(new String[ 0 ]);
	}

}
