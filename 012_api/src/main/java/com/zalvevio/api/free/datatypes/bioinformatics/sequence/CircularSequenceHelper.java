/*
 * Presents a circular nucleotide sequence of length n as a linear one of length 2n−1: the wrapped
 * sequence followed by its first n−1 residues again, so a region crossing the origin can be read
 * as one contiguous stretch. Almost every member forwards to the one wrapped sequence, so
 * annotations, features, listeners, undo blocks and persistence state live there and are shared
 * with it. Only the length, the per-position getters, the three iterator classes and the symbol
 * and string helpers built on them see the doubled coordinates, mapping each position p to p
 * modulo n. Features handed in are folded back onto the wrapped sequence's coordinates before
 * being stored, and single-interval subsequences are cut from the doubled view into a new
 * sequence.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.iterator.AbstractBulkByteIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectLockOwner;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

/**
 * Implements NucleotideSequence by composition alone; the only state is the wrapped sequence, and
 * getOrgSequence hands it out for callers that need the real length n.
 */
public class CircularSequenceHelper implements NucleotideSequence {


    /**
     * The wrapped sequence that every forwarding call reaches; its length n drives the 2n−1 length
     * and every modulo below. It is set once in the constructor and never reassigned.
     */
    private NucleotideSequence orgSequence;

    /**
     * Constructor for CircularSequenceHelper objects.
     * The constructor requires a NucleotideSequence to properly work.
     *
     * @param sequence The sequence to wrap around.
     */
    public CircularSequenceHelper(Sequence sequence) {
        // The cast throws ClassCastException for any Sequence that is not a NucleotideSequence, so
        // the wrapper cannot be built around one.
        this.orgSequence = (NucleotideSequence) sequence;
    }

    /**
     * Returns some object that is capable of accessing sequence data.
     *
     * @return The basic sequence accessor
     */
    public BasicSequenceAccessor getBasicSequenceAccessor() {
        // Comes straight from the wrapped sequence, so this accessor knows nothing of the doubled
        // length.
        return orgSequence.getBasicSequenceAccessor();
    }

    /**
     * Creates a new object by altering the wrapped sequence, and wraps the result.
     *
     * @param newSymbols  Iterator with new sequence symbols
     * @param newFeatures Iterator with cloned features for the new object
     */
    public Sequence createModified(BulkByteIterator newSymbols, Iterator<Feature> newFeatures) {
        // The wrapped sequence's createModified result is wrapped again, so the modified object
        // also reads as doubled; that result must be a NucleotideSequence or the constructor cast
        // fails.
        return new CircularSequenceHelper(orgSequence.createModified(newSymbols, newFeatures));
    }

    public void reverseComplement() {
        // Works on the wrapped sequence in place; the doubled view follows at once because the
        // wrapper holds no symbols of its own.
        orgSequence.reverseComplement();
    }

    /**
     * Returns if the sequence is DNA or RNA, i.e. "DNA", "RNA".
     *
     * @return A String containing DNA or RNA.
     */
    public String getNucleotideType() {
        return orgSequence.getNucleotideType();
    }

    public boolean sameContentsAs(Object o) {
        return orgSequence.sameContentsAs(o);
    }

    /**
     * Gives access to the true length n, for example to turn a doubled position back into a real
     * one.
     */
    public NucleotideSequence getOrgSequence() {
        return orgSequence;
    }

    /**
     * Save count and attribute bookkeeping belong to the wrapped sequence; the wrapper keeps no
     * copy of either.
     */
    public int getSaveCount() {
        return orgSequence.getSaveCount();
    }

    public void incrementSaveCount() {
        orgSequence.incrementSaveCount();
    }

    public void insertAttributeInfo(AttributeInfo attributeWrapper) {
        orgSequence.insertAttributeInfo(attributeWrapper);
    }

    public AttributeInfo getAttributeInfo(String attributeClassId) {
        return orgSequence.getAttributeInfo(attributeClassId);
    }

    public boolean hasCustomAttributes() {
        return orgSequence.hasCustomAttributes();
    }

    public AttributeInfo[] getAttributeInfo() {
        return orgSequence.getAttributeInfo();
    }

