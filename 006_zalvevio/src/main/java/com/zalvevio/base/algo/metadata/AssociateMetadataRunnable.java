/*
 * Adds prepared metadata associations to a list of data objects in a single run. For each object,
 * it looks up that object's associations in the map and passes them, together with the shared role
 * and table references, to MetadataAssociationUpdater.addAssociations.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;
import java.util.Set;

/**
 * All inputs are set at construction; run only reads them.
 */
final class AssociateMetadataRunnable implements Runnable {
	
	private final List<? extends ClcObject> dataObjects;
	private final Set<MetadataTableReference> tableReferences;
	private final MapOfLists<ClcObject, MetadataAssociation> associations;

	private final String role;
	private final ApplicationContext applicationContext;

	public AssociateMetadataRunnable(List<? extends ClcObject> dataObjects, Set<MetadataTableReference> tableReferences, MapOfLists<ClcObject, MetadataAssociation> associations, String role, ApplicationContext applicationContext) {
		this.dataObjects = dataObjects;
		this.tableReferences = tableReferences;
		this.associations = associations;
		this.role = role;
		this.applicationContext = applicationContext;
	}

	@Override
	public void run() {
		for (ClcObject o : dataObjects) {
			// Looked up per object, while the role and table references are the same for every
			// object in the list.
			List<MetadataAssociation> newAssociations = associations.get(o);
			MetadataAssociationUpdater.addAssociations(o, newAssociations, role, tableReferences, applicationContext);
		}
	}
}
