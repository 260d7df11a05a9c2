/*
 * Keeps a one-to-one registry between tag strings and file UIDs, and for each file UID the
 * sequence numbers of the elements added under it. Both keys must be registered before use.
 * addElementWithFileUID then appends the next value of one shared counter, so indexes are unique
 * across all UIDs and rise in the order elements are added. Lookups by a tag that was never
 * registered throw IllegalStateException.
 */
package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.api.base.util.CreateList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TagCollection implements Serializable {
	
	private static final long serialVersionUID = -8478034433344713696L;

	// The order is encoded by the sequence in which elements are added. 
	private Map<String,List<Integer>> fileUIDToElementIndexes;

	/**
	 * One counter shared by all file UIDs, starting at 0 and never reset; adding under A, then B,
	 * then A gives A=[0,2] and B=[1].
	 */
	int nextIndex = 0;
	
	// Maps [tagString]->[fileUID]
	private Map<String,String> tagToFileUID;
	
	public TagCollection() {
		tagToFileUID = new HashMap<String,String>();
		fileUIDToElementIndexes = new HashMap<String,List<Integer>>();
	}
	
	public void register(String tag, String fileUID){
		if (tagToFileUID.containsKey(tag)) {
			throw new IllegalStateException("Tag ("+tag+") is already registered!");
		}
		// Both duplicate checks run before either map is written, so a rejected call leaves the
		// collection unchanged.
		if (fileUIDToElementIndexes.containsKey(fileUID)) {
			throw new IllegalStateException("FileUID ("+fileUID+") is already registered!");
		}
		fileUIDToElementIndexes.put(fileUID, new ArrayList<Integer>());
		tagToFileUID.put(tag, fileUID);
	}
	
	public Set<String> getTagSet(){
		return tagToFileUID.keySet();
	}
	
	// Add an element to the list with the given fileUID.
	public void addElementWithFileUID(String fileUID){
		if (fileUIDToElementIndexes.containsKey(fileUID)){
			List<Integer> list = fileUIDToElementIndexes.get(fileUID);
			list.add(nextIndex++);
		} else {
			throw new IllegalStateException("FileUID ("+fileUID+") is unknown!");
		}
	}
	
	public String getFileUID(String tag){
		if (tagToFileUID.containsKey(tag)){
			return tagToFileUID.get(tag);
		}
		throw new IllegalStateException("Tag ("+tag+") is unknown!");
	}
	
	public List<String> getAllFileUIDs(){
		List<String> result = CreateList.of();
		result.addAll(tagToFileUID.values());
		return Collections.unmodifiableList(result);
	}
	
	public int getFirstElementIndex(String tag){
		if (tagToFileUID.containsKey(tag)){
			String fileUID = tagToFileUID.get(tag);
			// A tag that is registered but has had no element added under its file UID has an
			// empty list, so get(0) throws IndexOutOfBoundsException.
			return fileUIDToElementIndexes.get(fileUID).get(0);
		}
		throw new IllegalStateException("Tag ("+tag+") is unknown!");		
	}

	public int getElementCount(String tag){
		if (tagToFileUID.containsKey(tag)){
			String fileUID = tagToFileUID.get(tag);
			return fileUIDToElementIndexes.get(fileUID).size();
		}
		throw new IllegalStateException("Tag ("+tag+") is unknown!");		
	}
	
}