    public void removeAttributeInfo(String attributeClassId, boolean setDirty) {
        orgSequence.removeAttributeInfo(attributeClassId, setDirty);
    }

    // Copies the features whose regions fit the wrapped sequence and maps them back onto it.
    public List<Feature> adjustToWrapped(List<Feature> features) {
        // The result list is built fresh, so the caller's list is only read, never changed.
        List<Feature> newList = new ArrayList<>();
        Iterator<Feature> iter = features.iterator();
        while (iter.hasNext()) {
            Feature f = iter.next();
            // The region is changed on the object returned by createObject, not on the feature
            // taken from the caller's list.
            f = f.createObject();
            Region orgRegion = f.getRegion();
            // This is the wrapped length n, not the doubled getLength of 2n−1.
            int orgLength = orgSequence.getLength();
            // A feature is kept only if it starts inside the wrapped sequence (first min ≤ n),
            // spans at most n (last max − first min ≤ n) and ends after 0. Example with n = 100: a
            // region 90..110 starts at 90 and spans 20, so it is kept; 150..160 fails the start
            // test and 10..130 fails the span test, and both are dropped without any report.
            if ((orgRegion.getFirstPos().getMin() <= orgLength) && (orgRegion.getLastPos().getMax() - orgRegion.getFirstPos().getMin() <= orgLength) && (orgRegion.getLastPos().getMax() > 0)) {
                // RegionTools.getCircularized maps the region onto a sequence of length n, and the
                // copy carrying that region is the one stored.
                Region region = RegionTools.getCircularized(orgRegion, orgLength);
                f.setRegion(region);
                newList.add(f);
            }
        }
        // May be shorter than the input, or empty when no feature passes the bounds test.
        return newList;
    }

    /**
     * Every feature entry point runs through adjustToWrapped first, so features reach the wrapped
     * sequence in its own coordinates; a single feature that fails the bounds test is passed on as
     * an empty list.
     */
    public void addFeature(Feature feature, HistoryEntry entry, String name) {
        orgSequence.addFeatures(adjustToWrapped(CreateList.of(feature)), entry, name);
    }

    public void addFeature(Feature feature) {
        orgSequence.addFeatures(adjustToWrapped(CreateList.of(feature)));
    }

    public void addFeatures(List<Feature> newFeatures, HistoryEntry entry, String name) {
        orgSequence.addFeatures(adjustToWrapped(newFeatures), entry, name);
    }

    public void addFeatures(List<Feature> newFeatures) {
        orgSequence.addFeatures(adjustToWrapped(newFeatures));
    }

    /**
     * Returns true whatever the wrapped sequence's topology, because the doubled view is read end
     * to end; setLinear further down still changes the wrapped sequence, yet this keeps returning
     * true.
     */
    public boolean isLinear() {
        return true;
    }


    /**
     * Annotation and transient annotation calls below store on the wrapped sequence, so values set
     * through the wrapper are visible on it and the other way round.
     */
    public boolean acceptsChildHistories() {
        return orgSequence.acceptsChildHistories();
    }

    public void addAnnotation(Object key, Object value) {
        orgSequence.addAnnotation(key, value);
    }

    public void addTransientAnnotation(Object key, Object value) {
        orgSequence.addTransientAnnotation(key, value);
    }

    public void setAnnotationData(Map<Object, Object> annotations) {
        orgSequence.setAnnotationData(annotations);
    }


    /**
     * Listeners, history entries and permission controllers are registered on the wrapped
     * sequence, so events it fires reach them no matter which object they were added through.
     */
    public void addClcObjectListener(ClcObjectListener listener) {
        orgSequence.addClcObjectListener(listener);
    }

    public void addHistory(HistoryEntry entry) {
        orgSequence.addHistory(entry);
    }

    public void addListener(ObjectListener objectListener) {
        orgSequence.addListener(objectListener);
    }

    public void addListener(PersistenceListener listener) {
        orgSequence.addListener(listener);
    }

    public void addPermissionController(PermissionController controller) {
        orgSequence.addPermissionController(controller);
    }

