/*
 * Pairs the reference track of a download with a map from each file source to the objects produced
 * from it.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.clc.download.FileSource;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;

import java.util.Collection;
import java.util.Map;

public class DownloadedObjects {

	private final SymbolTrack referenceTrack;
	private final Map<FileSource, Collection<? extends ClcObject>> sourceToObjects;

	public DownloadedObjects(SymbolTrack referenceTrack, Map<FileSource, Collection<? extends ClcObject>> sourceToObjects) {
		this.referenceTrack = referenceTrack;
		this.sourceToObjects = sourceToObjects;
	}

	public SymbolTrack getReferenceTrack() {
		return referenceTrack;
	}

	/**
	 * Returns the map's key view, so it reflects the map it was built from.
	 */
	public Collection<FileSource> getSources() {
		return this.sourceToObjects.keySet();
	}

	/**
	 * For a source with no entry, the map's get returns null rather than an empty collection.
	 */
	public Collection<? extends ClcObject> getObjectsFrom(FileSource source) {
		return this.sourceToObjects.get(source);
	}
}
