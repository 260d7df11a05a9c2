package com.zalvevio.genomics.base.basespace.types;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An item (project, sample or file) as returned from the BaseSpace API.
 */
public class BaseSpaceItem {

	/**
	 * These private fields have no setters. They bind because JsonDeserializer makes fields of any
	 * visibility detectable, and they stay null when absent.
	 */
	@JsonProperty("Id")
	private String id;

	@JsonProperty("Name")
	private String name;

	/**
	 * Get the id.
	 *
	 * @return Id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Get the name.
	 *
	 * @return Name
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "BaseSpaceItem [id=" + id + ", name=" + name + "]";
	}

}