    /**
     * Symbol edits go to the wrapped sequence with positions unchanged: unlike getSymbolIndexAt,
     * positions here are not reduced modulo n.
     */
    public void appendSymbol(byte symbol) {
        orgSequence.appendSymbol(symbol);
    }

    public void appendSymbols(byte[] symbols) {
        orgSequence.appendSymbols(symbols);
    }

    public void clearHistory() {
        orgSequence.clearHistory();
    }

    /**
     * Returns the wrapped sequence's result unwrapped, unlike createModified; the same holds for
     * createObject.
     */
    public Sequence createHollowSequence() {
        return orgSequence.createHollowSequence();
    }

    public ClcObject createObject() {
        return orgSequence.createObject();
    }

    public void decreaseUsage() {
        orgSequence.decreaseUsage();
    }

    public void deleteSymbols(int startPos, int endPos) {
        orgSequence.deleteSymbols(startPos, endPos);
    }

    /**
     * Each end...Block call must pair with the matching start...Block call further down; both
     * halves reach the wrapped sequence, so nesting is tracked there.
     */
    public void endEventBlock() {
        orgSequence.endEventBlock();
    }

    public void endNoChildHistoriesBlock() {
        orgSequence.endNoChildHistoriesBlock();
    }

    public void endNoUndoBlock() {
        orgSequence.endNoUndoBlock();
    }

    public void endUndoAndEventBlock() {
        orgSequence.endUndoAndEventBlock();
    }

    public void endUndoBlock() {
        orgSequence.endUndoBlock();
    }

    /**
     * Uses the wrapped sequence's selection, the same one getSelection returns.
     */
    public Sequence extractSelection() {
        return orgSequence.extractSelection();
    }

    public void fireEvent(ObjectEvent event) {
        orgSequence.fireEvent(event);
    }

    public String getAccession() {
        return orgSequence.getAccession();
    }

    public Alphabet getAlphabet() {
        return orgSequence.getAlphabet();
    }

    public String getAlphabetType() {
        return orgSequence.getAlphabetType();
    }

    public boolean hasAnnotation(Object key) {
        return orgSequence.hasAnnotation(key);
    }

    public boolean hasTransientAnnotation(Object key) {
        return orgSequence.hasTransientAnnotation(key);
    }

    public Object getAnnotation(Object key) {
        return orgSequence.getAnnotation(key);
    }

    public Object getTransientAnnotation(Object key) {
        return orgSequence.getTransientAnnotation(key);
    }

    public Map<Object, Object> getAnnotations() {
        return orgSequence.getAnnotations();
    }

    public NoRemovalIterator<Object> getAnnotationKeyIterator() {
        return orgSequence.getAnnotationKeyIterator();
    }

    public NoRemovalIterator<Object> getAnnotationValueIterator() {
        return orgSequence.getAnnotationValueIterator();
    }

    public String getClassKey() {
        return orgSequence.getClassKey();
    }

    public String getComments() {
        return orgSequence.getComments();
    }

    public List<ClcObject> getContainedObjects() {
        return orgSequence.getContainedObjects();
    }

    public ClcObject getContainedObjectById(String id) {
        return orgSequence.getContainedObjectById(id);
    }

    public ClcObject getContainerObject() {
        return orgSequence.getContainerObject();
    }

    public long getCreationVersion() {
        return orgSequence.getCreationVersion();
    }

    public String getDbSource() {
        return orgSequence.getDbSource();
    }

    public String getDescription() {
        return orgSequence.getDescription();
    }

    public String getSizeDescription() {
        return orgSequence.getSizeDescription();
    }

    /**
     * Feature queries answer in the wrapped sequence's coordinates; start and end positions are
     * handed over unchanged, so a doubled position past n is not mapped back.
     */
    public Iterator<Feature> getFeatureIterator() {
        return orgSequence.getFeatureIterator();
    }

    public List<Feature> getFeatures() {
        return orgSequence.getFeatures();
    }

    public Iterator<Feature> getFeatureIterator(Set<String> types, int startPos, int endPos) {
        return orgSequence.getFeatureIterator(types, startPos, endPos);
    }

    public Iterator<Feature> getFeatureIterator(String type, int startPos, int endPos) {
        return orgSequence.getFeatureIterator(type, startPos, endPos);
    }

