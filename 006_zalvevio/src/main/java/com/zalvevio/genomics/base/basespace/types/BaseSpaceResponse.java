package com.zalvevio.genomics.base.basespace.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Base class for all <tt>Response</tt> queries for result coming back from the BaseSpace API.
 *
 * @param <T> The type of items the query can return
 */
public abstract class BaseSpaceResponse<T> {

	/**
	 * The empty default means an absent "Items" never yields null. An explicit JSON null still
	 * replaces it with null.
	 */
	@JsonProperty("Items")
	List<T> items = Collections.emptyList();

	/**
	 * Both counts stay 0 when absent from the JSON, so 0 does not prove the server reported zero.
	 */
	@JsonProperty("DisplayedCount")
	long displayedCount;

	@JsonProperty("TotalCount")
	long totalCount;

	/**
	 * Get the items in this response.
	 *
	 * @return The items contained in this query result
	 */
	public List<T> getItems() {
		return items;
	}

	/**
	 * Get the displayed count.
	 *
	 * @return Displayed count
	 */
	public long getDisplayedCount() {
		return displayedCount;
	}

	/**
	 * Get the total count.
	 *
	 * @return Total count
	 */
	public long getTotalCount() {
		return totalCount;
	}

	@Override
	public String toString() {
		return "BaseSpaceResponse [items=" + items + ", displayedCount=" + displayedCount + ", totalCount=" + totalCount + "]";
	}

}
