/*
 * Builds a Lucene Document for full-text search from a persistence structure. Elements are
 * resolved to their object holder, whose id, name, description and attributes are indexed first.
 * The element is then checked out so type-specific text, type names, the folder path and metadata
 * associations can be added. Children of objects marked HasSearchIndexableChildren are folded into
 * the same document as nested entries, which skip the id, the stored name, the length, the path
 * and the metadata. Searchable text is gathered in a shared unstored "contents" field, and
 * isDuplicateFieldValue keeps it, "type", "fqtype" and "subtype" free of repeated values.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.slf4j.Logger;

public class Indexer {
    public static final int INDEXVERSION = 1;

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, Indexer.class.getSimpleName());
    /**
     * Produces year-month-day, a literal T, then hour and minute with no separator between them.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HHmm");
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Four-digit year, which addCustomField pads to 11 digits so years also compare as numeric
     * strings.
     */
    private static final DateTimeFormatter YEAR_FORMATTER = DateTimeFormatter.ofPattern("yyyy");
    /**
     * Annotation key used to recognize objects that should not be indexed.
     */
    public static final String DONT_INDEX_ME = "DONT_INDEX_ME";

    /**
     * @param o object
     * @return converted to lucene document
     */
    public static Document indexToDocument(final PersistenceStructure o) {
        // Uses the structure's own parent as the starting container for the "path" fields.
        return indexToDocument(o, o.getParent());
    }

    /**
     * @param o object
     * @param parent parent
     * @return converted to lucene document
     */
    public static Document indexToDocument(final PersistenceStructure o, final PersistenceContainer parent) {
        // Passes fromParent as false, so a top-level element also gets its recycled-state field.
        return indexToDocument(o, parent, false);
    }

    /**
     * Converts a PersistenceStructure to a Document object
     *
     * @param o the object
     * @param parent the parent
     * @param fromParent when indexing the children of an Indexable, it is done from the parent document
     * @return the new document
     */
    public static Document indexToDocument(final PersistenceStructure o, final PersistenceContainer parent,
            final boolean fromParent) {
        // The fromParent flag becomes skipRecycled. Structures that are not elements get only id
        // and name fields.
        final Document doc = new Document();
        if (o instanceof PersistenceElement) {
            addToIndex((PersistenceElement) o, parent, doc, false, fromParent);
        } else {
            addIdName(o, doc, false);
        }
        return doc;
    }

    private static void addIdName(PersistenceStructure resource, Document doc, final boolean nested) {
        // An unknown file object that still has its original holder is indexed under that holder's
        // id and name.
        if (resource instanceof UnknownClcFileObject
                && ((UnknownClcFileObject) resource).getOriginalHolder() != null) {
            resource = ((UnknownClcFileObject) resource).getOriginalHolder();
        }
        if (!nested) {
            // The id is added twice: unstored and tokenized without norms for searching, then
            // stored and untokenized for exact lookup and retrieval. Nested children skip both, so
            // the document carries only the top-level id.
            doc.add(new Field("id", resource.getId(), Field.Store.NO, Field.Index.ANALYZED_NO_NORMS));
            doc.add(new Field("id", resource.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        String name = resource.getName();
        // A null name becomes "NONAME", so the name field and contents always receive a value.
        if (name == null) {
            name = "NONAME";
        }
        // The name is stored only for the top-level object. Its 1.5 boost weights name matches
        // above other fields.
        final Field nameField = new Field("name", name, nested ? Field.Store.NO : Field.Store.YES, Field.Index.ANALYZED);
        nameField.setBoost(1.5f);
        doc.add(nameField);
        addToContents(name, doc);
    }

    private static void addToContents(final String s, final Document doc) {
        // Null text is skipped. Text already in "contents", such as a child name equal to the
        // parent's, is added only once.
        if (s != null && !isDuplicateFieldValue(doc, s, "contents")) {
            doc.add(new Field("contents", s, Field.Store.NO, Field.Index.ANALYZED));
        }
    }

    /**
     * Resolves the holder in one of three ways: the resource itself, an unknown file object's
     * original holder, or a ClcObject's own holder. In the last case the object is already in hand
     * and needs no checkout.
     */
    private static void addToIndex(final PersistenceElement resource, final PersistenceContainer parent, final Document doc, final boolean nested,
            final boolean skipRecycled) {
        ClcObjectHolder holder = null;
        ClcObject obj = null;
        boolean clearCacheAtEnd = false;
        if (resource instanceof ClcObjectHolder) {
            holder = (ClcObjectHolder) resource;
        } else if (resource instanceof UnknownClcFileObject && ((UnknownClcFileObject) resource).getOriginalHolder() != null) {
            holder = ((UnknownClcFileObject) resource).getOriginalHolder();
        } else if (resource instanceof ClcObject) {
            final ClcObject o = (ClcObject) resource;
            holder = o.getObjectHolder();
            obj = o;
        }
        addToIndex(holder, doc, nested);
        // Recycled info is added only for top-level elements that are not being indexed from a
        // parent.
        if (!nested && !skipRecycled) {
            addRecycledInfo(holder, doc);
        }
        try {
            if (obj == null) {
                final String id = resource.getId();
                // The flag is set only for objects not already in the UsageCache before this
                // checkout. Objects already cached get no usage calls afterwards.
                if (!UsageCache.getInstance().isCached(id)) {
                    clearCacheAtEnd = true;
                }
                obj = resource.getObject();
            }
        } catch (final Exception e) {
            LOGGER.error("WARNING: could not check out: " + resource.getName());
            return;
        }

        // Runs the increase/decrease pair only when this method's checkout put the object in the
        // cache.
        addClcObjectToIndex(obj, parent, doc, nested);
        if (clearCacheAtEnd) { // decrease usage counter
            obj.increaseUsage();
            obj.decreaseUsage();
        }
    }

    /**
     * Each attribute becomes a custom field named by its description, through the same conversion
     * as metadata table cells.
     */
    private static void addToIndex(final ClcObjectHolder holderObject, final Document doc, final boolean nested) {
        addIdName(holderObject, doc, nested);
        addToContents(holderObject.getDescription(), doc);
        final AttributeInfo[] fields = holderObject.getAttributeInfo();
        for (int i = 0; i < fields.length; i++) {
            final AttributeInfo ai = fields[i];
            addCustomField(doc, ai.getDescription(), ai.getValue());
        }
    }

    /**
     * Adds "doesnotexist" as stored but unindexed. Nothing is added without a persistence model or
     * when serializeExistence returns empty.
     */
    private static void addRecycledInfo(final ClcObjectHolder resource, final Document doc) {
        final PersistenceModel persistenceModel = resource.getPersistenceModel();
        if (persistenceModel != null) {
            IndexSerializer.serializeExistence(persistenceModel.exists(resource.getId())).ifPresent(serializedExistence -> {
                doc.add(new Field("doesnotexist", serializedExistence, Field.Store.YES, Field.Index.NO));
            });
        }
    }

    private static void addTypeField(final String type, final Document doc) {
        if (!isDuplicateFieldValue(doc, type, "type")) {
            doc.add(new Field("type", type, Field.Store.NO, Field.Index.ANALYZED));
        }
    }

    private static void addClcObjectToIndex(final ClcObject obj, final PersistenceContainer parent, final Document doc, final boolean nested) {
        // Objects with this annotation return before any type fields, so the document holds only
        // the holder fields.
        if (obj.hasAnnotation(DONT_INDEX_ME)) {
            return;
        }
        if (obj instanceof Sequence) {
            addTypeField("Sequence", doc);
            if (obj instanceof NucleotideSequence) {
                addTypeField("NucleotideSequence", doc);
            } else if (obj instanceof ProteinSequence) {
                addTypeField("ProteinSequence", doc);
            }
            final Sequence s = (Sequence) obj;

            addToContents(s.getCommonName(), doc);
            final String latinName = s.getLatinName();
            addToContents(latinName, doc);
            addToContents(s.getAccession(), doc);
            addToContents(s.getTaxonomy(), doc);
            final Keywords keywords = s.getKeywords();
            if (keywords != null) {
                addToContents(keywords.getKeywords(), doc);
            }
            // The length is padded to 11 digits, so 42 becomes "00000000042" and text order
            // matches numeric order for range queries.
            if (!nested) {
                doc.add(new Field("length", NumberUtils.pad(s.getLength()), Field.Store.NO, Field.Index.ANALYZED));
            }
            if (latinName != null) {
                doc.add(new Field("organism", s.getLatinName(), Field.Store.NO, Field.Index.ANALYZED));
            }
        } else if (obj instanceof DotPlot) {
            addTypeField("DotPlot", doc);
            addToContents(((DotPlot) obj).getHorizontalName(), doc);
            addToContents(((DotPlot) obj).getVerticalName(), doc);
        } else if (obj instanceof MetadataTableObject) {
            // With no bridge instance, table contents are not indexed. Each non-null cell becomes
            // a field named after its column, so a column with three filled rows gives three
            // values.
            final MetadataBridge mdb = MetadataBridge.instance();
            if (mdb != null) {
                final MetadataTableModel mtm = mdb.asTableModel((MetadataTableObject) obj);
                for (int i = 0; i < mtm.getColumnCount(); i++) {
                    final String fieldName = mtm.getColumnName(i);
                    for (int j = 0; j < mtm.getRowCount(); j++) {
                        final Object columnValue = mtm.getValueAt(j, i);
                        if (columnValue != null) {
                            addCustomField(doc, fieldName, columnValue);
                        }
                    }
                }
            }
        }
        // end type names
        addTypeField(obj.getClass().getSimpleName(), doc);
        addObjectTypes(obj, doc);

        // Walks up from the parent, adding each container name until it reaches null or a
        // PersistenceModelManager, whose name is left out. An object in folder B inside folder A
        // directly under the manager gets path values B and A.
        if (!nested) {
            PersistenceContainer current = parent;
            while (current != null && !(current instanceof PersistenceModelManager)) {
                doc.add(new Field("path", current.getName(), Field.Store.YES,
                        Field.Index.ANALYZED));
                current = current.getParent();
            }

            final MetadataBridge bridge = MetadataBridge.instance();
            if (bridge != null) {
                final MetadataAssociations associations = bridge.associationsFor(obj);
                if (associations != null) {
                    // Each association is stored as one serialized row reference plus role, so an
                    // object can carry several "metadatarowrefrole" values.
                    for (final MetadataAssociation association : associations) {
                        final String serializedReferenceAndRole = IndexSerializer.serializeRowReferenceAndRole(association);
                        doc.add(new Field("metadatarowrefrole", serializedReferenceAndRole, Field.Store.YES, Field.Index.ANALYZED));
                    }
                }
            }
        }
        if (obj instanceof HasSearchIndexableChildren) {
            final List<ClcObject> list = obj.getContainedObjects();
            // More than 200 children are logged at debug level and none of them is indexed.
            // Otherwise each non-null child is indexed into this same document as nested, with
            // recycled info skipped. Grandchildren recurse the same way.
            if (list.size() > 200) {
                LOGGER.debug("Indexer: Object {} has {} child objects---too many to be indexed.",
                        obj.getName(), list.size());
            } else {
                for (final ClcObject child : list) {
                    if (child != null) {
                        addToIndex(child, parent, doc, true, true);
                    }
                }
            }
        }
    }

    /**
     * Dates, Longs and Integers get a second, zero-padded numeric form under the same lowercased
     * field name. Integer 42 gives "42" and "00000000042", while a date gives its formatted text
     * plus its padded year. Any other value uses its toString.
     */
    private static void addCustomField(final Document doc, final String fieldName, final Object value) {
        final String stringValue;
        String numericString = null;

        if (value instanceof LocalDateTime) {
            stringValue = ((LocalDateTime) value).format(DATE_TIME_FORMATTER);
            numericString = NumberUtils.pad(((LocalDateTime) value).format(YEAR_FORMATTER));

        } else if (value instanceof LocalDate) {
            stringValue = ((LocalDate) value).format(DATE_FORMATTER);
            numericString = NumberUtils.pad(((LocalDate) value).format(YEAR_FORMATTER));

        } else if (value instanceof Long) {
            stringValue = value.toString();
            numericString = NumberUtils.pad((Long) value);

        } else if (value instanceof Integer) {
            stringValue = value.toString();
            numericString = NumberUtils.pad((Integer) value);

        } else {
            stringValue = value.toString();
        }

        doc.add(new Field(fieldName.toLowerCase(), stringValue,
                Field.Store.NO, Field.Index.ANALYZED));
        if (numericString != null) {
            doc.add(new Field(fieldName.toLowerCase(), numericString,
                    Field.Store.NO, Field.Index.ANALYZED));
        }
        // Numbers and Booleans stay only in their named field. Other values, including both forms
        // of a date, also go into contents.
        if (!(value instanceof Number) && !(value instanceof Boolean)) {
            addToContents(stringValue, doc);
            if (numericString != null) {
                addToContents(numericString, doc);
            }
        }
    }

    private static void addObjectTypes(final ClcObject obj, final Document doc) {
        // The stored, untokenized canonical class name supports exact type filtering. A subtype is
        // added only when the holder reports one.
        final String className = obj.getClass().getCanonicalName();
        if (!isDuplicateFieldValue(doc, className, "fqtype")) {
            doc.add(new Field("fqtype", className, Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        final String subType = obj.getObjectHolder().getSubType();
        if (subType != null) {
            if (!isDuplicateFieldValue(doc, subType, "subtype")) {
                doc.add(new Field("subtype", subType, Field.Store.YES, Field.Index.NOT_ANALYZED));
            }
        }
    }

    private static boolean isDuplicateFieldValue(final Document doc, final String value, final String luceneFieldName) {
        final Field[] fields = doc.getFields(luceneFieldName);
        for (final Field field : fields) {
            // Matches exact, case-sensitive stored values; fields without a string value never
            // match.
            if (value.equals(field.stringValue())) {
                return true;
            }
        }
        return false;
    }
}