    public int getFeatureCount() {
        return orgSequence.getFeatureCount();
    }

    public int getFeatureCount(String type) {
        return orgSequence.getFeatureCount(type);
    }

    public int getFeatureCount(String type, int startPos, int endPos) {
        return orgSequence.getFeatureCount(type, startPos, endPos);
    }

    public int getFeatureCount(Set<String> types, int startPos, int endPos) {
        return orgSequence.getFeatureCount(types, startPos, endPos);
    }

    public Iterator<Feature> getFeatureIterator(int startPos, int endPos, int minSize) {
        return orgSequence.getFeatureIterator(startPos, endPos, minSize);
    }

    public Iterator<Feature> getFeatureIterator(Set<String> featureTypes, int startPos, int endPos, int minSize) {
        return orgSequence.getFeatureIterator(featureTypes, startPos, endPos, minSize);
    }

    public Iterator<Feature> getFeatureIterator(String type) {
        return orgSequence.getFeatureIterator(type);
    }

    public Set<String> getFeatureTypes() {
        return orgSequence.getFeatureTypes();
    }

    public String getGbDivision() {
        return orgSequence.getGbDivision();
    }

    public History getHistory() {
        return orgSequence.getHistory();
    }

    public Icon getIcon() {
        return orgSequence.getIcon();
    }

    public String getId() {
        return orgSequence.getId();
    }

    public String getLocalId() {
        return orgSequence.getLocalId();
    }

    public Keywords getKeywords() {
        return orgSequence.getKeywords();
    }

    public String getModificationDate() {
        return orgSequence.getModificationDate();
    }

    public String getName() {
        return orgSequence.getName();
    }

    public boolean isAnonymous() {
        return orgSequence.isAnonymous();
    }

    public ClcObject getObject() {
        return orgSequence.getObject();
    }

    public ClcObjectHolder getObjectHolder() {
        return orgSequence.getObjectHolder();
    }

    public ClcObjectLockOwner getOwner() {
        return orgSequence.getOwner();
    }

    public PersistenceContainer getParent() {
        return orgSequence.getParent();
    }

    public List<PermissionController> getPermissionControllers() {
        return orgSequence.getPermissionControllers();
    }

    public PersistenceModel getPersistenceModel() {
        return orgSequence.getPersistenceModel();
    }

    public List<Reference> getReferences() {
        return orgSequence.getReferences();
    }

    public String getSegment() {
        return orgSequence.getSegment();
    }

    public SequenceSelection getSelection() {
        return orgSequence.getSelection();
    }

    /**
     * Built by BasicSequenceImplTool from this wrapper, so the text has 2n−1 characters; a wrapped
     * ACGT reads as ACGTACG.
     */
    public String getString() {
        return BasicSequenceImplTool.getString(this);
    }

    public Sequence getSubsequence(Region region) {
        // Only single-interval regions are cut from the doubled view; regions of several intervals
        // go to the wrapped sequence at the end.
        if (region.isSingleInterval()) {

            FactoryManager fm = FactoryManager.getInstance();
            SequenceFactory sf = fm.getSequenceFactory();

            // The symbols come from getSymbols in doubled coordinates, so with n = 10 a region
            // running past position 9 reads residues 0, 1, and so on again; they are turned into
            // text with the alphabet of the wrapper's alphabet type and given to the sequence
            // factory as a new sequence named subsequence.
            Sequence newseq = sf.createSequence("subsequence",
                    AlphabetTools.convertToString(getSymbols(region.getFirstPos().getMin(), region.getLastPos().getMax()),
                            AlphabetTools.getAlphabet(getAlphabetType())),
                    getAlphabetType());

            // Features are copied inside a no-undo block so filling the new sequence posts no undo
            // edits; the block is closed before any reverse complement is taken.
            newseq.startNoUndoBlock();
            // getFeatureIterator forwards to the wrapped sequence, so only features it holds
            // between the region's first and last positions are copied, each through createObject,
            // with their regions as they are.
            Iterator<Feature> iter = getFeatureIterator(region.getFirstPos().getMin(), region.getLastPos().getMax(), 0);
            while (iter.hasNext()) {
                newseq.addFeature(iter.next().createObject());
            }
            // A region as long as the wrapped sequence covers the whole circle and is marked
            // circular; any other size is marked linear. Example: n = 10 and a region of size 10
            // starting at 5 gives a circular result, while size 9 gives a linear one.
            if (region.getSize() == this.orgSequence.getLength()) {
                newseq.setLinear(false);
            } else {
                newseq.setLinear(true);
            }
            newseq.endNoUndoBlock();
            // A minus-strand region returns whatever SequenceTools.getReverseComplement gives for
            // newseq instead of newseq itself.
            if (region.getStrand() == Region.STRAND_MINUS) {
                return SequenceTools.getReverseComplement(newseq);
            }
            return newseq;
        }
        // Regions of several intervals are resolved by the wrapped sequence in its own
        // coordinates.
        return orgSequence.getSubsequence(region);

    }

