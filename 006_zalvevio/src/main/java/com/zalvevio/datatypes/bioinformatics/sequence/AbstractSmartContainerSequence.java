/*
 * Represents an editable biological sequence whose symbols and features each sit behind a
 * conditional lazy reference, so either can stay on storage or be held eagerly in memory. Reads
 * check a container out and delegate to it, while edits check it out, change it, check it back in,
 * then record an undoable edit, mark the object dirty and fire change events in that order. Every
 * residue edit funnels through replaceSymbols, which keeps the cached length, the feature
 * positions and the selection in step with the symbol container. Serialization writes ids and, for
 * eager references, their contents into a value object, and restoration rebuilds the references
 * from those ids. Cloning, subsequence extraction and hollow copies share helpers that fill a
 * fresh object in chunks of at most 500000 symbols.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.EmptyMovableObjectIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceImplTool;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SingleBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceLinearEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractFieldChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.CommentsChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.KeywordsChangedEvent;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.bioinformatics.sequences.sequence.AbstractLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.SmartContainerSequenceValue;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.FullFeatureContainer;
import com.zalvevio.datatypes.bioinformatics.sequence.trace.TraceDataFactoryImpl;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for sequences stored as symbols plus features; subclasses supply the alphabet,
 * class key and the concrete createObjectInner(boolean) clone factory.
 */
