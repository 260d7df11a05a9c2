/*
 * Matches input objects to keys from several key sources by object name and sorts the results into
 * per-source-and-key groups plus a set of objects no source matched. Objects are first grouped by
 * name, so each distinct name is matched once per source through the given MatchingScheme; matches
 * collect under a (source, key) pair, misses under the source. The outcome lists one association
 * group per pair and, as unmatched, the objects that missed some source and matched none. The
 * activity is polled for stop requests while sources are processed.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public class AutoAssociateMatchingDeterminer {

	/**
	 * Each source's getKeys is called once per determineMatches call; null keys in a set that is
	 * not navigable are skipped.
	 */
	public interface KeySource {
		public String getName();
		
		public Set<String> getKeys();
		
		// Must implement equals and hashCode based on equality for the KeySource, and not the keys.
		@Override
		public int hashCode();
		@Override
		public boolean equals(Object other);
	}
	
	public static AutoAssociateOutcome determineMatches(Collection<? extends KeySource> keySources, Iterable<? extends ClcObject> inputObjects, MatchingScheme matchingScheme, Activity activity) throws InterruptedException {
		MapOfLists<String, ClcObject> nameToObjectHolder = MapOfLists.createEmpty();
		for (ClcObject inputObject : inputObjects) {
			nameToObjectHolder.add(inputObject.getName(), inputObject);
		}
		List<String> nonAssociatedObjects = new ArrayList<>();
		
		MapOfLists<Pair<KeySource, String>, ClcObject> perKeySourceAndKeyMatches = MapOfLists.createEmpty();
		MapOfLists<KeySource, ClcObject> perKeySourceNotMatched = MapOfLists.createEmpty();
		
		for (KeySource keySource : keySources) {
			activity.checkStop();
			activity.setCurrentActivity("Checking matches for " + keySource.getName());
			Set<String> keys = keySource.getKeys();

			NavigableSet<String> navigableKeys;
            // A set that is already navigable is used as it is; any other is copied into a
            // TreeSet, skipping nulls, which a natural-order TreeSet cannot hold.
            if (keys instanceof NavigableSet) {
            	navigableKeys = (NavigableSet<String>) keys;
            } else {
            	navigableKeys = new TreeSet<>();
            	for (String key : keys) {
            		if (key != null) {
            			navigableKeys.add(key);
            		}
            	}
            }
            
            activity.checkStop();
           
            Iterator<Entry<String, List<ClcObject>>> it = nameToObjectHolder.asMap().entrySet().iterator();
            while (it.hasNext()) {
            	Map.Entry<String, List<ClcObject>> entry = it.next();
				String name = entry.getKey();
				List<ClcObject> objects = entry.getValue();
				
				Optional<String> longestMatchedKey = matchingScheme.findLongestMatchedKey(name, navigableKeys);
				
				// All objects sharing this name share the outcome. A miss is recorded per source,
				// so an object missed by three sources is added three times; the LinkedHashSet
				// below drops the repeats.
				if (!longestMatchedKey.isPresent()) {
					nonAssociatedObjects.add(name);
					perKeySourceNotMatched.addAll(keySource, objects);   
				} else {
					for (ClcObject o : objects) {
						String key = longestMatchedKey.get();
						Pair<KeySource, String> keySourceAndKey = Pair.of(keySource, key);
						// The same object can end up under pairs from several sources, once for
						// each source whose keys it matched.
						perKeySourceAndKeyMatches.add(keySourceAndKey, o);
					}
				}
            }
        }
		activity.setProgress(1.0);
		
		Set<PersistenceStructure> unionOfMatched = new HashSet<>();

		List<KeyIdentifierAssociations> allAssociations = new ArrayList<>();
        for (Map.Entry<Pair<KeySource, String>, List<ClcObject>> entry : perKeySourceAndKeyMatches.asMap().entrySet()) {
        	Pair<KeySource, String> keySourceAndKey = entry.getKey();
        	KeySource keySource = keySourceAndKey.left();
        	String key = keySourceAndKey.right();
			List<ClcObject> objects = entry.getValue();
			
			KeyIdentifierAssociations associations = new KeyIdentifierAssociations(keySource, key, objects);
			allAssociations.add(associations);
			
			unionOfMatched.addAll(objects);
        }
        
        // LinkedHashSet keeps the order in which misses were first recorded while dropping
        // repeats.
        Set<ClcObject> unmatchedInAll = new LinkedHashSet<>();
        for (Collection<ClcObject> unmatched : perKeySourceNotMatched.asMap().values()) {
        	unmatchedInAll.addAll(unmatched);
        }
        
        // Removing every object matched by any source leaves only objects that no source matched;
        // an object matched by source A but missed by source B is not reported.
        unmatchedInAll.removeAll(unionOfMatched);

		return new AutoAssociateOutcome(allAssociations, unmatchedInAll);
	}

	/**
	 * One match group: a source, the key from it, and the objects whose names matched that key;
	 * the object collection is stored as passed, without copying.
	 */
	public static class KeyIdentifierAssociations {
		private final KeySource keySource;
		private final String key;
		private final Collection<? extends ClcObject> objects;
	
		
		public KeyIdentifierAssociations(KeySource keySource, String key,
				Collection<? extends ClcObject> persistenceStructures) {
			this.keySource = keySource;
			this.key = key;
			this.objects = persistenceStructures;
		}

		public KeySource getKeySource() {
			return keySource;
		}

		public String getKey() {
			return key;
		}

		public Collection<? extends ClcObject> getObjects() {
			return objects;
		}
		
	}
	
	/**
	 * Result of determineMatches: the association groups in map iteration order and the objects
	 * that no source matched.
	 */
	public static class AutoAssociateOutcome {
		private final List<? extends KeyIdentifierAssociations> allAssociations;
		private final Collection<? extends ClcObject> unmatched;
		
		public AutoAssociateOutcome(List<? extends KeyIdentifierAssociations> allAssociations,
				Collection<? extends ClcObject> unmatched) {
			this.allAssociations = allAssociations;
			this.unmatched = unmatched;
		}
		
		public List<? extends KeyIdentifierAssociations> getAllAssociations() {
			return allAssociations;
		}
		
		public Collection<? extends ClcObject> getUnmatched() {
			return unmatched;
		}
		
	}
}