    public int getTaxonId() {
        return orgSequence.getTaxonId();
    }

    public Class<?> getType() {
        return orgSequence.getType();
    }

    public UndoManager getUndoManager() {
        return orgSequence.getUndoManager();
    }

    public UndoableEditSupport getUndoSupport() {
        return orgSequence.getUndoSupport();
    }

    public int getUsage() {
        return orgSequence.getUsage();
    }

    public int getRootUsage() {
        return orgSequence.getRootUsage();
    }

    public Version getVersion() {
        return orgSequence.getVersion();
    }

    public void increaseUsage() {
        orgSequence.increaseUsage();
    }

    public void insertSymbols(byte[] symbols, int insertPos) {
        orgSequence.insertSymbols(symbols, insertPos);
    }

    public boolean isDirty() {
        return orgSequence.isDirty();
    }

    public boolean isInEventBlock() {
        return orgSequence.isInEventBlock();
    }

    public void postEdit(UndoableEdit edit) {
        orgSequence.postEdit(edit);
    }

    public void removeAllClcObjectListeners() {
        orgSequence.removeAllClcObjectListeners();
    }

    public ClcObjectListener[] getClcObjectListeners() {
        return orgSequence.getClcObjectListeners();
    }

    public boolean removeAllFeatures() {
        return orgSequence.removeAllFeatures();
    }

    public void removeAllListeners() {
        orgSequence.removeAllListeners();
    }

    public ObjectListener[] getListeners() {
        return orgSequence.getListeners();
    }

    public void removeAllSymbols() {
        orgSequence.removeAllSymbols();
    }

    public void removeAnnotation(Object key) {
        orgSequence.removeAnnotation(key);
    }

    public void removeTransientAnnotation(Object key) {
        orgSequence.removeTransientAnnotation(key);
    }

    public void removeClcObjectListener(ClcObjectListener listener) {
        orgSequence.removeClcObjectListener(listener);
    }

    public boolean removeFeature(Feature feature) {
        return orgSequence.removeFeature(feature);
    }

    public boolean removeFeatures(List<Feature> features) {
        return orgSequence.removeFeatures(features);
    }

    public List<Feature> removeFeatureType(String type) {
        return orgSequence.removeFeatureType(type);
    }

    public void removeListener(ObjectListener objectListener) {
        orgSequence.removeListener(objectListener);
    }

    public void removeListener(PersistenceListener listener) {
        orgSequence.removeListener(listener);
    }

    public boolean removePermissionController(PermissionController controller) {
        return orgSequence.removePermissionController(controller);
    }

    public void replaceSymbol(byte symbol, int position) {
        orgSequence.replaceSymbol(symbol, position);
    }

    public void replaceSymbols(byte[] symbols, int startPos, int endPos) {
        orgSequence.replaceSymbols(symbols, startPos, endPos);
    }

    public boolean requestLock(ClcObjectLockOwner requester) {
        return orgSequence.requestLock(requester);
    }

    public boolean save() throws PersistenceException {
        return orgSequence.save();
    }

    public boolean save(Activity activity) throws PersistenceException, InterruptedException {
        return orgSequence.save(activity);
    }

    public void setAccession(String accession) {
        orgSequence.setAccession(accession);
    }


