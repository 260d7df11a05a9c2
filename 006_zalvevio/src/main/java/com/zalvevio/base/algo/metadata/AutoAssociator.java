/*
 * Associates data objects with metadata table rows in a fixed sequence: match object names against
 * each table's key values, turn every match into a row association carrying the given role, report
 * objects no table matched, then apply the associations in chunks through the caller's callback.
 * Progress is split across three child activities weighted 0.2, 0.1 and 0.7. The callback controls
 * how objects are modified: it receives one runnable per chunk and is then told about each object
 * in that chunk.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.base.algo.metadata.AutoAssociateMetadataOutcome.RowAssociations;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class AutoAssociator {
	/**
	 * modifyObjects gets one runnable per chunk; doneModifyingObject is called for each object of
	 * that chunk only after modifyObjects has returned.
	 */
	public interface AutoAssociatorCallback {
		public void modifyObjects(Runnable runnable) throws InterruptedException;
		public void doneModifyingObject(ClcObject object) throws InterruptedException;
	}

	/**
	 * Shares of the parent activity; the three add up to 1.0.
	 */
	private static final double MATCHING_RELATIVE_PROGRESS = 0.2;
	private static final double CREATE_ASSOCIATIONS_RELATIVE_PROGRESS = 0.1;
	private static final double ASSOCIATING_RELATIVE_PROGRESS = 0.7;
	
	public static void runAutoAssociate(List<? extends ClcObject> allDataObjects,
			Collection<? extends MetadataTableObject> tables,
			MatchingScheme matchingScheme, MetadataRole role, MessageHandler messageHandler,
			AutoAssociatorCallback callback, ApplicationContext applicationContext, Activity activity)
			throws InterruptedException {
		int dataObjectCount = allDataObjects.size();
		
		messageHandler.postStatus(String.format("Matching %s against %s using %s matching scheme.",
			StringTools.getCountString(dataObjectCount, "data element"),
			StringTools.getCountString(tables.size(), "metadata table"),
			StringUtils.uncapitalize(matchingScheme.getName())));
			
		Activity matching = activity.getChildActivity(MATCHING_RELATIVE_PROGRESS);
		AutoAssociateMetadataOutcome associateOutcome = AutoAssociateMetadataMatchingDeterminer.determineMatches(tables,
				allDataObjects, matchingScheme, matching);

		MapOfLists<ClcObject, MetadataAssociation> associations = MapOfLists.createEmpty();

		
		List<? extends RowAssociations> rowAssociations = associateOutcome.getRows();
		
		matching.setProgress(1);
		Activity createAssociations = activity.getChildActivity(CREATE_ASSOCIATIONS_RELATIVE_PROGRESS);
		createAssociations.setCurrentActivity("Creating associations");
		Set<MetadataTableReference> tableReferences = new LinkedHashSet<>();
		// Built for every table, not only matched ones, so any matched row's key can be turned
		// into its surrogate row id.
		Map<MetadataTableObject,NavigableMap<String, Long>> tableToKeyIdMap = new HashMap<>();
		for (MetadataTableObject table : tables) {
			MetadataTableReference tableRef = MetadataBridge.instance().tableReferenceFrom(table);
			tableReferences.add(tableRef);
			
			NavigableMap<String, Long> keyIdMap = createKeyIdMap(table);
			tableToKeyIdMap.put(table, keyIdMap);
		}
		
		for(RowAssociations rowAssociation : rowAssociations) {
			String key = rowAssociation.getKey();
			MetadataTableObject table = rowAssociation.getTable();
			NavigableMap<String, Long> keyIdMap = tableToKeyIdMap.get(table);
			
			// Unboxes the id; the key is present because the matcher read it from the same table's
			// key column.
			long rowId = keyIdMap.get(key);
			
			MetadataTableReference tableRef = MetadataBridge.instance().tableReferenceFrom(table);
			MetadataRowReference rowReference = tableRef.rowReference(rowId);
			
			Collection<? extends ClcObject> objects = rowAssociation.getObjects();
			for (ClcObject o : objects) {
				// Each object gets one association per matched row, so an object matched in two
				// tables gets two.
				MetadataAssociation association = rowReference.association(role);
				associations.add(o, association);
			}
		}
		
		Collection<? extends PersistenceStructure> unmatched = associateOutcome.getUnmatched();
		// Only objects that no table matched are listed here; objects matched by some tables but
		// not others are not.
		if (!unmatched.isEmpty()) {
			messageHandler.postMessage(String.format("%s not associated with any data: %s",
					StringTools.getCountString(unmatched.size(), "object"),
					StringTools.enumerateExamples(unmatched, Named::getName)));
		}
		
		Activity associating = activity.getChildActivity(ASSOCIATING_RELATIVE_PROGRESS);
		associating.setCurrentActivity("Associating");
	
		// The map's size counts objects with at least one association, not the number of
		// associations.
		messageHandler.postStatus(String.format("Associating metadata with %,d of %s",
				associations.asMap().size(),
				StringTools.getCountString(dataObjectCount, "data element")));
		
		// Process the data objects in chunks of at most 10
		for (int done=0; done<dataObjectCount; ) {
	
			// With 25 objects the chunks hold 10, 10 and 5, and progress is set to 0, 0.4 and 0.8
			// before each chunk.
			int doHere = Math.min(dataObjectCount - done, 10);
			
			associating.checkStop();
			associating.setProgress(done/(double)dataObjectCount);
			List<? extends ClcObject> chunk = allDataObjects.subList(done, done+doHere);
			// Every chunk receives all table references and the full association map; objects
			// without an entry in the map are still passed to the callback.
			processChunk(chunk, tableReferences, associations, role.asString(), callback, applicationContext);
			done += doHere;
		}
	}

	/**
	 * Maps each key value to the row's surrogate id; a repeated key keeps the id of the last row
	 * read.
	 */
	private static NavigableMap<String, Long> createKeyIdMap(MetadataTableObject table) {
		MetadataColumn<?> keyColumn = MetadataBridge.instance().keyColumnOf(table);
		
		MetadataColumn<Long> idColumn = MetadataColumn.surrogateId();
		
		MetadataTable selection = MetadataBridge.instance().select(table, CreateList.of(idColumn, keyColumn));
		
		TreeMap<String, Long> keyIdMap = new TreeMap<>();
		
		for (MetadataRow row : selection.rows()) {
			keyIdMap.put(row.stringAt(keyColumn), row.valueAt(idColumn));
		}
		
		return keyIdMap;
	}

	/**
	 * Wraps the chunk's work in one AssociateMetadataRunnable handed to the callback, then reports
	 * each object as done in chunk order.
	 */
	private static void processChunk(List<? extends ClcObject> dataObjects,
			Set<MetadataTableReference> tableReferences, MapOfLists<ClcObject, MetadataAssociation> associations,
			String role, AutoAssociatorCallback callback, ApplicationContext applicationContext)
			throws InterruptedException {
		callback.modifyObjects(new AssociateMetadataRunnable(dataObjects, tableReferences, associations, role, applicationContext));
		for (ClcObject o : dataObjects) {
			callback.doneModifyingObject(o);
		}
	
	}
	
}
