package com.zalvevio.api.free.gui.components;

/**
 * Told when the restrictor set with {@link GlobalRestrictionManager#restrictWith(MultiSelectRestrictor)}
 * changes.
 */
public interface GlobalObjectRestrictionListener {

	/**
	 * @param multiSelectRestrictor the restrictor now in force
	 */
	public void restrictionChanged(MultiSelectRestrictor multiSelectRestrictor);
}
