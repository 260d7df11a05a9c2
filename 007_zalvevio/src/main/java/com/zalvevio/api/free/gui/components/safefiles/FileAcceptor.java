/*
 * Enumerates which kinds of entries a safe file browser may select.
 */
package com.zalvevio.api.free.gui.components.safefiles;

public enum FileAcceptor
{
	ONLY_FILES
	, ONLY_DIRECTORIES
	, FILES_AND_DIRECTORIES;
}