    public void setComments(String comments) {
        orgSequence.setComments(comments);
    }

    public void setContainerObject(ClcObject container) {
        orgSequence.setContainerObject(container);
    }

    public void setCreationVersion(long creationVersion) {
        orgSequence.setCreationVersion(creationVersion);
    }

    public void setDbSource(String dbSource) {
        orgSequence.setDbSource(dbSource);
    }

    public void setDescription(String description) {
        orgSequence.setDescription(description);
    }

    public void setDirty(boolean dirty) {
        orgSequence.setDirty(dirty);
    }


    public void setGbDivision(String gbDivision) {
        orgSequence.setGbDivision(gbDivision);
    }

    public void setId(String id) {
        orgSequence.setId(id);
    }

    public void setKeywords(Keywords keywords) {
        orgSequence.setKeywords(keywords);
    }


    public void setLinear(boolean isLinear) {
        orgSequence.setLinear(isLinear);
    }

    public void setModificationDate(String date) {
        orgSequence.setModificationDate(date);
    }

    public void setName(String name) {
        orgSequence.setName(name);
    }

    public void setObjectHolder(ClcObjectHolder objectHolder) {
        orgSequence.setObjectHolder(objectHolder);
    }


    public void reestablishContainerObject(ClcObject container) {
        orgSequence.reestablishContainerObject(container);
    }

    public void setParent(PersistenceContainer parent) {
        orgSequence.setParent(parent);
    }

    public void setReferences(List<Reference> references) {
        orgSequence.setReferences(references);
    }


    public void setSegment(String segment) {
        orgSequence.setSegment(segment);
    }


    public void setUndoLimit(int limit) {
        orgSequence.setUndoLimit(limit);
    }

    public void setVersion(Version version) {
        orgSequence.setVersion(version);
    }

    public boolean shouldUndo() {
        return orgSequence.shouldUndo();
    }

    public void startEventBlock() {
        orgSequence.startEventBlock();
    }

    public void startNoChildHistoriesBlock() {
        orgSequence.startNoChildHistoriesBlock();
    }

    public void startNoUndoBlock() {
        orgSequence.startNoUndoBlock();
    }

    public void startUndoAndEventBlock(String name) {
        orgSequence.startUndoAndEventBlock(name);
    }

    public void startUndoBlock(String name) {
        orgSequence.startUndoBlock(name);
    }

    public boolean unlock() {
        return orgSequence.unlock();
    }

    // The wrapped sequence followed by all but its last residue again, so regions crossing the origin read linearly.
    @Override
    public int getLength() {
        // Example: n = 5 gives 9; an empty wrapped sequence gives −1.
        return 2 * orgSequence.getLength() - 1;
    }

    @Override
    public byte getResidueIndexAt(int position) {
        // Reduces a doubled position modulo n, so position 7 with n = 5 reads residue 2; the
        // position is not checked against 2n−1, and an empty wrapped sequence makes the modulo
        // throw ArithmeticException.
        return orgSequence.getResidueIndexAt(position % orgSequence.getLength());
    }

    public BulkByteIterator getResidueIterator() {
        // The new iterator takes over the wrapped sequence's forward residue iterator and rewinds
        // it when the origin is crossed.
        return new CircularBulkByteIterator(orgSequence, orgSequence.getResidueIterator());
    }

    public BulkByteIterator getReverseSymbolIterator() {
        // Walks the doubled view from its end back to position 0, driving the wrapped sequence's
        // reverse iterator.
        return new CircularReverseBulkByteIterator(orgSequence, orgSequence.getReverseSymbolIterator());
    }

    @Override
    public byte getSymbolIndexAt(int position) {
        // Same modulo mapping as getResidueIndexAt, applied to the symbol index.
        return orgSequence.getSymbolIndexAt(position % orgSequence.getLength());
    }

    @Override
    public BulkByteIterator getSymbolIterator() {
        return new CircularBulkByteIterator(orgSequence, orgSequence.getSymbolIterator());
    }

    @Override
    public BulkByteIterator getSymbolIterator(int startpos, int endpos) {
        // Interval iterators start at startpos and stop before endpos, both in doubled
        // coordinates.
        return new CircularBulkByteIntervalIterator(orgSequence, orgSequence.getSymbolIterator(), startpos, endpos);
    }

