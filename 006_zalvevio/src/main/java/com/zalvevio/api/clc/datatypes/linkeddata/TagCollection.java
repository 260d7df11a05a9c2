package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.api.base.util.CreateList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to maintain tags for linked data objects.
 *
 */
public class TagCollection implements Serializable {

	private static final long serialVersionUID = -8478034433344713696L;

	/*
	 * Keep track of the next index to be used. This is the sum of all the
	 * counters for all registered tags.
	 */
	int nextIndex = 0;

	/* A map with each tag and the corresponding file uid for finding the data. */
	private Map<String, String> tagToFileUID = new HashMap<>();

	/* For each registered file uid we keep a list with all registered indexes. */
	private Map<String, List<Integer>> fileUIDToElementIndexes = new HashMap<>();

	/*
	 * Register a tag (unique string) and with a provided file uid. Add an empty
	 * index-list connected to the file uid.
	 */
	public void register(String tag, String fileUID) {
		// Tags and file UIDs are one-to-one. Registering either one twice throws before any map is
		// changed.
		if (tagToFileUID.containsKey(tag)) {
			throw new IllegalStateException("Tag (" + tag + ") is already registered!");
		}

		if (fileUIDToElementIndexes.containsKey(fileUID)) {
			throw new IllegalStateException("FileUID (" + fileUID + ") is already registered!");
		}

		fileUIDToElementIndexes.put(fileUID, new ArrayList<Integer>());
		tagToFileUID.put(tag, fileUID);
	}

	/**
	 * This is the map's live key set, not a copy.
	 */
	public Set<String> getTagSet() {
		return tagToFileUID.keySet();
	}

	/**
	 * Indexes run across all file UIDs from a single counter. For example, adding A, A, B gives A
	 * [0, 1] and B [2].
	 */
	public void addElementWithFileUID(String fileUID) {
		if (fileUIDToElementIndexes.containsKey(fileUID)) {
			fileUIDToElementIndexes.get(fileUID).add(nextIndex++);
		} else {
			throw new IllegalStateException("FileUID (" + fileUID + ") is unknown!");
		}
	}

	public String getFileUID(String tag) {
		if (tagToFileUID.containsKey(tag)) {
			return tagToFileUID.get(tag);
		} else {
			throw new IllegalStateException("Tag (" + tag + ") is unknown!");
		}
	}

	/**
	 * The order follows the HashMap, not the registration order.
	 */
	public List<String> getAllFileUIDs() {
		List<String> list = CreateList.of();
		list.addAll(tagToFileUID.values());
		return Collections.unmodifiableList(list);
	}

	/**
	 * Throws IndexOutOfBoundsException when the tag has no elements yet.
	 */
	public int getFirstElementIndex(String tag) {
		if (tagToFileUID.containsKey(tag)) {
			return fileUIDToElementIndexes.get(tagToFileUID.get(tag)).get(0);
		} else {
			throw new IllegalStateException("Tag (" + tag + ") is unknown!");
		}
	}

	public int getElementCount(String tag) {
		if (tagToFileUID.containsKey(tag)) {
			return fileUIDToElementIndexes.get(tagToFileUID.get(tag)).size();
		} else {
			throw new IllegalStateException("Tag (" + tag + ") is unknown!");
		}
	}
}