abstract class AbstractSmartContainerSequence extends AbstractClcObject 
implements LazyReferenceUser, Sequence, SizeEstimateable {

    private static final long serialVersionUID = 1L;
    /**
     * Symbol storage; the code treats an id of 0 as nothing stored yet and a lazy state as not
     * loaded.
     */
    private ConditionalLazyReference<SymbolContainer> symbols;
    /**
     * Feature storage; every feature query first checks for an id of 0 and answers empty without
     * checking the container out.
     */
    private ConditionalLazyReference<FullFeatureContainer> features;
    protected String modificationDate;
    /**
     * Cached number of symbols, updated by every edit path; replaceSymbols asserts that it matches
     * the container's length after each edit.
     */
    protected int length;
    /**
     * Holds the annotation-style text fields (accession, names, keywords, references, comments,
     * version, linearity) that are copied, compared and serialized as one unit.
     */
    protected SequenceFields fields = new SequenceFields();
    
    /**
     * Each call wraps this sequence in a new single-sequence accessor.
     */
    @Override
    public final BasicSequenceAccessor getBasicSequenceAccessor() {
        return new SingleBasicSequenceAccessor(this);
    }
    
    /**
     * Created on first use by getSelection; transient, so it is rebuilt lazily after
     * deserialization rather than written out.
     */
    private transient SequenceSelection sequenceSelection = null;
    
    /**
     * Sums a fixed overhead, the symbols and features only when they are loaded and stored, and
     * the estimated size of every annotation value.
     */
    public final int getEstimatedSizeInBytes() {
    	int result = 600 // Rough estimate of object overhead 
    		+ SizeUnit.CLC_OBJECTS.toBytes(1); // Estimated SequenceFields
    		// Symbols if loaded:
    	if (symbols != null && !symbols.isLazy() && symbols.getId() != 0) {
    		// Loaded symbols count as two objects plus one byte per symbol, so a 1000-symbol
    		// sequence adds two objects and 1000 bytes.
    		result += SizeUnit.OBJECTS.toBytes(2); // byte array + estimate of its object
    		result += SizeUnit.BYTES.toBytes(length);
    	}
    	if (features != null && !features.isLazy() && features.getId() != 0) {
    		// Checking out the feature container here only happens when it is already loaded; with
    		// 3 features this adds 2 + 10 * 3 = 32 objects.
    		result += SizeUnit.OBJECTS.toBytes(2 + 10 * features.checkOut().getFeatureCount(null)); // 10 objects in a Feature is a quick guess 
    	}
    	// Annotation values are sized individually, so large annotation payloads weigh on the
    	// estimate even when symbols are lazy.
    	for (Iterator<Object> it = this.getAnnotationValueIterator(); it.hasNext();) {
    		result += EstimateSize.of(it.next());
    	}
    	return result;
    }
    
    /**
     * Copies both reference ids and unique ids into the value object, and writes the container
     * contents only for references that are currently eager; an eager reference with id 0 is
     * written as null content.
     */
    protected void writeReplaceSmartContainer(SmartContainerSequenceValue val ) throws ObjectStreamException {
        super.writeReplaceClcObject(val);
        val.symbols_objId = symbols.getId();
        val.symboldsUniqueId = symbols.getUniqueId();
        // A lazy reference is written by id alone, so the reader must fetch its content from
        // storage later.
        if (! symbols.isLazy()) {
            val.symbols_isEager = true;
            val.symbols_eager = (symbols.getId() == 0) ? null : symbols.checkOut();
        }
        val.features_objId = features.getId();
        val.featuresUniqueId = features.getUniqueId();
        if (! features.isLazy()) {
            val.features_isEager = true;
            val.features_eager = (features.getId() == 0) ? null : features.checkOut();
        }
        val.length = length;
        val.modificationDate = modificationDate;
        fields.writeReplaceSequenceFields(val);
    }
    
    /**
     * Restores the base state first, then replaces old trace data in the annotations, reapplies
     * taxonomy, and finally rebuilds both lazy references from the stored ids and any eager
     * payload.
     */
    protected void restoreStateSmartContainer(SmartContainerSequenceValue val) {
        super.restoreStateClcObject(val);
        // Trace data is only converted when annotations were stored at all.
        if(val.annotation != null){
    		TraceDataFactoryImpl.replaceOldTraceData(this,val.annotation);
    	}
        
        if (val.taxonomy != null) {
            this.setTaxonomyAnnotation(val.taxonomy);
        }
        this.length = val.length;
        this.modificationDate = val.modificationDate;
        fields.restoreStateSequenceFields(val); 
        // The eager payloads are cast back to their container types, so a value written by
        // writeReplaceSmartContainer must carry matching container objects.
        this.features = new FeatureLazyReference(this, val.featuresUniqueId, val.features_objId, val.features_isEager, (FullFeatureContainer) val.features_eager);
        this.symbols = new SymbolLazyReference(this, val.symboldsUniqueId, val.symbols_objId, val.symbols_isEager, (SymbolContainer) val.symbols_eager);
    }
    
    /**
     * Writes the lean form through AbstractLeanSequence, which receives the full symbol array and
     * a copied feature list; getSymbols materializes the whole sequence in memory.
     */
    protected final void writeReplaceLean(AbstractLeanSequenceValue3 value, Alphabet curAlphabet ) {
        AbstractLeanSequence.writeToValue(value,getLocalId(),getName(),getSymbols(),getFeatures(), annotation);
    }
    
    /**
     * The lean form is chosen only when the object sits in a sequence container that does not
     * require a full sequence, both references are loaded, and no description, history,
     * modification date or non-lean field is present.
     */
    protected final boolean isLean() {
        ClcObject container = getContainerObject();
        boolean result = 
            container instanceof BasicSequenceContainer &&
            !((BasicSequenceContainer)container).alwaysSequence(this) 
            && !symbols.isLazy()
            && !features.isLazy()
            && getDescription() == null
            && history == null
            && modificationDate == null
            && fields.isLean();
        return result;
    }


    /**
     * Starts empty with two new references, each given a fresh unique id so that no two sequences
     * share storage slots.
     */
    public AbstractSmartContainerSequence() {
        this.length = 0;
        this.features =  new FeatureLazyReference(this, LazyReference.getNewUniqueId());
        this.symbols = new SymbolLazyReference(this, LazyReference.getNewUniqueId());
    }
    
    /**
     * Delegates to the default constructor first so the references exist before the name is set on
     * the object holder.
     */
    protected AbstractSmartContainerSequence(String name) {
        this();
        getObjectHolder().setName(name);
    }
    
   /**
    * Copies name, alphabet type and symbols from a basic sequence; features are cloned with
    * createObject so later edits here do not touch the source's features.
    */
   protected AbstractSmartContainerSequence(BasicSequence basicSequence) {
        this();
        getObjectHolder().setName(basicSequence.getName());
        getObjectHolder().setSubType(basicSequence.getAlphabet().getType());
        this.initSymbols(basicSequence.getSymbols());

        // The feature container is only checked out when there is something to add, leaving an
        // empty sequence's feature id untouched.
        List<Feature> features = basicSequence.getFeatures();
        if (!features.isEmpty()) {
            FullFeatureContainer featureContainer = (FullFeatureContainer) this.features.checkOut();
            int n = features.size();
            for (int i = 0; i < n; i++) {
                featureContainer.addFeature((features.get(i)).createObject());
            }

            this.features.checkIn(featureContainer);
        }

        // The source's annotation map is assigned directly, not copied, when non-empty.
        Map<Object, Object> annotations = basicSequence.getAnnotations();
        if (!annotations.isEmpty()) {
            annotation = annotations;
        }

   }

   /**
    * Builds a sequence that lives inside a sequence container: features are added as given,
    * without cloning, and a new object holder is created and attached to the container.
    */
   protected AbstractSmartContainerSequence(BasicSequence basicSequence, BasicSequenceContainer basicSequenceContainer) {
        this();
        this.initSymbols(basicSequence.getSymbols());

        List<Feature> features = basicSequence.getFeatures();
        if (!features.isEmpty()) {
            FullFeatureContainer featureContainer = (FullFeatureContainer) this.features.checkOut();
            int n = features.size();
            for (int i = 0; i < n; i++) {
                featureContainer.addFeature(features.get(i));
            }

            this.features.checkIn(featureContainer);
        }

        // Unlike the other constructor, annotations are copied into a new HashMap, and every value
        // that is a PermissionController is registered with this sequence.
        Map<Object,Object> annotations = new HashMap<>(basicSequence.getAnnotations());
        if (!annotations.isEmpty()) {
            annotation = annotations;
        	for(Iterator<Object> it = annotations.values().iterator() ; it.hasNext(); ){
        		Object value = it.next();
        		if(value instanceof PermissionController){
        			addPermissionController((PermissionController)value );
                }
        	}

        }


        // A LeanSequence supplies its local id; any other basic sequence supplies its ordinary id.
        String id = basicSequence instanceof LeanSequence?((LeanSequence)basicSequence).getLocalId():basicSequence.getId();
        ClcObjectHolder holder = new ClcObjectHolder(
            id,
            basicSequence.getName(),
            null,
            this.getClass().getName(),
            basicSequence.getAlphabet().getType(),
            LazyReference.getNewUniqueId(), 
            0,0
        );

        this.setObjectHolder(holder);
        // Ids are only updated when a reference holds stored content that is still lazy, which
        // happens when symbols or features were written and left unloaded.
        boolean updateIds = (this.symbols.exists() && this.symbols.isLazy()) || (this.features.exists() && this.features.isLazy());
        holder.setContainerObject(basicSequenceContainer,this,updateIds);
        
        // The container also acts as a permission controller for this sequence.
        if(basicSequenceContainer instanceof PermissionController){
        	addPermissionController((PermissionController) basicSequenceContainer);
        }
        
        // The parent lazy reference is taken as the holder's first lazy child, so the holder must
        // report at least one lazy child after setContainerObject.
        this.setLazyReferenceParent((LazyReference) holder.getLazyChildren().get(0));
   }

    /**
     * A sequence counts as anonymous only when its name equals the literal "No name".
     */
    public boolean isAnonymous() {
        return "No name".equals(getName());
    }

   /**
    * Compares cheap properties first (length, modification date, fields, taxonomy) and returns
    * false at the first difference before scanning symbols and features.
    */
   protected boolean sameContentsAsInner(AbstractClcObject clcObject) {
        AbstractSmartContainerSequence sequence = (AbstractSmartContainerSequence)clcObject;
        if (length != sequence.length) {
            return false;
        }
        if (!Null.equals(modificationDate, sequence.modificationDate)) {
            return false;
        }
        if (!fields.sameContentsAsInner(sequence.fields)) {
            return false;
        }
        if (!Null.equals(getTaxonomy(), sequence.getTaxonomy())) {
            return false;
        }
        // Symbols are compared only when both sides have stored symbols; if either lacks them this
        // step is skipped and the comparison continues.
        if (this.symbols.exists() && sequence.symbols.exists()) {
            // Buffers are capped at 500000 bytes, so a 1,200,000-symbol sequence is compared in
            // three passes of 500000, 500000 and 200000 symbols.
            byte[] buffer1 = new byte[Math.min(500000, length)];
            byte[] buffer2 = new byte[Math.min(500000, length)];
            for (int done = 0; done < length; ) {
                int doHere = Math.min(buffer1.length, length - done);
                this.fillSymbols(done, buffer1);
                sequence.fillSymbols(done, buffer2);
                if (!Arrays.equals(buffer1, buffer2)) {
                    return false;
                }
                done += doHere;
            }
        }
        // Feature types are compared as sets before the full feature comparison so a type mismatch
        // ends early.
        Set<String> featureTypes = this.getFeatureTypes();
        if (!sequence.getFeatureTypes().equals(featureTypes)) {
            return false;
        }
        if (this.features.exists() && sequence.features.exists() && !BasicSequenceImplTool.haveSameFeatures(this, sequence)) {
            return false;
        }
        return true;
    }

   /**
    * The default clone includes symbols and features.
    */
   protected ClcObject createObjectInner() {
        return createObjectInner(true);
    }

    /**
     * Subclasses create a new instance of their own type; with false, callers fill symbols and
     * features themselves.
     */
    protected abstract AbstractSmartContainerSequence createObjectInner(boolean withSymbolsAndFeatures);

    /**
     * Copies base fields, sequence fields and the modification date into the clone, then
     * optionally streams symbols and features in from this sequence.
     */
    protected void copySequenceFields(AbstractSmartContainerSequence clone, boolean includeSymbolsAndFeatures) {
        super.copyFields(clone);
        this.fields.copySequenceFields(clone.fields);
        clone.modificationDate = modificationDate;
        // The clone's length starts at 0 because initSymbols sets it only after symbols are
        // actually written.
        clone.length = 0; //cloned symbols and features below contribute with the sequence length
        clone.sequenceSelection = new SequenceSelection(clone);
        // References with id 0 hold nothing, so nothing is copied from them and the clone stays
        // empty on that side.
        if (includeSymbolsAndFeatures) {
            if (this.symbols.getId() != 0) {
          	    initSymbols(this.getSymbolIterator(), this.length, clone);
           }

           if (this.features.getId() != 0) {
               initFeatures(this.getFeatureIterator(), true, clone);
           }
        }
    }

   /**
    * Builds a clone of this sequence's fields with replacement content; the symbol iterator must
    * deliver this.length symbols, because that many are read into the clone.
    */
   public Sequence createModified(BulkByteIterator symbols, Iterator<Feature> features) {
        AbstractSmartContainerSequence clone = this.createObjectInner(false);
        initSymbols(symbols, this.length, clone);
        initFeatures(features, false, clone);
       return clone;
   }

    /**
     * Streams length symbols from the iterator into the clone's container in chunks, appending
     * each chunk at the current end, then sets the clone's length.
     */
    private static void initSymbols(BulkByteIterator symbols, int length, AbstractSmartContainerSequence clone) {
        // A zero length leaves the clone's symbol reference untouched and its length at 0.
        if (length == 0) {
            return;
        }
        SymbolContainer clonedSymbols = (SymbolContainer) clone.symbols.checkOut();
        // With length 1,200,000 the loop writes 500000 at 0, 500000 at 500000 and 200000 at
        // 1,000,000.
        byte[] buffer = new byte[Math.min(length, 500000)];
        for (int done = 0; done < length; ) {
            int doHere = Math.min(length - done, buffer.length);
            symbols.fill(buffer, 0, doHere);
            clonedSymbols.replaceSymbols(done, done, buffer, 0, doHere);
            done += doHere;
        }

        clone.symbols.checkIn(clonedSymbols);
        clone.length = length;
    }

    /**
     * Adds every remaining feature from the iterator to the clone; an exhausted iterator leaves
     * the clone's feature container unchecked-out.
     */
    private static final void initFeatures(Iterator<Feature> features, boolean cloneFeatures,
            AbstractSmartContainerSequence clone) {
        if (!features.hasNext()) {
            return;
        }
        FullFeatureContainer fc = (FullFeatureContainer) clone.features.checkOut();
        // When cloning, each feature is copied with createObject so the clone does not share
        // feature objects with the source.
        if (cloneFeatures) {
            while (features.hasNext()) {
                fc.addFeature((features.next()).createObject());
            }
        } else {
            while (features.hasNext()) {
                fc.addFeature(features.next());
            }
        }

        clone.features.checkIn(fc);
    }

   public void collectAnnotationKeys(Set<Object> annotationKeys) {
        Iterator<Object> it = getAnnotationKeyIterator();
        while (it.hasNext()) {
            annotationKeys.add(it.next());
        }
    }

   /**
    * The returned set comes straight from the container when features are stored.
    */
   public Set<String> getFeatureTypes() {
        if (features.getId() == 0) {
            return Collections.emptySet();
        } else {
            return features.checkOut().getFeatureTypes();
        }
    }

   public void collectFeatureTypes(Set<String> coll) {
        if (this.features.getId() == 0) {
            return;
        }
        coll.addAll(features.checkOut().getFeatureTypes());
    }

   public Iterator<Feature> getFeatureIterator(String featureType) {
        if (this.features.getId() == 0) {
            return Collections.<Feature>emptyList().iterator();
        } else {
            return features.checkOut().getIterator(featureType);
        }
    }

   public Iterator<Feature> getFeatureIterator() {
        if (this.features.getId() == 0) {
            return Collections.<Feature>emptyList().iterator();
        } else {
            return features.checkOut().getIterator();
        }
    }

   /**
    * Returns a new list filled from the full feature iterator, so changes to the list do not alter
    * the sequence.
    */
   public final List<Feature> getFeatures() {
       if (this.features.getId() == 0) {
           return Collections.emptyList();
       }
       List<Feature> result = new ArrayList<Feature>();
       IteratorTools.addAll(getFeatureIterator(), result);
       return result;
    }

   public final int getFeatureCount() {
       if (this.features.getId() == 0) {
           return 0;
       }
       FullFeatureContainer featureContainer = this.features.checkOut();
       return featureContainer.getFeatureCount();
    }

   public final int getFeatureCount(String featureType) {
        if (this.features.getId() == 0) {
            return 0;
        }
        FullFeatureContainer featureContainer = this.features.checkOut();
        return featureContainer.getFeatureCount(featureType);
    }

   public final int getFeatureCount(String featureType, int startPos, int endPos) {
        if (this.features.getId() == 0) {
            return 0;
        }
        FullFeatureContainer featureContainer = this.features.checkOut();
        return featureContainer.getFeatureCount(featureType, startPos, endPos);
    }

   public final int getFeatureCount(Set<String> featureTypes, int startPos, int endPos) {
        if (this.features.getId() == 0) {
            return 0;
        }
        FullFeatureContainer featureContainer = this.features.checkOut();
        return featureContainer.getFeatureCount(featureTypes, startPos, endPos);
    }

   public final Iterator<Feature> getFeatureIterator(int startpos, int endpos, int minsize) {
        if (this.features.getId() == 0) {
            return Collections.<Feature>emptyList().iterator();
        }
        FullFeatureContainer featureContainer = this.features.checkOut();
        // Passes a null type set to the container together with the position range and minimum
        // size.
        return featureContainer.getIterator((Set<String>) null, startpos, endpos, minsize);
    }

   public final Iterator<Feature> getFeatureIterator(Set<String> featureTypes, int startpos, int endpos, int minsize) {
        if (this.features.getId() == 0) {
            return Collections.<Feature>emptyList().iterator();
        }
        FullFeatureContainer featureContainer = this.features.checkOut();
        return featureContainer.getIterator(featureTypes, startpos, endpos, minsize);
    }

   public final Iterator<Feature> getFeatureIterator(final String featureType, final int startPos, final int endPos) {
        if (this.features.getId() == 0) {
            return Collections.<Feature>emptyList().iterator();
        }
        FullFeatureContainer featureContainer = this.features.checkOut();
        return featureContainer.getIterator(featureType, startPos, endPos, 0);
    }

   public final Iterator<Feature> getFeatureIterator(final Set<String> types, final int startPos, final int endPos) {
        if (this.features.getId() == 0) {
            return Collections.<Feature>emptyList().iterator();
        }
        FullFeatureContainer featureContainer = this.features.checkOut();
        return featureContainer.getIterator(types, startPos, endPos, 0);
    }

    /**
     * Reverses and complements the symbols in place through a temporary byte array, mirrors every
     * feature region, records an undo entry and fires residue and feature events.
     */
    public final void reverseComplement() {
        Alphabet alphabet = this.getAlphabet();
        if (!alphabet.isComplementable()) {
            throw new UnsupportedOperationException("Alphabet is not complementable");
        }

        int length = getLength();
        // Empty or unstored symbols skip the symbol pass but features and events are still
        // processed.
        if (0 < length && this.symbols.exists()) {
                // The temporary array holds the full reversed result, so reading from the
                // container and writing back never overlap in one pass.
                IoArray.Session.Byte symbolsCopy = IoArrayFactory.createByteArray(length).createSession();

                SymbolContainer sc = (SymbolContainer) this.symbols.checkOut();
                // Chunks are at most 1048576 bytes, capping the memory used regardless of sequence
                // length.
                byte[] buffer = new byte[Math.min(length, 1048576)];

                int done;
                int doHere;
                // Each chunk is reverse-complemented in the whole buffer, which moves the doHere
                // valid bytes to the buffer's end; they go to the mirrored position length - done
                // - doHere. With length 1,500,000 the first chunk of 1,048,576 lands at 451,424
                // and the second of 451,424 lands at 0.
                for (done = 0; done < length; done += doHere) {
                    doHere = Math.min(buffer.length, length - done);
                    sc.fillSymbols(done, done + doHere, buffer, 0);
                    AlphabetTools.reverseComplement(buffer, alphabet);
                    symbolsCopy.arrayCopy(buffer, buffer.length - doHere, length - done - doHere, doHere);
                }

                symbolsCopy.close();

                // Second pass copies the reversed result back over the container in chunks of the
                // same size, keeping the length unchanged.
                for (done = 0; done < length; done += doHere) {
                    doHere = Math.min(buffer.length, length - done);
                    symbolsCopy.arrayCopy(done, buffer, 0, doHere);
                    sc.replaceSymbols(done, done + doHere, buffer, 0, doHere);
                }

                symbolsCopy.getIoArray().cleanup();
                this.symbols.checkIn(sc);
        }
    
        // Features are first copied out to an IoList because their regions change and they are
        // re-added after all types are deleted from the container.
        if (this.features.exists()) {

            // The list and its buffer collect every feature before deletion; flush must run before
            // the list is read.
            IoList<Feature> featuresList = new DefaultIoList(1000);
            IoListBuffer<Feature> featuresBuffer = new IoListBuffer(featuresList);
            FullFeatureContainer fc = (FullFeatureContainer) this.features.checkOut();

            Iterator<Feature> it = fc.getIterator();
            while (it.hasNext()) {
                featuresBuffer.add((Feature) it.next());
            }

            featuresBuffer.flush();

            // Removing every type empties the container so each feature can be added back once
            // with its new region.
            for (String t : fc.getFeatureTypes()) {
                fc.deleteFeaturesOfType(t);
            }

            // Each region is complemented and then reversed against the sequence length, mirroring
            // its positions onto the reversed strand.
            for (Feature f : featuresList) {
                f.setRegion(f.getRegion().getComplement().getReverse(length));
                fc.add(f);
            } 

            featuresList.clear();
            this.features.checkIn(fc);
        }

        // Posted after the change so undo and redo simply rerun reverseComplement, which is its
        // own inverse.
        this.postEdit(new ReverseComplementUndoableEdit());
        // Permission controllers are only notified for a direct edit, not when replaying an undo
        // or redo.
        if (!this.isUnOrRedoing()) {
            PermissionToolsBasic.notifyReverseSequence(this);
            PermissionToolsBasic.notifyComplementSequence(this);
        }
 
        // The residue event reports the whole range 0..length as replaced by the same length.
        this.fireEvent(new SequenceResiduesReplacedEvent(this, 0, length, length));
        this.fireEvent(new SequenceFeatureChangedEvent(this));
        this.setDirty(true);
    }

   /**
    * Undo entry for reverseComplement; undo and redo both call the operation again, and both need
    * residue and feature change permissions.
    */
   private class ReverseComplementUndoableEdit extends ClcUndoableEdit {

        private static final long serialVersionUID = -8351574588442805327L;

        public ReverseComplementUndoableEdit() {
            super(AbstractSmartContainerSequence.this);
        }

        /**
         * Redo calls reverseComplement, which posts its own undo entry; whether that is recorded
         * depends on the undo state of this object.
         */
        @Override
        protected void performRedo() {
            AbstractSmartContainerSequence.this.reverseComplement();
        }

        @Override
        protected void performUndo() {
            AbstractSmartContainerSequence.this.reverseComplement();
        }

        public String getRedoPresentationName() {
            return "Redo reverse complement sequence";
        }

        public String getUndoPresentationName() {
            return "Undo reverse complement sequence";
        }
        
        protected Permissions getPermissionsForRedo() {
        	return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES,Permissions.SEQUENCE_CHANGE_FEATURES);
        }

        protected Permissions getPermissionsForUndo() {
        	return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES,Permissions.SEQUENCE_CHANGE_FEATURES);
        }
    }

   /**
    * Undo entry for one replaceSymbols call, holding the old and new bytes plus the features that
    * the edit deleted from or added to the container.
    */
   private class ResiduesChangedUndoableEdit extends ClcUndoableEdit {

        private static final long serialVersionUID = -8351574588442805327L;
        private final int startPos;
        private final byte[] replacedSyms;
        private final byte[] replacementSyms;
        private final List<Feature> deletedFeatures;
        private final List<Feature> addedFeatures;

        public ResiduesChangedUndoableEdit(int startPos, byte[] replacedSyms, byte[] replacementSyms, List<Feature> deletedFeatures, List<Feature> addedFeatures) {
            super(AbstractSmartContainerSequence.this);
            this.startPos = startPos;
            this.replacedSyms = replacedSyms;
            this.replacementSyms = replacementSyms;
            this.deletedFeatures = deletedFeatures;
            this.addedFeatures = addedFeatures;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.SEQUENCE_CHANGE_RESIDUES;
        }

        protected Permissions getPermissionsForRedo() {
          return Permissions.SEQUENCE_CHANGE_RESIDUES;
        }
        

        @Override
        public String getUndoPresentationName() {
            return "Undo replace symbols";
        }

        @Override
        public String getRedoPresentationName() {
            return "Redo replace symbols";
        }

        /**
         * Redo replays the edit in order: drop the features the edit deleted, replace the old span
         * with the new bytes, then add the features it created, all inside one undo and event
         * block.
         */
        @Override
        protected void performRedo() {
            AbstractSmartContainerSequence.this.startUndoAndEventBlock("redo");
            AbstractSmartContainerSequence.this.removeFeatures(this.deletedFeatures);
            AbstractSmartContainerSequence.this.replaceSymbols(this.replacementSyms, this.startPos, this.startPos + this.replacedSyms.length);
            AbstractSmartContainerSequence.this.addFeatures(this.addedFeatures);
            AbstractSmartContainerSequence.this.endUndoAndEventBlock();
        }

        /**
         * Undo runs the steps in reverse: removes the added features, restores the old bytes over
         * the span the new bytes now occupy, then re-adds the deleted features.
         */
        @Override
        protected void performUndo() {
            AbstractSmartContainerSequence.this.startUndoAndEventBlock("undo");
            AbstractSmartContainerSequence.this.removeFeatures(this.addedFeatures);
            AbstractSmartContainerSequence.this.replaceSymbols(this.replacedSyms, this.startPos, this.startPos + this.replacementSyms.length);
            AbstractSmartContainerSequence.this.addFeatures(this.deletedFeatures);
            AbstractSmartContainerSequence.this.endUndoAndEventBlock();
        }
    }

   /**
    * Undo entry for a single added feature; undo removes it and redo adds the same object again.
    */
   private class AddFeatureUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = -6091693566338523422L;
        private final Feature feature;

        public AddFeatureUndo(Feature feature) {
            super(AbstractSmartContainerSequence.this);
            this.feature = feature;
        }

        public String getUndoPresentationName() {
            return "Undo add annotation(s)";
        }

        public String getRedoPresentationName() {
            return "Redo add annotation(s)";
        }

        protected void performRedo() {
            AbstractSmartContainerSequence.this.addFeature(this.feature);
        }

        protected void performUndo() {
            AbstractSmartContainerSequence.this.removeFeature(this.feature);
        }
    }

   /**
    * Undo entry for a batch add; it keeps its own copy of the list so it removes exactly the
    * features that were added.
    */
   private class AddFeaturesUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = -6091693566338523422L;
        private final List<Feature> features;

        public AddFeaturesUndo(List<Feature> features) {
            super(AbstractSmartContainerSequence.this);
            this.features = features;
        }

        public String getUndoPresentationName() {
            return "Undo add annotations";
        }

        public String getRedoPresentationName() {
            return "Redo add annotations";
        }

        protected void performRedo() {
            AbstractSmartContainerSequence.this.addFeatures(this.features);
        }

        protected void performUndo() {
            AbstractSmartContainerSequence.this.removeFeatures(this.features);
        }
    }

   /**
    * Undo entry for one removed feature; undo adds it back and redo removes it again.
    */
   private class RemoveFeatureUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = 4219430466234153099L;
        private final Feature feature;

        public RemoveFeatureUndo(Feature feature) {
            super(AbstractSmartContainerSequence.this);
            this.feature = feature;
        }

        public String getUndoPresentationName() {
            return "Undo remove annotation(s)";
        }

        public String getRedoPresentationName() {
            return "Redo remove annotation(s)";
        }

        protected void performRedo() {
            AbstractSmartContainerSequence.this.removeFeature(this.feature);
        }

        protected void performUndo() {
            AbstractSmartContainerSequence.this.addFeature(this.feature);
        }
    }

   /**
    * Undo entry for removing all features of one type; undo re-adds the saved features and redo
    * removes the type again.
    */
   private class RemoveFeatureTypeUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = 1261966627059818214L;
        private final String type;
        private final List<Feature> features;

        public RemoveFeatureTypeUndo(List<Feature> features, String type) {
            super(AbstractSmartContainerSequence.this);
            this.features = features;
            this.type = type;
        }

        public String getUndoPresentationName() {
            return "Undo remove annotation(s)";
        }

        public String getRedoPresentationName() {
            return "Redo remove annotation(s)";
        }

        protected void performRedo() {
            AbstractSmartContainerSequence.this.removeFeatureType(this.type);
        }

        protected void performUndo() {
            AbstractSmartContainerSequence.this.addFeatures(this.features);
        }
    }

   /**
    * Bounds the feature against the current length before storing it, then posts the undo entry,
    * checks the container in, marks dirty and fires the feature event.
    */
   public void addFeature(Feature feature) {
       FullFeatureContainer featureContainer = (FullFeatureContainer) this.features.checkOut();
       FeatureTools.boundForSequence(feature, this.length);
       featureContainer.addFeature(feature);
       this.postEdit(new AddFeatureUndo(feature));
       this.features.checkIn(featureContainer);
       this.setDirty(true);
       this.fireEvent(new SequenceFeatureChangedEvent(this));
    }

   /**
    * Groups the add and the history entry in one named undo and event block so they undo together.
    */
   public void addFeature(Feature feature, HistoryEntry entry, String name) {
       this.startUndoAndEventBlock(name);
       this.addFeature(feature);
       this.addHistory(entry);
       this.endUndoAndEventBlock();
    }

   /**
    * Adds a batch of features under one undo and event block, bounding each against the current
    * length.
    */
   public void addFeatures(List<Feature> newFeatures) {
       // An empty list returns early, opening no block and posting no undo.
       if (newFeatures.isEmpty()) {
           return;
       }

       this.startUndoAndEventBlock("add annotations");
       FullFeatureContainer featureContainer = (FullFeatureContainer) this.features.checkOut();
       Iterator<Feature> i = newFeatures.iterator();

       while (i.hasNext()) {
           Feature feature = i.next();
           FeatureTools.boundForSequence(feature, this.length);
           featureContainer.addFeature(feature);
       }

       this.features.checkIn(featureContainer);
       if (this.shouldUndo()) {
           // The list is copied so later changes by the caller do not alter what undo removes.
           this.postEdit(new AddFeaturesUndo(new ArrayList<Feature>(newFeatures)));
       }

       this.setDirty(true);
       this.fireEvent(new SequenceFeatureChangedEvent(this));
       this.endUndoAndEventBlock();
   }

   public void addFeatures(List<Feature> newFeatures, HistoryEntry entry, String name) {
       this.startUndoAndEventBlock(name);
       this.addFeatures(newFeatures);
       this.addHistory(entry);
       this.endUndoAndEventBlock();
    }

   /**
    * Removes features type by type so each type produces its own undo entry within one named
    * block, returning true when any type had features.
    */
   public boolean removeAllFeatures() {
       if (!this.features.exists()) {
           return false;
       } else {
           FullFeatureContainer featureContainer = (FullFeatureContainer) this.features.checkOut();
           boolean changed = false;
           this.startUndoAndEventBlock("remove all annotations");
           // The type names are copied before the loop because removeFeatureType deletes types
           // from the container while iterating.
           List<String> typesToRemove = new ArrayList<>(featureContainer.getFeatureTypes());
           Iterator<String> it = typesToRemove.iterator();

           while (it.hasNext()) {
               String type = it.next();
               if (!this.removeFeatureType(type).isEmpty()) {
                   changed = true;
               }
           }

           this.endUndoAndEventBlock();
           return changed;
       }
    }

   /**
    * Returns false without posting undo or firing events when there is no feature storage or the
    * container does not hold the feature.
    */
   public boolean removeFeature(Feature feature) {
        if (!features.exists()) {
            return false;
        } else {
            FullFeatureContainer featureContainer = (FullFeatureContainer) this.features.checkOut();
            if (!featureContainer.deleteFeature(feature)) {
                return false;
            } else {
                this.features.checkIn(featureContainer);
                this.postEdit(new RemoveFeatureUndo(feature));
                this.setDirty(true);
                this.fireEvent(new SequenceFeatureChangedEvent(this));
                return true;
            }
        }
    }

   /**
    * Collects every feature of the type over the whole sequence before deleting, so the undo entry
    * can restore them; the collected list is returned even if nothing was deleted.
    */
   public List<Feature> removeFeatureType(String featureType) {
        if (!features.exists()) {
            return Collections.emptyList();
        } else {
            FullFeatureContainer featureContainer = features.checkOut();
            List<Feature> removed = new ArrayList<Feature>();
            // The range 0..getLength with minimum size 0 is used so every feature of the type is
            // captured.
            Iterator<Feature> i = featureContainer.getIterator(featureType, 0, this.getLength(), 0);

            while (i.hasNext()) {
                Feature feature = i.next();


                removed.add(feature);
            }


            // Undo, dirty flag and event only happen when the container reports that something was
            // deleted.
            boolean featureChanges = featureContainer.deleteFeaturesOfType(featureType);
            this.features.checkIn(featureContainer);
            if (featureChanges) {
                this.postEdit(new RemoveFeatureTypeUndo(removed, featureType));
                this.setDirty(true);
                this.fireEvent(new SequenceFeatureChangedEvent(this));
            }

            return removed;
        }
    }

   /**
    * Calls removeFeature for each listed feature, so each removal posts its own undo entry,
    * grouped into one block; features not present are skipped.
    */
   public boolean removeFeatures(List<Feature> featureList) {
        if (!features.exists()) {
            return false;
        } else {
            boolean changed = false;
            this.startUndoAndEventBlock("remove annotations");
            Iterator<Feature> i = featureList.iterator();

            while (i.hasNext()) {
                Feature feature = i.next();
                if (this.removeFeature(feature)) {
                    changed = true;
                }
            }

            this.endUndoAndEventBlock();
            return changed;
        }
    }
   /**
    * Positions a fresh iterator at pos and reads one symbol index.
    */
   public byte getSymbolIndexAt(int pos) {
        SymbolContainer symbolContainer = (SymbolContainer) this.symbols.checkOut();
        MovableByteIterator iterator = symbolContainer.getSymbolIterator();
        iterator.moveTo(pos);
        return iterator.next();
    }

   /**
    * All symbol reads check out the container and delegate to it, which loads lazy symbols when
    * needed.
    */
   public BulkByteIterator getSymbolIterator() {
        SymbolContainer symbolContainer = (SymbolContainer) this.symbols.checkOut();
        return symbolContainer.getSymbolIterator();
    }

   public BulkByteIterator getSymbolIterator(int startpos, int endpos) {
        SymbolContainer symbolContainer = (SymbolContainer) this.symbols.checkOut();
        return symbolContainer.getSymbolIterator(startpos, endpos);
    }

   /**
    * Residue iterators translate symbols through the current alphabet.
    */
   public BulkByteIterator getResidueIterator() {
        SymbolContainer symbolContainer = (SymbolContainer) this.symbols.checkOut();
        return symbolContainer.getResidueIterator(this.getAlphabet());
    }

   public BulkByteIterator getResidueIterator(int startpos, int endpos) {
        SymbolContainer symbolContainer = (SymbolContainer) this.symbols.checkOut();
        return symbolContainer.getResidueIterator(this.getAlphabet(), startpos, endpos);
    }

   /**
    * Returns a copy of the whole sequence as symbol indices.
    */
   public byte[] getSymbols() {
        return getSymbols(0, length);
    }

   /**
    * Copies symbols in [startpos, endpos); for example 2 and 5 give three bytes starting at
    * position 2.
    */
   public byte[] getSymbols(int startpos, int endpos) {
        if (endpos < startpos) {
            throw new IllegalArgumentException("endpos (" + endpos + ") less than startpos (" + startpos + ")");
        }
        if (startpos < 0 || length < endpos) {
            throw new IndexOutOfBoundsException("startpos (" + startpos + ") and/or endpos (" + endpos + ") outside valid interval [0.." + length + "]");
        }
        // An empty sequence returns an empty array without checking out the symbol container.
        if (length == 0) {
            return new byte[0];
        }
        byte[] result = new byte[endpos - startpos];
        this.fillSymbols(startpos, result);
        return result;
    }

   public byte[] getSymbols(Region region) {
        return BasicSequenceImplTool.getSymbols(this, region);
    }

   /**
    * Fills the array from offset and returns how many symbols were written, which is the smaller
    * of the array length and the symbols left.
    */
   public int fillSymbols(int offset, byte[] symbols) {
        if (offset < 0 || length < offset) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") is out of bounds [0.." + length + "]");
        }
        SymbolContainer sc = (SymbolContainer) this.symbols.checkOut();
        // With length 10, offset 8 and an array of 5, only 2 symbols are written and 2 is
        // returned.
        int count = Math.min(symbols.length, length - offset);
        sc.fillSymbols(offset, offset + count, symbols, 0);
        return count;
    }

   /**
    * Maps a symbol index to a residue index, translating indices beyond the alphabet's ambiguous
    * range.
    */
   public byte getResidueIndexAt(int pos) {
        byte symbol = this.getSymbolIndexAt(pos);
        // Indices at or above sizeWithAmbiguous are looked up by the symbol's character name to
        // find the matching residue index.
        if (symbol >= this.getAlphabet().sizeWithAmbiguous()) {
            symbol = this.getAlphabet().getResidueIndex(this.getAlphabet().getSymbol(symbol).getCharName());
        }

        return symbol;
    }

   public BulkByteIterator getReverseSymbolIterator() {
       SymbolContainer symbolContainer = (SymbolContainer) this.symbols.checkOut();
       return symbolContainer.getReverseSymbolIterator();
    }

   /**
    * The append, delete, insert, clear and single-symbol helpers all call replaceSymbols with a
    * half-open range, so they share its undo, events and length checks.
    */
   public void appendSymbol(byte symbol) {
        this.replaceSymbols(new byte[]{symbol}, this.getLength(), this.getLength());
    }

   public void appendSymbols(byte[] symbols) {
        this.replaceSymbols(symbols, this.getLength(), this.getLength());
    }

   public void deleteSymbols(int startPos, int endPos) {
        this.replaceSymbols(new byte[0], startPos, endPos);
    }

   public void insertSymbols(byte[] symbols, int insertPos) {
        this.replaceSymbols(symbols, insertPos, insertPos);
    }

   public void removeAllSymbols() {
        this.replaceSymbols(new byte[0], 0, this.getLength());
    }

   public void replaceSymbol(byte symbol, int position) {
        this.replaceSymbols(new byte[]{symbol}, position, position + 1);
    }

   /**
    * Replaces symbols in [startPos, endPos) with the given bytes, updates the length, shifts
    * features, records undo, notifies permission controllers, fires events and adjusts the
    * selection.
    */
   public void replaceSymbols(byte[] symbols, int startPos, int endPos) {
        int symbolContainerLength = 0;
        try{
            byte[] replacedSyms;
            // The old bytes are read before the change only when undo is being recorded, because
            // the undo entry needs them to restore the span.
            if (this.shouldUndo()) {
                replacedSyms = new byte[endPos - startPos];
                this.fillSymbols(startPos, replacedSyms);
            } else {
                replacedSyms = null;
            }

            SymbolContainer symbolContainer = (SymbolContainer) this.symbols.checkOut();
            symbolContainer.replaceSymbols(startPos, endPos, symbols, 0, symbols.length);
            symbolContainerLength = symbolContainer.getLength();
            this.symbols.checkIn(symbolContainer);
            // The length changes by the inserted count minus the removed span; replacing [2,5) of
            // a 10-symbol sequence with one byte gives diff -2 and length 8.
            int diff = symbols.length - (endPos - startPos);
            this.length += diff;
            List<Feature> deletedFeatures = this.shouldUndo() ? new ArrayList<Feature>() : null;
            List<Feature> addedFeatures = this.shouldUndo() ? new ArrayList<Feature>() : null;
            boolean featureChanges = false;
            // Features are only adjusted when the length changes; a same-length replacement keeps
            // every feature position.
            if (diff != 0 && this.features.exists()) {
                FullFeatureContainer featureContainer = (FullFeatureContainer) this.features.checkOut();
                featureChanges = featureContainer.adjustToSequenceEdit(startPos, endPos, symbols.length, addedFeatures, deletedFeatures);
                this.features.checkIn(featureContainer);
            }

            if (this.shouldUndo()) {
                this.postEdit(new ResiduesChangedUndoableEdit(startPos, replacedSyms, symbols, deletedFeatures, addedFeatures));
            }

            this.setDirty(true);
            if (!this.isUnOrRedoing()) {
                PermissionToolsBasic.notifyReplaceResidues(this, symbols, startPos, endPos);
            }

            // The event reports the old span and the new end, startPos + symbols.length.
            this.fireEvent(new SequenceResiduesReplacedEvent(this, startPos, endPos, startPos + symbols.length));

            // Any active position is cleared and an existing selection region is shifted to follow
            // the edit.
            SequenceSelection selection = this.getSelection();
            selection.setActivePosition(null);
            Region selectionRegion = selection.getRegion();
            if (selectionRegion != null) {//only adjust an existing selection
             selection.setRegion(RegionTools.adjustToSequenceEditWithCoincidenceHandling(selectionRegion, startPos, endPos, symbols.length));
            }

           if (featureChanges) {
              this.fireEvent(new SequenceFeatureChangedEvent(this));
           }
        }
        finally{
            // Runs even when an exception escaped, raising an AssertionError whenever the cached
            // length and the container length differ.
            if (length != symbolContainerLength) {
                throw new AssertionError("An error occured while editing the sequence. Sequence length unequal to number of symbols in the sequence. It is highly recommended not to save your file after the recent change.");
            }
        }
    }

   public String getAccession() {
        return this.fields.accession;
    }

   /**
    * Records the old accession for undo, then sets the new value and fires a field change event;
    * undo and redo set the value directly and fire the same events.
    */
   public void setAccession(String accession) {
        final String oldAccession = this.fields.accession;
        this.postEdit(new ClcUndoableEdit(this) {
            private static final long serialVersionUID = -1801937420914006618L;

            protected void performUndo() {
                AbstractSmartContainerSequence.this.fields.accession = oldAccession;
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new AbstractFieldChangedEvent(AbstractSmartContainerSequence.this) {});
            }

            protected void performRedo() {
                AbstractSmartContainerSequence.this.fields.accession = accession;
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new AbstractFieldChangedEvent(AbstractSmartContainerSequence.this) {});
            }
        });
        this.setDirty(true);
        this.fields.accession = accession;
        this.fireFieldsChanged();
        this.fireEvent(new AbstractFieldChangedEvent(this) {});
    }

   public String getDbSource() {
        return this.fields.dbSource;
    }

   /**
    * The dbSource, gbDivision and segment setters only assign the field: no undo entry, no dirty
    * flag and no event.
    */
   public void setDbSource(String dbSource) {
        this.fields.dbSource = dbSource;
    }

   public String getGbDivision() {
        return this.fields.gbDivision;
    }

   public void setGbDivision(String gbDivision) {
        this.fields.gbDivision = gbDivision;
    }

   public String getSegment() {
        return this.fields.segment;
    }

   public void setSegment(String segment) {
        this.fields.segment = segment;
    }

   public String getCommonName() {
        return this.fields.commonName;
    }

   public String getLatinName() {
        return this.fields.latinName;
    }

   /**
    * Taxonomy is read from the OTU_TAXONOMY annotation and converted to its string form; a missing
    * annotation gives null.
    */
   public String getTaxonomy() {
       Object taxonomyAnnotation = getAnnotation("OTU_TAXONOMY");
       return taxonomyAnnotation != null ? String.valueOf(taxonomyAnnotation) : null;
    }

   public void setCommonName(String commonName) {
        final String oldName = this.fields.commonName;
        this.postEdit(new ClcUndoableEdit(this) {
            private static final long serialVersionUID = -1650948054514285844L;

            protected void performUndo() {
                AbstractSmartContainerSequence.this.fields.commonName = oldName;
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new AbstractFieldChangedEvent(AbstractSmartContainerSequence.this) {});
            }

            protected void performRedo() {
                AbstractSmartContainerSequence.this.fields.commonName = commonName;
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new AbstractFieldChangedEvent(AbstractSmartContainerSequence.this) {});
            }
        });
        this.setDirty(true);
        this.fields.commonName = commonName;
        this.fireFieldsChanged();
        this.fireEvent(new AbstractFieldChangedEvent(this) {});
    }

   public void setLatinName(String latinName) {
        final String oldName = this.fields.latinName;
        this.postEdit(new ClcUndoableEdit(this) {
            private static final long serialVersionUID = 5377201587516963499L;

            protected void performUndo() {
                AbstractSmartContainerSequence.this.fields.latinName = oldName;
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new AbstractFieldChangedEvent(AbstractSmartContainerSequence.this) {});
            }

            protected void performRedo() {
                AbstractSmartContainerSequence.this.fields.latinName = latinName;
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new AbstractFieldChangedEvent(AbstractSmartContainerSequence.this) {});
            }
        });
        this.setDirty(true);
        this.fields.latinName = latinName;
        this.fireFieldsChanged();
        this.fireEvent(new AbstractFieldChangedEvent(this) {});
    }

   /**
    * Follows the same undo pattern as the other field setters but stores the value as the
    * OTU_TAXONOMY annotation.
    */
   public void setTaxonomy(final String taxonomy) {
       final String oldName = getTaxonomy();
        this.postEdit(new ClcUndoableEdit(this) {
            private static final long serialVersionUID = 7322142550803563170L;

            protected void performUndo() {
                AbstractSmartContainerSequence.this.setTaxonomyAnnotation(oldName);
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new AbstractFieldChangedEvent(AbstractSmartContainerSequence.this) {});
            }

            protected void performRedo() {
                AbstractSmartContainerSequence.this.setTaxonomyAnnotation(taxonomy);
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new AbstractFieldChangedEvent(AbstractSmartContainerSequence.this) {});
            }
        });
        this.setDirty(true);
        AbstractSmartContainerSequence.this.setTaxonomyAnnotation(taxonomy);
        this.fireFieldsChanged();
        this.fireEvent(new AbstractFieldChangedEvent(this) {});
    }

   protected void setTaxonomyAnnotation(final String taxonomy) {
       setAnnotation("OTU_TAXONOMY",taxonomy);
    }


   public String getModificationDate() {
        return this.modificationDate;
    }

   /**
    * Marks the object dirty but posts no undo entry and fires no event.
    */
   public void setModificationDate(String date) {
        this.setDirty(true);
        this.modificationDate = date;
    }

   public Keywords getKeywords() {
        return this.fields.keywords;
    }

   /**
    * Undo and redo restore the keyword object and fire a keywords event rather than the generic
    * field event.
    */
   public void setKeywords(final Keywords keywords) {
        final Keywords oldWords = this.fields.keywords;
        this.postEdit(new ClcUndoableEdit(this) {
            private static final long serialVersionUID = 1397143734587495589L;

            protected void performUndo() {
                AbstractSmartContainerSequence.this.fields.keywords = oldWords;
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new KeywordsChangedEvent(AbstractSmartContainerSequence.this));
            }

            protected void performRedo() {
                AbstractSmartContainerSequence.this.fields.keywords = keywords;
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new KeywordsChangedEvent(AbstractSmartContainerSequence.this));
            }
        });
        this.setDirty(true);
        this.fields.keywords = keywords;
        this.fireFieldsChanged();
        this.fireEvent(new KeywordsChangedEvent(this));
    }

   public List<Reference> getReferences() {
        return this.fields.references;
    }

   /**
    * References and version are replaced with a dirty flag only, without undo or events.
    */
   public void setReferences(List<Reference> references) {
        this.setDirty(true);
        this.fields.references = references;
    }

   public String getComments() {
        return this.fields.comments;
    }

   public void setComments(final String comments) {
        final String oldComments = this.fields.comments;
        this.postEdit(new ClcUndoableEdit(this) {
            private static final long serialVersionUID = -47586682098250538L;

            protected void performUndo() {
                AbstractSmartContainerSequence.this.fields.comments = oldComments;
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new CommentsChangedEvent(AbstractSmartContainerSequence.this));
            }

            protected void performRedo() {
                AbstractSmartContainerSequence.this.fields.comments = comments;
                AbstractSmartContainerSequence.this.fireFieldsChanged();
                AbstractSmartContainerSequence.this.fireEvent(new CommentsChangedEvent(AbstractSmartContainerSequence.this));
            }
        });
        this.setDirty(true);
        this.fields.comments = comments;
        this.fireFieldsChanged();
        this.fireEvent(new CommentsChangedEvent(this));
    }

   public Version getVersion() {
        return this.fields.version;
    }

   public void setVersion(Version version) {
        this.setDirty(true);
        this.fields.version = version;
    }

   public boolean isLinear() {
        return this.fields.isLinear;
    }

   /**
    * The undo entry stores the state before the change, then the flag is set and a linear event
    * fired.
    */
   public void setLinear(boolean isLinear) {
        this.postEdit(new SetLinearUndo(this, this.isLinear()));
        this.fields.isLinear = isLinear;
        this.setDirty(true);
        this.fireEvent(new SequenceLinearEvent(this));
    }

   /**
    * Undo entry for setLinear; it only stores the previous value, so redo sets its negation.
    */
   private class SetLinearUndo extends ClcUndoableEdit {

	private static final long serialVersionUID = -6285639913428053158L;
	private final boolean oldIsLinear;

        public SetLinearUndo(ClcObject object, boolean oldIsLinear) {
            super(object);
            this.oldIsLinear = oldIsLinear;
        }

        /**
         * Undo calls setLinear again, which posts a SetLinearUndo of its own through postEdit.
         */
        protected void performUndo() {
            AbstractSmartContainerSequence.this.setLinear(this.oldIsLinear);
        }

        protected void performRedo() {
            AbstractSmartContainerSequence.this.setLinear(!this.oldIsLinear);
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.SEQUENCE_CHANGE_CIRCULARITY;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.SEQUENCE_CHANGE_CIRCULARITY;
        }
    }

   /**
    * Searches source features for a db_xref value starting with taxon and parses the number after
    * the colon; any exception, for example from a non-numeric value, leads to -1.
    */
   public int getTaxonId() {
        try {
            Iterator<Feature> iter = this.getFeatureIterator();

            while (iter.hasNext()) {
                Feature feat = iter.next();
                if (feat.getType().equalsIgnoreCase("source")) {
                    Object[] annos = feat.getAnnotation("db_xref");

                    for (int i = 0; i < annos.length; ++i) {
                        Object object = annos[i];
						if (object instanceof String) {
							String id = (String) object;
							id = StringTools.removeQuotes(id);
							// Quotes are removed before the prefix test, so "taxon:1234" in quotes
							// yields 1234.
							if (id.toLowerCase().startsWith("taxon")) {
								id = id.substring(id.indexOf(':') + 1);
								return Integer.parseInt(id);
							}
						}
                    }
                }
            }
        } catch (Exception e) {
        }

        // Returned when no source feature carries a taxon reference or parsing fails.
        return -1;
    }

   public final int getLength() {
        return this.length;
    }

   /**
    * Only references still lazy are reported, features before symbols, so loaded content is not
    * treated as a lazy child.
    */
   public List<LazyReference<?>> getLazyChildren() {
        List<LazyReference<?>> children = new ArrayList<LazyReference<?>>(3);
        if (this.features.isLazy()) {
            children.add(this.features);
        }

        if (this.symbols.isLazy()) {
            children.add(this.symbols);
        }

        return children;
    }

   /**
    * Creates a clone without symbols or features and strips annotations whose permission
    * controllers watch residue insertion and deletion, inside a no-undo block.
    */
   public Sequence createHollowSequence() {
       AbstractSmartContainerSequence result = createObjectInner(false);
       result.startNoUndoBlock();
       removeAnnotationsControllingSymbols(result);
       result.endNoUndoBlock();
       return result;
    }

   /**
    * Created lazily so a sequence that is never shown holds no selection object.
    */
   public SequenceSelection getSelection() {
       if (this.sequenceSelection == null) {
           this.sequenceSelection = new SequenceSelection(this);
       }

       return this.sequenceSelection;
    }

   /**
    * Copies the current selection region into a new sequence named "<name> selection" whose
    * history is replaced by one extraction entry referring to this sequence.
    */
   public Sequence extractSelection() {
       Region r = this.getSelection().getRegion();
       // The selection region must be set, because it is passed straight to getSubsequence and
       // described in the history entry.
       Sequence result = this.getSubsequence(r);
       result.startNoUndoBlock();
       result.setName(this.getName() + " selection");
       HistoryEntry entry = new HistoryEntry("Extracted selection", null);
       entry.addParameterEntry("Region", r.toUserString());
       entry.addReferredObject(this);
       result.clearHistory();
       result.addHistory(entry);
       result.setDirty(true);
       result.endNoUndoBlock();
       return result;
    }

   public String getString() {
        byte[] symbolArray = this.getSymbols(0, this.length);
        return AlphabetTools.convertToString(symbolArray, this.getAlphabet());
    }

   public abstract String getAlphabetType();

   public abstract Alphabet getAlphabet();

   /**
    * Builds a clone without symbols and features, then copies the region's symbols and features
    * into it within a no-undo block.
    */
   public Sequence getSubsequence(Region region) {
       AbstractSmartContainerSequence clone = this.createObjectInner(false);
       clone.startNoUndoBlock();
       clone.length = 0;
       // The clone gets fresh references with new unique ids before copying, so it writes into its
       // own empty storage.
       clone.features = new FeatureLazyReference(clone, LazyReference.getNewUniqueId());
       clone.symbols = new SymbolLazyReference(clone, LazyReference.getNewUniqueId());
       clone.sequenceSelection = new SequenceSelection(clone);
       this.copySubsequenceSymbolsAndFeatures(clone, region);
       clone.endNoUndoBlock();
       return clone;
    }

   public abstract String getClassKey();


   /**
    * Converts characters to symbol indices through the current alphabet, so the alphabet must
    * already be known.
    */
   protected final void initSymbols(CharSequence s) {
        Alphabet alphabet = getAlphabet();
        byte[] sa = alphabet.getSymbolIndices(s);
        this.initSymbols(sa);
    }

   /**
    * Inserts the symbols at position 0 and sets the length; an empty array only sets the length to
    * 0 and leaves the container unchecked-out.
    */
   protected final void initSymbols(byte[] sa) {
        if (sa.length == 0) {
            this.length = 0;
        } else {
            SymbolContainer sc = (SymbolContainer) this.symbols.checkOut();
            sc.replaceSymbols(0, 0, sa, 0, sa.length);
            this.symbols.checkIn(sc);
            this.length = sa.length;
        }
    }

    /**
     * Concatenates each non-external interval of the region into the new sequence, copies
     * overlapping features with regions mapped into the new coordinates, then handles permission
     * annotations for the gaps.
     */
    protected final void copySubsequenceSymbolsAndFeatures(AbstractSmartContainerSequence newSequence, Region region) {
        if (this.symbols.getId() != 0) {
            SymbolContainer sourceContainer = (SymbolContainer) this.symbols.checkOut();
            SymbolContainer targetContainer = (SymbolContainer) newSequence.symbols.checkOut();
            byte[] buffer = new byte[Math.min(region.getSize(), 500000)];
            int newSymbolCount = 0;

            Iterator<Interval> i = region.getIntervalIterator();
            while (i.hasNext()) {
                Interval interval = i.next();
                // An external interval adds no symbols and does not move the write position of
                // later intervals.
                if (interval instanceof ExternalInterval) {// external intervals contribute no symbols
                    continue;
                }

                int start = interval.getFirstPos().getMin();
                int end = interval.getLastPos().getMax();
                // Each interval must lie within 0..length; anything outside throws before that
                // interval is copied.
                if (start < 0 || this.length < end) {
                    throw new IllegalArgumentException("Region " + region + " is not bounded to sequence " + this + " which has length " + this.length);
                }

                int toDo = end - start;
                int doHere;
                // For intervals [10,20) and [30,35) the first writes 10 symbols at 0, the second 5
                // symbols at 10, giving a new length of 15.
                for (int done = 0; done < toDo; done += doHere) {
                    doHere = Math.min(buffer.length, toDo - done);
                    sourceContainer.fillSymbols(start + done, start + done + doHere, buffer, 0);
                    targetContainer.replaceSymbols(newSymbolCount + done, newSymbolCount + done, buffer, 0, doHere);
                }
                // newSymbolCount is the write offset for the next interval and becomes the new
                // sequence's length.
                newSymbolCount += toDo;
            }

            newSequence.symbols.checkIn(targetContainer);
            newSequence.length = newSymbolCount;
        }

        if (this.features.getId() != 0) {
            // Features are gathered over the span from the region's first to last position and
            // then clipped; features whose mapped region is null are dropped.
            Iterator<Feature> i = this.getFeatureIterator(region.getFirstPos().getMin(), region.getLastPos().getMax(), 0);

            while (i.hasNext()) {
                Feature feature = i.next();
                Region newRegion = RegionTools.getNewSubRegion(feature.getRegion(), region);
                if (newRegion != null) {
                    newSequence.addFeature(feature.getFeatureWithRegion(newRegion));
                }
            }
        }

        // When the region has holes, each hole is reported to the new sequence's permission
        // controllers as a deletion of its span; otherwise the controllers that watch insertions
        // and deletions are removed.
        final List<DoubleInt> deletes = RegionTools.getHoles(region, this.length);
        if (deletes != null) {
            Iterator<DoubleInt> i = deletes.iterator();
            while (i.hasNext()) {
                DoubleInt di = i.next();
                PermissionToolsBasic.notifyReplaceResidues(newSequence, new byte[0], di.n1, di.n2);
            }
        } else {
            removeAnnotationsControllingSymbols(newSequence);
        }

    }

   /**
    * Removes every annotation whose value is a permission controller that asks to be notified of
    * residue insertion or deletion.
    */
   private static void removeAnnotationsControllingSymbols(AbstractSmartContainerSequence sequence) {
       Set<Object> keysToRemove = new HashSet<Object>();

       // Keys are collected first and removed afterwards, since removing from the annotation map
       // while iterating it would break the iteration.
       for (Map.Entry<Object,Object> entry : sequence.getAnnotations().entrySet()) {
           Object value = entry.getValue();
           if (value instanceof PermissionController && ((PermissionController)value).getNotifyPermissions(sequence, sequence).containsAny(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES)) {
               keysToRemove.add(entry.getKey());
           }
       }

       for (Object key : keysToRemove) {
           sequence.removeAnnotation(key);
       }

    }

   /**
    * Returns the source's scientific text without its first line when that line equals the given
    * latin name; for "A b\nC; D" with latin name "A b" it returns "C; D".
    */
   protected String getTaxonomy(Source value, String latinName) {
        if (value == null) {
            return null;
        } else {
            String scientific = value.getScientific();
            int newline = scientific.indexOf('\n');
            // A newline at index 0 does not count, so the full text is returned in that case.
            if (newline > 0) {
                String firstLine = scientific.substring(0, newline);
                if (firstLine.equals(latinName)) {
                    return scientific.substring(newline + 1);
                }
            }

            return scientific;
        }
    }

   /**
    * Returns the shared empty movable iterator when no features are stored, otherwise the
    * container's sorted iterator for the type.
    */
   public Iterator<Feature> getSortedIterator(String type) {
        if (this.features.getId() == 0) {
            return EmptyMovableObjectIterator.getInstance();
        } else {
            FullFeatureContainer featureContainer = (FullFeatureContainer) this.features.checkOut();
            return featureContainer.getSortedIterator(type);
        }
    }
}
