/*
 * Keeps an ordered list of info provider prototypes, unique by id, along with a list of filters
 * and a location, and produces fresh providers from them. Prototypes come in through
 * addInfoProviderPrototype, which keeps the prototypeIds set in step with the list.
 * createInfoProviders walks that list in order, drops each prototype that any filter excludes, and
 * clones the rest for the given renderer context. InfoProviderManager builds instances through the
 * package-private constructor.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class InfoProviderGroupImpl implements InfoProviderGroup {
	private final String id;
	private final String name;
	private final List<InfoProvider> prototypes;
	/**
	 * Holds the id of every entry in prototypes, so a repeated id replaces or moves the existing
	 * entry instead of adding a second one.
	 */
	private final Set<String> prototypeIds;
	private final List<InfoProviderGroupFilter> filters;
	/**
	 * addLocation replaces this reference rather than changing it, because union returns a new
	 * instance.
	 */
	private InfoProviderGroupLocation locations;
	
	InfoProviderGroupImpl(String id, String name, InfoProviderGroupLocation locations) {
		this.id = id;
		this.name = name;
		this.locations = locations;
		this.prototypes = new ArrayList<InfoProvider>();
		this.prototypeIds = new HashSet<String>();
		this.filters = new ArrayList<InfoProviderGroupFilter>();
	}
	
	
	public String getID() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String toString() {
		return "InfoProviderGroup["+id+", "+name+"]";
	}
	
	public InfoProviderGroupLocation getLocation() {
		return locations;
	}
	
	public void addLocation(InfoProviderGroupLocation location) {
		locations = InfoProviderGroupLocation.union(locations, location);
	}
	
	public void addFilter(InfoProviderGroupFilter filter) {
		filters.add(filter);
	}
	
	/**
	 * Returns the internal list itself, not a copy.
	 */
	List<InfoProvider> getPrototypes() {
		return prototypes;
	}
	
	public int getSize() {
		return prototypes.size();
	}
	
	public final void addInfoProviderPrototype(InfoProvider infoProviderPrototype) {
		// Passing the current size as the index means append.
		addInfoProviderPrototype(prototypes.size(), infoProviderPrototype);
	}
	
	/**
	 * Example with prototypes [A,B,C]: a new D at index 1 gives [A,D,B,C]. A' at index 0 replaces
	 * A in place. B' at index 3, which is an append, replaces B where it stands. C' at index 0
	 * removes C and inserts C' first, giving [C',A,B].
	 */
	public final void addInfoProviderPrototype(int index, InfoProvider infoProviderPrototype) {
		if (index < 0 || index > prototypes.size()) {
			throw new IndexOutOfBoundsException("index "+index+" is out of bounds [0.."+prototypes.size()+"]");
		}
		// A known id never makes the list longer. It is either swapped in place or moved to the
		// requested index.
		if (prototypeIds.contains(infoProviderPrototype.getId())) {
			if (index < prototypes.size()) {
				if (prototypes.get(index).getId().equals(infoProviderPrototype.getId())) {
					prototypes.set(index, infoProviderPrototype);
					return; // ////////////////////////////////// EARLY EXIT ////////////////////////////////
				}
			}
			for (int i = 0, n = prototypes.size(); i < n; i++) {
				if (infoProviderPrototype.getId().equals(prototypes.get(i).getId())) {
					// When appending, the existing entry keeps its position and is only replaced.
					if (index == prototypes.size()) {
						prototypes.set(i, infoProviderPrototype);
					}
					else {
						prototypes.remove(i);
						prototypes.add(index, infoProviderPrototype);
					}
					return; // ////////////////////////////////// EARLY EXIT ////////////////////////////////
				}
			}
			// Reached only if prototypeIds holds an id that the list does not.
			throw new AssertionError("prototypeIds set and prototypes list inconsistent");
		}
		else {
			prototypes.add(index, infoProviderPrototype);
			prototypeIds.add(infoProviderPrototype.getId());
		}
	}
	
	/**
	 * Filters run in the order they were added and stop at the first one that excludes. A clone
	 * that comes back null is skipped, so the result can be shorter than getSize().
	 */
	public final List<InfoProvider> createInfoProviders(SequenceTypeCanvasRendererContext canvasRendererContext) {
		List<InfoProvider> infoProviders = new ArrayList<InfoProvider>();
		for (int i = 0, n = prototypes.size(); i < n; i++) {
			InfoProvider prototype = prototypes.get(i);
			boolean exclude = false;
			for (int j = 0, m = filters.size() ; j < m; j++) {
				InfoProviderGroupFilter filter = filters.get(j);
				if (filter.excludeInfoProvider(prototype, canvasRendererContext)) {
					exclude = true;
					break;
				}
			}
			if (!exclude) {
				InfoProvider infoProvider = prototype.createClone(canvasRendererContext);
				if (infoProvider != null) {
					infoProviders.add(infoProvider);
				}
			}
		}
		return infoProviders;
	}
}
