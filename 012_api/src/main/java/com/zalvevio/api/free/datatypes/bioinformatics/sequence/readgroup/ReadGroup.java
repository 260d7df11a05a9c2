package com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

/**
 * Interface for a ReadGroup. A ReadGroup represents a group
 * of sequencing runs that are processed the same way.
 * The information in the ReadGroup is specific to the
 * ReadGroup itself. See {@link ReadGroupIndexer} for
 * information about the ReadGroup relative to a mapping program.
 */
public interface ReadGroup {

	/**
	 * Name of tunnel annotation for the read group id. The
	 * annotation value type is {@link Integer}.
	 */
	public static final String RG_TUNNEL_ANNOTATION_INDEX = "_RGI_";
	/**
	 * Name of tunnel annotation for the read group object. The
	 * annotation value type is {@link ReadGroup}.
	 */
	public static final String RG_TUNNEL_ANNOTATION_OBJECT = "_RGO_";

	/**
	 * Returns the identifier of this ReadGroup. A ReadGroup
	 * should be identified by the properties platform, sample and library.
	 * The id is meant to incorporate this information in
	 * case of multiple ReadGroups with the same properties.
	 * @return the id of the ReadGroup
	 */
	ReadGroupId getId();

	/**
	 * Returns the platform name. May be null if it is unknown.
	 * @return The platform name.
	 */
	ReadGroupPlatform getPlatform();

	/**
	 * Returns the sample name. May be null if it is unknown.
	 * @return The sample name.
	 */
	String getSample();

	/**
	 * Returns the median insert size
	 * @return The median insert size
	 */
	Integer getPredictedMedianInsertSize();

	/**
	 * Returns the minimum insert size.
	 * @return The minimum insert size (or null if it is not known).
	 */
	Integer getMinDistance();
	/**
	 * Returns the maximum insert size.
	 * @return The maximum insert size (or null if it is not known).
	 */
	Integer getMaxDistance();
	/**
	 * Returns the orientation of the paired reads in the ReadGroup.
	 * @return the orientation of the paired reads (null if it is not known).
	 */
	PairedSequenceListTools.ReadOrientation getReadOrientation();

	/**
	 * Set the minimum insert size of the ReadGroup.
	 * Do not use this method unless you really know what you are doing.
	 * @param minDistance The minimum insert size
	 */
	void setMinDistance(Integer minDistance);

	/**
	 * Set the maximum insert size of the ReadGroup.
	 * Do not use this method unless you really know what you are doing.
	 * @param maxDistance The maximum insert size
	 */
	void setMaxDistance(Integer maxDistance);

	/**
	 * Set the orientation of the paired reads in the lists that belongs to this ReadGroup.
	 * Do not use this method unless you really know what you are doing.
	 * @param readOrientation The orientation of the paired reads.
	 */
	void setReadOrientation(PairedSequenceListTools.ReadOrientation readOrientation);

	/**
	 * Declared without documentation here, so nothing fixes whether the returned ReadGroup is this
	 * instance or a new one. Callers should not rely on either.
	 */
	ReadGroup createObject();
}