    @Override
    public BulkByteIterator getResidueIterator(int startpos, int endpos) {
        return new CircularBulkByteIntervalIterator(orgSequence, orgSequence.getResidueIterator(), startpos, endpos);
    }

    public byte[] getSymbols() {
        // These helpers are given this wrapper, so they read through the doubled view and see 2n−1
        // symbols, not the wrapped sequence's n.
        return BasicSequenceImplTool.getSymbols(this);
    }

    public byte[] getSymbols(int startPos, int endPos) {
        return BasicSequenceImplTool.getSymbols(this, startPos, endPos);
    }

    public byte[] getSymbols(Region region) {
        return BasicSequenceImplTool.getSymbols(this, region);
    }

    public int fillSymbols(int offset, byte[] buffer) {
        return BasicSequenceImplTool.fillSymbols(this, offset, buffer);
    }

    public String getCommonName() {
        return orgSequence.getCommonName();
    }

    public String getLatinName() {
        return orgSequence.getLatinName();
    }

    public String getTaxonomy() {
        return orgSequence.getTaxonomy();
    }

    /**
     * The taxonomy setters write to the wrapped sequence, matching the getters above.
     */
    public void setCommonName(String commonName) {
        this.orgSequence.setCommonName(commonName);
    }

    public void setLatinName(String latinName) {
        this.orgSequence.setLatinName(latinName);
    }

    public void setTaxonomy(String taxonomy) {
        this.orgSequence.setTaxonomy(taxonomy);
    }

    /**
     * Forward iterator over the doubled view: delivers the inner iterator's n symbols, then
     * rewinds it to 0 and delivers n−1 more.
     */
    private class CircularBulkByteIterator extends AbstractBulkByteIterator {

        /**
         * Holds the wrapped sequence, so getLength here is n, not 2n−1.
         */
        private Sequence sequence;
        private BulkByteIterator iterator;

        /**
         * Doubled-coordinate position of the next symbol to deliver; the inner iterator sits at
         * this value modulo n.
         */
        private int nextPosToDeliver = 0;

        public CircularBulkByteIterator(Sequence sequence, BulkByteIterator iterator) {
            this.sequence = sequence;
            this.iterator = iterator;
        }

        public void moveTo(int position) {
            // Example n = 5: moveTo(7) puts the inner iterator on 2, and the next call delivers
            // residue 2 for position 7 without a further rewind, since 7 is not n.
            iterator.moveTo(position % sequence.getLength());
            nextPosToDeliver = position;
        }

        public int getPosition() {
            return nextPosToDeliver;
        }

        public boolean hasNext() {
            return nextPosToDeliver < 2 * sequence.getLength() - 1;
        }

        public byte next() {
            // Allows exactly 2n−1 deliveries from position 0, matching getLength.
            if (nextPosToDeliver >= sequence.getLength() * 2 - 1) {
                throw new NoSuchElementException("Out of bounds! Requested index: " + nextPosToDeliver);
            }
            // The rewind fires only when position n is about to be delivered, after the inner
            // iterator has passed its last symbol. Example n = 5: positions 0–4 read residues 0–4,
            // then position 5 rewinds and positions 5–8 read residues 0–3.
            if (nextPosToDeliver == sequence.getLength()) {
                iterator.moveTo(0);
            }
            nextPosToDeliver++;
            return iterator.next();
        }
    }

    /**
     * Like CircularBulkByteIterator but limited to doubled positions from start up to, not
     * including, end.
     */
    private class CircularBulkByteIntervalIterator extends AbstractBulkByteIterator {

        private Sequence sequence;
        private BulkByteIterator iterator;
        /**
         * Overwritten with start in the constructor, so the initial 0 is never used.
         */
        private int nextPosToDeliver = 0;
        private int start;
        private int end;

        public CircularBulkByteIntervalIterator(Sequence sequence, BulkByteIterator iterator, int start, int end) {
            this.sequence = sequence;
            this.iterator = iterator;
            this.start = start;
            this.end = end;
            nextPosToDeliver = start;
            // The inner iterator is positioned at once, so next() can be called without a prior
            // moveTo.
            iterator.moveTo(start % sequence.getLength());
        }

