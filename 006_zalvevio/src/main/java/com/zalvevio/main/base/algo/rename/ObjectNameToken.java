/*
 * Lists the placeholders a rename pattern for objects may use, each bound to its placeholder text
 * and label from NameTokenConstants. The order of declaration is the order in which
 * ObjectNameGenerator substitutes them.
 */
package com.zalvevio.main.base.algo.rename;

import static com.zalvevio.main.base.algo.rename.NameTokenConstants.*;

import java.util.Arrays;
import java.util.List;

public enum ObjectNameToken implements NameToken {
	OBJECT_NAME( NAME_PLACEHOLDER, NAME_DESCRIPTION ),
	OBJECT_NAME_SHORT( SHORT_NAME_PLACEHOLDER, SHORT_NAME_DESCRIPTION ),
	PARENT_FOLDER( PARENT_FOLDER_PLACEHOLDER, PARENT_FOLDER_DESCRIPTION ),
	TODAY( TODAY_PLACEHOLDER, TODAY_DESCRIPTION ),
	ENUMERATION( ENUMERATION_PLACEHOLDER, ENUMERATION_DESCRIPTION );

	private final String placeholder;
	private final String description;

	private ObjectNameToken( String placeholder, String description ) {
		this.placeholder = placeholder;
		this.description = description;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Builds a fixed-size list from a fresh values() array on each call.
	 */
	public static List<ObjectNameToken> getAll() {
		return Arrays.asList( values() );
	}
}
