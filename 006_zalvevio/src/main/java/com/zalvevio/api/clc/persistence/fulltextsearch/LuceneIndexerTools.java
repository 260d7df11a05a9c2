/*
 * Turns one persisted item into a LuceneDocument for the full-text index. It resolves an object
 * holder from the item and adds id and name terms. For elements it also adds the container path,
 * metadata row references, the existence flag and string attributes. getSearchTerms expands each
 * value into extra terms, so that names with dashes, underscores or spaces match several query
 * forms.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public final class LuceneIndexerTools {
	/**
	 * Attribute key that, when present with any non-null value, makes the item produce an empty
	 * document.
	 */
	public static final String DONT_INDEX_ME = "DONT_INDEX_ME";
	public static final int INDEXVERSION = 1;
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "Indexer");
	/**
	 * Prefix for the field names that hold string attributes, followed by the attribute
	 * description.
	 */
	private static final String ATTRIBUTE_PREFIX = "attrib_";

	private LuceneIndexerTools() {
	}

	public static LuceneDocument indexToDocument(PersistenceStructure struct) {
		// Uses the item's own parent as the container whose path is indexed.
		return indexToDocument(struct, struct.getParent());
	}

	public static LuceneDocument indexToDocument(PersistenceStructure struct, PersistenceContainer container) {
		return indexToDocument(struct, container, false);
	}

	public static LuceneDocument indexToDocument(PersistenceStructure struct, PersistenceContainer container,
			boolean assumeObjectExists) {
		LuceneDocument doc = new LuceneDocument();
		ClcObjectHolder holder = null;
		// The holder is looked up in this order: the item itself, an UnknownClcFileObject's
		// original holder, then a ClcObject's holder. Items with none get only id and name fields.
		if (struct instanceof ClcObjectHolder) {
			holder = (ClcObjectHolder) struct;
		} else if (struct instanceof UnknownClcFileObject
				&& ((UnknownClcFileObject) struct).getOriginalHolder() != null) {
			holder = ((UnknownClcFileObject) struct).getOriginalHolder();
		} else if (struct instanceof ClcObject) {
			holder = ((ClcObject) struct).getObjectHolder();
		}
		if (holder == null) {
			addIdName(struct, doc);
		} else {
			if (holder.getAttributeMap().get(DONT_INDEX_ME) != null) {
				// The document returned here has no fields at all, not even idterm.
				return doc;
			}
			addIdName(holder, doc);
			// Only elements get path, metadata, existence and attribute fields.
			if (struct instanceof PersistenceElement) {
				addGenericFields(struct, holder, container, doc, assumeObjectExists);
			}
		}
		return doc;
	}

	private static void addIdName(ClcObjectHolder struct, LuceneDocument doc) {
		doc.addField(LuceneDocument.LuceneFieldType.STRING, "idterm", struct.getId(), true);
		doc.addTextField("id", struct.getId(), true);
		addIdName(struct.getName(), struct.getId(), doc);
	}

	private static void addIdName(PersistenceStructure struct, LuceneDocument doc) {
		doc.addField(LuceneDocument.LuceneFieldType.STRING, "idterm", struct.getId(), true);
		doc.addTextField("id", struct.getId(), true);
		addIdName(struct.getName(), struct.getId(), doc);
	}

	/**
	 * Every id term is stored, but only the first name term is. For example, name "my_file-v2"
	 * gives the stored term "my file-v2" and the unstored term "myfilev2".
	 */
	private static void addIdName(String name, String id, LuceneDocument doc) {
		doc.addField(LuceneDocument.LuceneFieldType.STRING, "idterm", id, true);
		boolean store = true;
		for (String term : getSearchTerms(id)) {
			doc.addTextField("id", term, true);
			store = false;
		}

		store = true;
		if (name != null) {
			for (String term : getSearchTerms(name)) {
				doc.addTextField("name", term, store);
				store = false;
			}
		}
	}

	/**
	 * The input is split on spaces before underscores are replaced. The first term is the whole
	 * input with underscores turned into spaces. Each part containing a dash or underscore adds a
	 * copy with those characters removed, so "a b-c" gives "a b-c" and "bc".
	 */
	private static List<String> getSearchTerms(String input) {
		ArrayList<String> result = new ArrayList<String>();
		String[] split = { input };
		if (input.contains(" ")) {
			split = input.split(" ");
		}

		input = input.replace("_", " ");
		result.add(input);
		for (String s : split) {
			if (!(s.isBlank())) {
				if (s.contains("-") || s.contains("_")) {
					s = s.replace("-", "").replace("_", "");
					result.add(s);
				}
			}
		}
		return result;
	}

	private static void addGenericFields(PersistenceStructure struct, ClcObjectHolder holder,
			PersistenceContainer container, LuceneDocument doc, boolean assumeObjectExists) {
		// When the caller asserts existence, no existence lookup is made and no doesnotexist field
		// is added.
		if (!assumeObjectExists) {
			addRecycledInfo(holder, doc);
		}

		PersistenceContainer pc = container;

		// Add path
		while (pc != null && !(pc instanceof PersistenceModelManager)) {
			String name = pc.getName();
			boolean store = true;
			for (String term : getSearchTerms(name)) {
				doc.addTextField("path", term, store);
				store = false;
			}
			pc = pc.getParent();
		}
		// add metadata to index
		MetadataBridge metadataBridge = MetadataBridge.instance();
		// Metadata associations are indexed only when a bridge is available.
		if (metadataBridge != null) {
			ClcObject obj; // the case for object and objectholder
			boolean removeFromCache = false;
			if (struct instanceof ClcObject) {
				obj = (ClcObject) struct;
			} else {
				try {
					// don't mess with the cache
					if (!UsageCache.getInstance().isCached(holder.getId())) {
						removeFromCache = true;
					}
					obj = holder.getObject();
				} catch (Exception e) {
					LOGGER.error("WARNING: could not check out: " + holder.getName());
					// A failed load returns early, so the document also lacks the attribute fields
					// added below.
					return;
				}
			}
			MetadataAssociations metadataAssociations = metadataBridge.associationsFor(obj);

			if (metadataAssociations != null) {
				for (MetadataAssociation association : metadataAssociations) {
					String serializedRowReferenceAndRole = IndexSerializer.serializeRowReferenceAndRole(association);
					doc.addTextField("metadatarowrefrole", serializedRowReferenceAndRole, true);
				}
			}
			// The usage count goes up and back down only for objects that were not cached before
			// this method loaded them.
			if (removeFromCache) {
				obj.increaseUsage();
				obj.decreaseUsage();
			}
		}

		// Add other attributes
		AttributeInfo[] attributes = holder.getAttributeInfo();
		// Only attributes whose value is a String are indexed, and none of their terms are stored.
		for (int i = 0; i < attributes.length; i++) {
			AttributeInfo ai = attributes[i];
			if (ai.getValue() instanceof String) {
				String key = ATTRIBUTE_PREFIX + ai.getDescription();
				String val = (String) ai.getValue();
				for (String term : getSearchTerms(val)) {
					doc.addTextField(key, term, false);
				}
			}
		}
	}

	private static void addRecycledInfo(ClcObjectHolder holder, LuceneDocument doc) {
		PersistenceModel persistenceModel = holder.getPersistenceModel();
		if (persistenceModel != null) {
			// The doesnotexist field is added only when serializeExistence yields a value for this
			// existence result.
			var exists = persistenceModel.exists(holder.getId());
			IndexSerializer.serializeExistence(exists).ifPresent(value ->
			// `doesnotexist` is the property that one often wants
			// to search on, in order to mark something as
			// deleted
			doc.addTextField("doesnotexist", value, true));
		}
	}
}