        public void moveTo(int position) {
            // Positions outside start..end throw; end itself is accepted and simply leaves hasNext
            // false.
            if (position < start || position > end) {
                throw new IllegalArgumentException("Position outide chosen interval. Requested position: " + position + ". Boundaries: (" + start + ", " + end + ")");
            }
            iterator.moveTo(position % sequence.getLength());
            nextPosToDeliver = position;
        }

        public int getPosition() {
            return nextPosToDeliver;
        }

        public boolean hasNext() {
            // end is exclusive. Example start = 3, end = 7, n = 5: next() yields residues 3 and 4,
            // rewinds at position 5, then yields residues 0 and 1, four values in all.
            return nextPosToDeliver < end;
        }

        public byte next() {
            if (nextPosToDeliver >= end) {
                throw new NoSuchElementException("Out of bounds! Requested index: " + nextPosToDeliver);
            }
            // Same rewind point as the full iterator; when start is already above n it never fires
            // and the inner iterator goes on from start modulo n, e.g. start 6 with n = 5 begins
            // at residue 1.
            if (nextPosToDeliver == sequence.getLength()) {
                iterator.moveTo(0);
            }
            nextPosToDeliver++;
            return iterator.next();
        }
    }

    /**
     * Backward iterator over the doubled view, from position 2n−2 down to 0.
     */
    private class CircularReverseBulkByteIterator extends AbstractBulkByteIterator {

        private Sequence sequence;
        private MovableByteIterator iterator;
        private int nextPosToDeliver;

        public CircularReverseBulkByteIterator(Sequence sequence, MovableByteIterator iterator) {
            this.sequence = sequence;
            this.iterator = iterator;
            // The first value from the inner reverse iterator is dropped, so reading begins one
            // symbol earlier; position 2n−2 maps to residue n−2 because the doubled tail leaves
            // out the last residue.
            this.iterator.next();
            // Example n = 5: the first position delivered is 8.
            nextPosToDeliver = 2 * sequence.getLength() - 2;
        }

        public void moveTo(int position) {
            // Moves the inner iterator to the position modulo n, as the forward iterators do.
            iterator.moveTo(position % sequence.getLength());
            nextPosToDeliver = position;
        }

        public int getPosition() {
            return nextPosToDeliver;
        }

        public boolean hasNext() {
            // Position 0 is still delivered; the walk ends once the counter falls below 0.
            return nextPosToDeliver >= 0;
        }

        public byte next() {

            if (nextPosToDeliver < 0) {
                throw new NoSuchElementException("Out of bounds! Requested index: " + nextPosToDeliver);
            }
            // Once the second copy is used up, positions 2n−2 down to n, the inner iterator is
            // moved to n−1 so the first copy is read again from its end. Example n = 5: positions
            // 8–5 give residues 3–0, then at position 4 it jumps and positions 4–0 give residues
            // 4–0.
            if (nextPosToDeliver == sequence.getLength() - 1) {
                iterator.moveTo(sequence.getLength() - 1);
            }
            nextPosToDeliver--;
            return iterator.next();
        }
    }

    /**
     * The remaining calls forward unchanged, so sorted iteration and collected feature types and
     * annotation keys come from the wrapped sequence in its own coordinates.
     */
    public void synchronizeSaveCount(ClcObjectHolder holder) {
        orgSequence.synchronizeSaveCount(holder);
    }

    public void collectAnnotationKeys(Set<Object> annotationKeys) {
        orgSequence.collectAnnotationKeys(annotationKeys);
    }

    public void collectFeatureTypes(Set<String> featureTypes) {
        orgSequence.collectFeatureTypes(featureTypes);
    }

    public Iterator<Feature> getSortedIterator(String type) {
        return orgSequence.getSortedIterator(type);
    }

    /**
     * Returns a user-recognizable name for this type of object
     *
     * @return The type name
     */
    public String getTypeName() {
        // A fixed label, not taken from the wrapped sequence's own type name.
        return "Circular Sequence Helper";
    }


}
