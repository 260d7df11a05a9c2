/*
 * Builds one Lucene Document for a persistence structure, in the field layout that
 * IndexDocumentQueue writes and looks up by id. Plain structures get only id and name fields.
 * Elements also get their holder's description and attributes. They further get the checked-out
 * object's type, its sequence or dot-plot details, folder path, metadata references and contained
 * objects. Contained objects are folded into the same document as nested entries without id, path
 * or metadata, so text from a child makes its top-level parent match. Most free text is also
 * copied into a catch-all contents field.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.slf4j.Logger;

public class Indexer {
    /**
     * An object with this annotation keeps its id, name, description and attribute fields, but
     * gets no type, sequence, path, metadata or child fields.
     */
    public static final String DONT_INDEX_ME = "DONT_INDEX_ME";

    public static final int INDEXVERSION = 1;
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "Indexer");

    public Indexer() {

    }

    public static Document indexToDocument(PersistenceStructure structure) {
        Document doc = new Document();
        if (structure instanceof PersistenceElement) {
            addToIndex((PersistenceElement)structure, doc, false);
        } else {
            addIdName(structure, doc, false);
        }
        return doc;
    }

    private static void addIdName(final PersistenceStructure structure, final Document doc, final boolean isChild) {

        PersistenceStructure primaryStructure = structure;
        // For an unknown file object, the original holder, when present, supplies the id and name
        // instead.
        if (structure instanceof UnknownClcFileObject) {
            if (((UnknownClcFileObject)structure).getOriginalHolder()!=null) {
                primaryStructure =((UnknownClcFileObject)structure).getOriginalHolder();
            }
        }
        if (!isChild) {
            // The id is added twice: analyzed for free searching, and stored untokenized so that
            // Term("id", ...) updates and deletes match it exactly and hits can return it.
            doc.add(new Field("id", primaryStructure.getId(), Field.Store.NO, Field.Index.ANALYZED_NO_NORMS));
            doc.add(new Field("id", primaryStructure.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        }


        // Missing names are indexed as NONAME, so the name field is always present.
        String name = primaryStructure.getName()==null ? "NONAME" : primaryStructure.getName();
        Field nameField = new Field("name", name, Field.Store.NO, Field.Index.ANALYZED);
        nameField.setBoost(1.5f);
        doc.add(nameField);
        // A top-level name goes into contents twice, which weighs it above the names of nested
        // children, added only once.
        addToContents(name, doc);
        if (!isChild) {
            addToContents(name, doc);
        }
    }

    private static void addToContents(String val, Document doc) {
        if (val != null) {
            doc.add(new Field("contents", val, Field.Store.NO, Field.Index.ANALYZED));
        }
    }


    private static void addToIndex(final ClcObjectHolder holder, final Document doc, final boolean nested) {
        addIdName(holder, doc, nested);

        String description = holder.getDescription();
        addToContents(description, doc);

        // Each attribute becomes a field named by its lowercased description: description Length
        // with value 42 yields field length with text 42. Numbers and booleans stay out of
        // contents.
        AttributeInfo[] attributes = holder.getAttributeInfo();
        for (int i = 0; i < attributes.length; i++) {
            AttributeInfo info = attributes[i];
            doc.add(new Field(info.getDescription().toLowerCase(), info.getValue().toString(), Field.Store.NO, Field.Index.ANALYZED));
            if (! (info.getValue() instanceof Number || info.getValue() instanceof Boolean )) {
                addToContents(info.getValue().toString(), doc);
            }
        }

    }

    private static void addToIndex(final PersistenceElement element, final Document doc, final boolean nested) {
        ClcObjectHolder holder=null;
        ClcObject object=null;
        // Resolves the holder whose metadata is indexed. When the element is a ClcObject, the
        // object is already at hand and needs no checkout.
        if (element instanceof ClcObjectHolder) {
            holder = (ClcObjectHolder)element;
        } else if (element instanceof UnknownClcFileObject) {
            holder = ((UnknownClcFileObject)element).getOriginalHolder();
        } else if (element instanceof ClcObject) {
            holder = ((ClcObject)element).getObjectHolder();
            object = (ClcObject) element;
        }


        addToIndex(holder, doc, nested);

        boolean tempCheckout = false;
        try {
            // Whether the object was cached is read before getObject loads it. A failed checkout
            // leaves the document with only the holder fields.
            if (object ==null) {
                tempCheckout = !UsageCache.getInstance().isCached(element.getId());
                object = element.getObject();
            }
        } catch (Exception e) {
            LOGGER.error("WARNING: could not check out: "+ element.getName());
            return;
        }

        addClcObjectToIndex(object, doc, nested);
        // Only objects that were not cached before this checkout get the increase/decrease pair;
        // objects already cached are left as they were.
        if (tempCheckout) {
            object.increaseUsage();
            object.decreaseUsage();
        }

    }

    private static void addTypeField(final String type, final Document doc) {
        doc.add(new Field("type", type, Field.Store.NO, Field.Index.ANALYZED));
    }

    private static void addClcObjectToIndex(final ClcObject object, final Document doc, final boolean nested) {

        if (object.hasAnnotation(DONT_INDEX_ME)) {
            return;
        }
        if (object instanceof Sequence) {
            addTypeField("Sequence", doc);

            if (object instanceof NucleotideSequence) {
                addTypeField("NucleotideSequence", doc);
            } else if (object instanceof ProteinSequence) {
                addTypeField("ProteinSequence", doc);
            }

            Sequence seq = (Sequence)object;
            addToContents(seq.getCommonName(), doc);
            String latin = seq.getLatinName();

            addToContents(latin, doc);
            addToContents(seq.getAccession(), doc);
            addToContents(seq.getTaxonomy(), doc);
            Keywords keywords = seq.getKeywords();
            if (keywords!=null) {
                addToContents(keywords.getKeywords(), doc);
            }
            // The length is padded by NumberUtils.pad, unlike attribute numbers, which are indexed
            // as plain toString text.
            doc.add(new Field("length", NumberUtils.pad(seq.getLength()), Field.Store.NO, Field.Index.ANALYZED));

            // The organism field is stored, so the Latin name can be read back from hits.
            if (latin != null) {
                doc.add(new Field("organism", seq.getLatinName(), Field.Store.YES, Field.Index.ANALYZED));
            }
        } else if (object instanceof DotPlot) {
            addTypeField("DotPlot", doc);
            DotPlot dp = (DotPlot) object;
            addToContents(dp.getHorizontalName(), doc);
            addToContents(dp.getVerticalName(), doc);
        }

        String classname = object.getClass().getName();
        // Adds the simple class name: com.a.b.Foo gives Foo, and a name with no dot stays whole
        // because lastIndexOf returns -1.
        addTypeField(classname.substring(classname.lastIndexOf('.')+1), doc);

        // Only top-level objects record their folder chain, one path field per ancestor up to but
        // not including the model manager root. Only they also get the metadata row references.
        if (!nested) {
            PersistenceContainer container = object.getParent();
            while (container != null && ! (container instanceof PersistenceModelManager)) {
                doc.add(new Field("path", container.getName(), Field.Store.NO, Field.Index.ANALYZED));
                container = container.getParent();
            }

            MetadataBridge bridge=MetadataBridge.instance();
            if (bridge!=null) {
                MetadataAssociations assoc = bridge.associationsFor(object);
                if (assoc!=null) {
                    for (MetadataAssociation metadataAssociation: assoc) {
                        doc.add(new Field("metadatarowref", metadataAssociation.rowReference().asString(), Field.Store.NO, Field.Index.ANALYZED));
                    }
                }
            }

        }

        List<ClcObject> objects = object.getContainedObjects();

        // With more than 200 children, none of them are indexed and only a debug line is logged.
        // Otherwise each non-null child is folded into this document as nested.
        if (objects.size() > 200) {
            LOGGER.debug("Indexer: Object {} has {} child objects---too many to be indexed.", object.getName(), objects.size());
        } else {

            for (ClcObject containedObject: objects) {
                if (containedObject != null) {
                    addToIndex(containedObject, doc, true);
                }
            }
        }
    }
}
