/*
 * Models an MLST scheme: per-gene lists of allele sequences, a Profile of sequence types, isolate
 * ids, a version date and a per-gene table of {local id, allele number} pairs. Allele numbers are
 * first parsed from sequence names when the scheme is built, then kept only in that table; every
 * lookup goes from a sequence to its local id in the gene's list and then to its pair. Most
 * mutations change the profile or allele lists, stamp the version with the current time, mark the
 * object dirty, fire MlstSchemeChangedEvent and post undoable edits. Those edits replay the same
 * methods and then put back the version dates they saved. Persistence goes through MlstSchemeValue
 * in writeReplace and restoreState.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.SequenceIterator;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcImportExportTabular;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.mlst.MlstSchemeValue;

import java.io.ObjectStreamException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.undo.CannotRedoException;

import org.slf4j.Logger;

/**
 * writeReplace and restoreState exchange the scheme with an MlstSchemeValue, and addClcObjects
 * turns dropped isolate lists into new sequence types.
 */
public class MlstScheme extends AbstractClcObject implements Replaceable, ClcImportExportTabular<ClcObject> {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, MlstScheme.class.getSimpleName());

	private static final long serialVersionUID = -8741380412776640988L;

	/**
	 * Table of sequence types; column 0 of SchemeProfilesBaseTableModel holds the ST number and
	 * later columns hold allele values.
	 */
	protected Profile profile;
	/**
	 * A LinkedHashMap, so getGenes reports genes in insertion order.
	 */
	protected Map<String, SequenceList> alleles = new LinkedHashMap<String, SequenceList>();
	/**
	 * Persistence ids of isolate lists typed against this scheme; null until set by create,
	 * copyFields or restoreState.
	 */
	private List<String> isolates;
	/**
	 * Reset to the current time by most mutations; undo and redo edits write back their saved
	 * dates afterwards.
	 */
	private Date version;
	/**
	 * Per gene, a list of {local id, allele number as text}; getAllelicType reads only this, so
	 * each sequence added to a gene needs a pair here.
	 */
	private Map<String, List<String[]>> allelicTypes;

	/**
	 * The profile is copied so the caller's instance is not shared, and setNewAlleles fills null
	 * lists and derives allele numbers from sequence names.
	 */
	public static MlstScheme create(String name, Date version, Profile profile,
			Map<String, SequenceList> alleleReferences) {
		MlstScheme scheme = new MlstScheme();
		scheme.setName(name);
		scheme.profile = profile.createCopy();
		scheme.setNewAlleles(alleleReferences);
		// Runs after setNewAlleles, which stamps the current time, so the given version is the one
		// kept.
		scheme.setVersion(version);
		scheme.isolates = new ArrayList<String>();

		return scheme;

	}

	/**
	 * The profile denotation is the gene names followed by the given strings, with geneLength
	 * passed alongside; e.g. genes [arcC, aroE] and strings [cc] give [arcC, aroE, cc] with
	 * geneLength 2.
	 */
	public static MlstScheme create(String schemeName, List<String> genes, List<String> strings) {
		MlstScheme scheme = new MlstScheme();
		scheme.setName(schemeName);
		scheme.setVersion();
		int geneLength = genes.size();
		String[] denotations = genes.toArray(new String[genes.size()]);
		String[] allelicTypes = strings.toArray(new String[strings.size()]);
		String[] profilecontent = (String[]) ArrayTools.concatenate(String.class, new String[][] { denotations, allelicTypes });
		scheme.profile = new Profile(profilecontent, geneLength);
		LinkedHashMap<String, SequenceList> alleles = new LinkedHashMap<String, SequenceList>();
		for (String gene : genes) {
			// Null values make setNewAlleles create an empty nucleotide list for each gene.
			alleles.put(gene, null);
		}
		scheme.setNewAlleles(alleles);
		scheme.isolates = new ArrayList<String>();
		return scheme;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.clc.datatypes.mlst.MlstScheme";
	}

	@Override
	public String getTypeName() {
		return "MLST scheme";
	}

	/**
	 * Recreates the map if it is null, e.g. after restoreState received a null map.
	 */
	public Map<String, SequenceList> getAlleles() {
		if (null == alleles)
			alleles = new LinkedHashMap<String, SequenceList>();

		return this.alleles;
	}

	/**
	 * Writes into the caller's map entries, replacing nulls with empty lists and setting this
	 * scheme as container, which writeReplace later checks.
	 */
	private void setNewAlleles(Map<String, SequenceList> alleles) {
		setVersion();
		for (Map.Entry<String, SequenceList> entry : alleles.entrySet()) {
			if (entry.getValue() == null) {
				entry.setValue(FactoryManager.getInstance().getSequenceListFactory()
						.createEmptyNucleotideSequenceList());
			}
			entry.getValue().setContainerObject(this);
		}
		// Must come before setAllelicTypes, which walks getGenes() over this.alleles, not over the
		// argument.
		this.alleles.putAll(alleles);

		// Rebuilds the whole pair table, discarding any earlier pairs.
		setAllelicTypes(alleles);
	}

	public Profile getProfile() {
		return this.profile;
	}

	/**
	 * Stores the given reference without copying it, unlike create.
	 */
	public void setProfile(Profile profile) {
		this.profile = profile;
		setVersion();
		setDirty(true);
		fireEvent(new MlstSchemeChangedEvent(this));
	}

	/**
	 * Returns the first sequence of the gene whose allele number matches, or null if the gene is
	 * unknown or none matches; each step also scans the gene's pair list.
	 */
	public Sequence getSequence(String gene, int allelicType) {

		SequenceList sl = getAlleles().get(gene);
		if (null == sl) {
			return null;
		}
		Sequence s = null;
		SequenceIterator si = sl.getSequenceIterator();
		while (si.hasNext()) {
			Sequence ss = si.next();
			if (allelicType == getAllelicType(gene, ss)) {
				s = ss;
				break;
			}
		}
		return s;
	}

	public SequenceList getSequences(String gene) {
		return getAlleles().get(gene);
	}

	public Date getVersion() {
		return this.version;
	}

	/**
	 * Uses the default-locale date format; an unparsable string yields the current time instead of
	 * an exception.
	 */
	public static Date parseVersion(String versionStr) {
		DateFormat fo = DateFormat.getDateInstance();
		try {
			return fo.parse(versionStr);
		} catch (ParseException e) {
			return new Date();
		}
	}

	public void setVersion(String versionStr) {
		setVersion(parseVersion(versionStr));
	}

	private void setVersion() {
		setVersion(new Date());
	}

	/**
	 * Also marks dirty and fires a change event, so callers that fire again send the event twice.
	 */
	protected void setVersion(Date version) {
		this.version = version;
		setDirty(true);
		fireEvent(new MlstSchemeChangedEvent(this));
	}

	/**
	 * Builds a fresh array on each call; the loops that call it per index rebuild it each time.
	 */
	public String[] getGenes() {
		Set<String> keyset = getAlleles().keySet();
		return keyset.toArray(new String[keyset.size()]);
	}

	/**
	 * Anything other than an MlstSchemeValue raises IllegalStateException.
	 */
	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		if (state instanceof MlstSchemeValue) {
			MlstSchemeValue value = (MlstSchemeValue) state;
			super.restoreStateClcObject(value);

			// A TreeMap is copied into a LinkedHashMap so later genes are appended in insertion
			// order; other map types are kept by reference.
			if (value.alleles instanceof TreeMap) {
				this.alleles = new LinkedHashMap<String, SequenceList>(value.alleles);
			} else {
				this.alleles = value.alleles;
			}
			this.profile = (Profile) value.profile;
			this.version = value.version;
			this.isolates = value.isolates;
			this.allelicTypes = value.allelicTypes;
			initializeContainedObjects();
		} else
			throw new IllegalStateException("Not right type of MLST Scheme");
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		MlstSchemeValue value = new MlstSchemeValue();
		super.writeReplaceClcObject(value);

		// Thrown as an AssertionError directly, so the check runs whether or not Java assertions
		// are enabled.
		for (SequenceList sl : alleles.values()) {
			if (sl.getContainerObject() != this)
				throw new AssertionError("CHild has no container ref");
		}
		value.alleles = this.alleles;
		value.profile = this.profile;
		value.version = this.version;
		value.isolates = isolates;
		value.allelicTypes = this.allelicTypes;

		return value;
	}

	/**
	 * Collects the STs whose cell for the gene parses to the given number; empty cells are skipped
	 * and non-numeric text throws NumberFormatException. E.g. ST 5 with arcC "3", queried for arcC
	 * and 3, gives [5].
	 */
	public static List<Integer> getSequenceTypes(Profile profile, String gene, int alleleTypeNumber) {

		Set<Integer> sts = profile.getAllSequenceTypes();
		List<Integer> out = new ArrayList<Integer>();

		for (Integer integer : sts) {
			String profileContent = profile.getProfileContent(gene, integer);
			if (profileContent.length() == 0) {
				continue;
			}
			Integer valueOf = Integer.valueOf(profileContent);
			if (valueOf.compareTo(Integer.valueOf(alleleTypeNumber)) == 0)
				out.add(integer);
		}
		return out;

	}

	/**
	 * Turns an isolate with no determined sequence type into a new profile row, adding a sequence
	 * for every gene whose allele is still unknown. All changes are grouped in one undo and event
	 * block.
	 */
	public synchronized boolean addNewSequenceType(IsolateClcObjectsList isolate) throws NumberFormatException {

		startUndoAndEventBlock("mlstscheme_addNewSequenceType");
		try {
			Map<String, Integer> addProfile = new HashMap<String, Integer>();
			Map<String, Sequence> seqProfile = new HashMap<String, Sequence>();
			Integer[] allelicTypes = isolate.getSequenceType();
			// A null type rejects the isolate; the check below also lets an empty array through,
			// so [] and [-1] are accepted while e.g. [7] is rejected.
			if (allelicTypes == null)
				return false;
			// only isolates without a determined sequence type (-1) are accepted
			if (allelicTypes.length > 0
					&& (allelicTypes.length != 1 || allelicTypes[0].intValue() != -1))
				return false;
			// Each scheme gene needs an element in the isolate; otherwise nothing is changed.
			for (int i = 0; i < getGenes().length; i++) {
				Object elm = isolate.getElmOfGene(getGenes()[i]);
				if (null == elm)
					return false;
			}
			// Counts genes whose allele number is negative, meaning a new allele must be created.
			int undetermined = 0;
			for (String gene : isolate.getAlleleType().keySet()) {
				Integer alleleNo = isolate.getAlleleType().get(gene);
				// A known allele number is reused as is in the new profile row.
				if (alleleNo.intValue() >= 0)
					addProfile.put(gene, alleleNo);
				else {
					undetermined++;
					// Reserves the next allele number for this gene; addSequencesToGene computes
					// the same value later, because nothing is added to this gene in between.
					addProfile.put(gene, getNextHighestIntOfAllele(gene));
					ClcObject elm = (ClcObject) isolate.getElmOfGene(gene);
					Sequence toadd = null;
					if (elm instanceof Sequence) {
						toadd = (Sequence) elm;
					} else if (elm instanceof SequenceCluster) {
						toadd = ((SequenceCluster) elm).getMainSequence();
					}
					seqProfile.put(gene, toadd);
					// Returning here leaves the scheme unchanged, since sequences and rows are
					// added only after this loop.
					if (null == toadd)
						return false;
				}
			}
			if (seqProfile.size() == undetermined) {
				for (String gene : seqProfile.keySet()) {
					// addSequencesToGene stores a copy made with createObject, not the isolate's
					// own sequence.
					addSequencesToGene(new Sequence[] { seqProfile.get(gene) }, gene);
				}
				// The new row gets the next ST number, one above the highest existing ST.
				addNewSequenceType(addProfile);
				setVersion();
				setDirty(true);
				fireEvent(new MlstSchemeChangedEvent(this));
			}
			return seqProfile.size() == undetermined;
		} finally {
			endUndoAndEventBlock();
		}
	}

	protected synchronized Integer addNewSequenceType(Map<String, Integer> profileContent) {
		// The next ST is the highest existing ST plus one, or 1 for an empty profile.
		Integer st = getNextHighestIntOfType("ST");
		addNewSequenceType(profileContent, st.intValue());

		return st;
	}

	/**
	 * The version is captured before profile.add so the undo edit can restore it; nothing is
	 * stamped or posted when add returns false.
	 */
	private synchronized void addNewSequenceType(Map<String, Integer> profileContent, int sequenceType) {
		Date version = getVersion();
		boolean added = profile.add(sequenceType, profileContent);
		if (added) {
			setVersion();
			fireEvent(new MlstSchemeChangedEvent(this));
			// Add edit using internal types
			postEdit(new AddSequenceTypeUndo(version, getVersion(), profileContent, sequenceType));
			setDirty(true);
		}

	}

	/**
	 * Unlike the map-based variant, this leaves the version unchanged, posts no undo edit and
	 * ignores the result of profile.add.
	 */
	public synchronized Integer addNewSequenceType(String[] denotation) {
		Integer st = getNextHighestIntOfType("ST");
		profile.add(st.intValue(), denotation);
		setDirty(true);
		fireEvent(new MlstSchemeChangedEvent(this));
		return st;
	}

	/**
	 * Each sequence is copied and gets the next allele number, unless a sequence with the same
	 * symbols is already in the gene. The number is computed inside the loop, so if the highest is
	 * 4 the first two additions get 5 and 6. Only the copies actually added are returned.
	 */
	public synchronized Sequence[] addSequencesToGene(Sequence[] toImport, String gene) {
		boolean changed = false;
		startUndoBlock("adding Sequences to scheme");
		Map<String, Integer> profileContent = new HashMap<String, Integer>();
		List<Sequence> out = new ArrayList<Sequence>();
		for (int i = 0; i < toImport.length; i++) {
			int al = getNextHighestIntOfAllele(gene).intValue();
			if (!isSequencePresent(profileContent, toImport[i], gene)) {
				Sequence addSeq = (Sequence) toImport[i].createObject();
				addSequence(addSeq, gene, al);
				changed = true;
				out.add(addSeq);

			}
		}
		if (changed) {
			setDirty(true);
			fireEvent(new MlstSchemeChangedEvent(this));
		}
		endUndoBlock();
		return out.toArray(new Sequence[out.size()]);
	}

	/**
	 * Undo recording is suspended while the list and pair table change; this method then posts one
	 * AddSequencesUndo holding the version before and after.
	 */
	private synchronized void addSequence(Sequence toadd, String gene, int allelicType) {
		boolean oldDirty = isDirty();
		Date version = this.getVersion();
		startNoUndoBlock();
		if (null != getSequences(gene))
			getSequences(gene).addSequence(toadd);
		else {
			SequenceList seql = FactoryManager.getInstance().getSequenceListFactory()
					.createEmptyNucleotideSequenceList();
			seql.addSequence(toadd);
			seql.setContainerObject(this);
			alleles.put(gene, seql);

		}
		// The pair is written after the sequence is in the list, using its local id relative to
		// that list.
		addAlleleType(gene, getLocalId(gene, toadd), allelicType);
		setVersion();
		endNoUndoBlock();
		setDirty(oldDirty);
		// Add edit using internal types
		postEdit(new AddSequencesUndo(version, getVersion(), gene, toadd, allelicType));
		setDirty(true);
	}

	private boolean isGeneAvailable(String gene) {
		for (int i = 0; i < getGenes().length; i++) {
			if (getGenes()[i].compareTo(gene) == 0)
				return true;
		}
		return false;
	}

	/**
	 * "ST" reads column 0; any other name is looked up in the denotation and shifted by one past
	 * the ST column, e.g. denotation [arcC, aroE] and "aroE" give column 2. An unknown name ends
	 * up at column 1. Returns the column maximum plus one, so an empty table gives 1.
	 */
	protected Integer getNextHighestIntOfType(String type) {
		int colno = 0;
		if (type.compareTo("ST") != 0) {
			String[] denotation = profile.getDenotation();
			for (int i = 0; i < denotation.length; i++) {
				if (denotation[i].compareTo(type) == 0) {
					colno = i;
					break;
				}
			}
			colno++;
		}
		int highest = 0;
		SchemeProfilesBaseTableModel schemeProfilesTableModel = new SchemeProfilesBaseTableModel(profile,
				getGenes().length);
		int rowCount = schemeProfilesTableModel.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			Integer val = (Integer) schemeProfilesTableModel.getValueAt(i, colno);
			if (highest < val.intValue())
				highest = val.intValue();
		}

		return Integer.valueOf(highest + 1);
	}

	/**
	 * Returns the highest allele number in the gene plus one, or 1 for an unknown or empty gene;
	 * sequences without a pair count as -1 and never raise the maximum.
	 */
	protected Integer getNextHighestIntOfAllele(String gene) throws NumberFormatException {
		int high = 0;
		if (isGeneAvailable(gene)) {
			SequenceIterator si = getSequences(gene).getSequenceIterator();
			while (si.hasNext()) {
				Sequence seq = si.next();
				int allelicType = getAllelicType(gene, seq);
				if (allelicType > high)
					high = allelicType;

			}

		}
		return Integer.valueOf(high + 1);
	}

	public Integer[] removeSequence(String gene, Sequence sequence) {
		// A sequence with no pair resolves to -1 and so matches nothing.
		int type = getAllelicType(gene, sequence);
		return removeSequence(gene, type);
	}

	/**
	 * Removes every profile row that uses the allele, each posting its own RemoveSequenceTypeUndo,
	 * then the first sequence with that number and its pair. Returns the removed STs, or null when
	 * no sequence matched.
	 */
	public Integer[] removeSequence(String gene, int allelicType) {
		boolean oldDirty = isDirty();
		Date version = getVersion();
		startUndoBlock("mlstscheme_removeSequence");
		Integer[] out = getSequenceTypesOfAlleleIndex(gene, allelicType);
		for (int i = 0; i < out.length; i++) {
			removeProfileEntry(out[i]);

		}
		SequenceList seqList = getAlleles().get(gene);
		int seqindex = -1;

		int size = seqList.size();
		for (int i = 0; i < size; i++) {
			Sequence tmp = seqList.getSequence(i);
			if (allelicType == getAllelicType(gene, tmp)) {
				seqindex = i;
				break;
			}
		}
		if (seqindex != -1) {

			startNoUndoBlock();
			Sequence sequence = seqList.getSequence(seqindex);

			// The local id is read while the sequence is still in the list, then used to drop its
			// pair.
			String localId = getLocalId(gene, sequence);
			seqList.removeSequence(seqindex);
			endNoUndoBlock();
			removeAlleleType(gene, localId);
			// Always set the version last, since we don't want to be dirty...
			setVersion();
			// The old dirty flag is put back before posting the edit, and dirty is set again right
			// after.
			setDirty(oldDirty);
			// Add edit using internal types
			postEdit(new RemoveSequenceUndo(version, getVersion(), sequence, gene, allelicType));
			setDirty(true);
			fireEvent(new MlstSchemeChangedEvent(this));
			endUndoBlock();
			return out;
		}
		endUndoBlock();
		return null;

	}

	/**
	 * The argument is an ST number, not a row index; the row content is read before removal so the
	 * undo edit can restore it.
	 */
	public void removeProfileEntry(int i) {

		Date version = getVersion();
		String[] profileContent = getProfile().getProfileContent(i);
		getProfile().remove(i);
		setVersion();
		postEdit(new RemoveSequenceTypeUndo(version, getVersion(), i, profileContent));
		setDirty(true);
		fireEvent(new MlstSchemeChangedEvent(this));
	}

	/**
	 * Matches cell text exactly against the decimal form of the number, so a cell "03" does not
	 * match 3, unlike getSequenceTypes, which parses.
	 */
	private Integer[] getSequenceTypesOfAlleleIndex(String gene, int number) {
		Set<Integer> ts = getProfile().getAllSequenceTypes();
		List<Integer> out = new ArrayList<Integer>();
		Iterator<Integer> iterator = ts.iterator();
		while (iterator.hasNext()) {
			Integer id = iterator.next();
			String allele = getProfile().getProfileContent(gene, id.intValue());
			if (allele.compareTo("" + number) == 0)
				out.add(id);
		}
		return out.toArray(new Integer[out.size()]);
	}

	@Override
	public List<ClcObject> getContainedObjects() {
		// A snapshot of the allele lists in gene order, wrapped as unmodifiable.
		return Collections.unmodifiableList(new ArrayList<ClcObject>(alleles.values()));
	}

	/**
	 * Resolves each isolate id through persistence and returns the isolate lists that still point
	 * to this scheme. Ids whose element is gone, or whose list has no scheme or another scheme,
	 * are removed after the loop so the list is not changed while it is being iterated. A failed
	 * fetch only skips the id, and objects of other types are neither returned nor removed.
	 */
	public ClcObject[] getTypedObjects() {

		List<ClcObject> out = new ArrayList<ClcObject>();
		List<String> removeid = new ArrayList<String>();
		for (String id : getIsolates()) {
			PersistenceElement element = null;
			try {
				element = (PersistenceElement) PersistenceModelManager.getInstance().fetch(id);
			} catch (PersistenceException e) {
				continue;
			}
			if (null != element) {
				ClcObject object = element.getObject();
				if (object instanceof IsolateClcObjectsList) {
					MlstScheme scheme = ((IsolateClcObjectsList) object).getScheme();
					if (null == scheme || !(scheme.getId().equals(getId())))
						removeid.add(id);
					else {
						out.add(object);
					}
				}

			} else {
				removeid.add(id);
			}
		}
		for (String id : removeid) {
			removeIsolates(id);
		}
		return out.toArray(new ClcObject[out.size()]);
	}

	public class MlstSchemeChangedEvent extends AbstractObjectEvent {

		public MlstSchemeChangedEvent(ClcObject obj) {
			super(obj);
		}

		public boolean join(ObjectEvent e) {
			return false;
		}
	}

	/**
	 * Redo repeats the removal by allele number and undo adds the stored sequence back; both then
	 * overwrite the version the replayed method stamped. Profile rows removed with the sequence
	 * are restored by their own edits.
	 */
	private final class RemoveSequenceUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = -6196418738067592904L;
		private Date oldVersion;
		private Date newVersion;
		private Sequence sequence;
		private String gene;
		private int allelicIndex;

		public RemoveSequenceUndo(Date oldVersion, Date newVersion, Sequence sequence, String gene, int allelicIndex) {
			super(MlstScheme.this);
			this.oldVersion = oldVersion;
			this.newVersion = newVersion;
			this.sequence = sequence;
			this.gene = gene;
			this.allelicIndex = allelicIndex;
		}

		@Override
		protected void performRedo() throws CannotRedoException {
			removeSequence(gene, allelicIndex);
			setVersion(newVersion);
		}

		@Override
		protected void performUndo() throws CannotRedoException {
			addSequence(sequence, gene, allelicIndex);
			setVersion(oldVersion);
		}

		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.SEQUENCE_LIST_ANY_CHANGE;
		}

		@Override
		protected Permissions getPermissionsForUndo() {
			return Permissions.SEQUENCE_LIST_ANY_CHANGE;
		}

		@Override
		public String getUndoPresentationName() {
			return "Undo remove of sequence";
		}

		@Override
		public String getRedoPresentationName() {
			return "Redo remove of sequence";
		}

	}

	/**
	 * Undo drops the row by its ST number and redo adds it again under the same number, keeping ST
	 * numbers stable across undo and redo.
	 */
	private final class AddSequenceTypeUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = 8235693150584511593L;
		private Date oldVersion;
		private Date newVersion;
		private Map<String, Integer> alleleTypes;
		private int sequenceType;

		public AddSequenceTypeUndo(Date oldVersion, Date newVersion, Map<String, Integer> alleleTypes, int sequenceType) {
			super(MlstScheme.this);
			this.oldVersion = oldVersion;
			this.newVersion = newVersion;
			this.alleleTypes = alleleTypes;
			this.sequenceType = sequenceType;
		}

		@Override
		protected void performRedo() throws CannotRedoException {
			addNewSequenceType(alleleTypes, sequenceType);
			setVersion(newVersion);
		}

		@Override
		protected void performUndo() throws CannotRedoException {
			removeProfileEntry(sequenceType);
			setVersion(oldVersion);
		}

		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.CLC_OBJECT_CHANGE_FIELDS;
		}

		@Override
		protected Permissions getPermissionsForUndo() {
			return Permissions.CLC_OBJECT_CHANGE_FIELDS;
		}

		@Override
		public String getUndoPresentationName() {
			return "Undo add sequence type";
		}

		@Override
		public String getRedoPresentationName() {
			return "Redo add sequence type";
		}

	}

	/**
	 * Undo removes by allele number, which also drops any profile rows using it, and puts back the
	 * old version only when a sequence was actually removed.
	 */
	private final class AddSequencesUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = 3662778102572888213L;
		private Date oldVersion;
		private Date newVersion;
		private Sequence seq;
		private String gene;
		private int allelicIndex;

		public AddSequencesUndo(Date oldVersion, Date newVersion, String gene, Sequence seq, int allelicIndex) {
			super(MlstScheme.this);
			this.oldVersion = oldVersion;
			this.newVersion = newVersion;
			this.seq = seq;
			this.gene = gene;
			this.allelicIndex = allelicIndex;
		}

		@Override
		protected void performRedo() throws CannotRedoException {
			addSequence(seq, gene, allelicIndex);
			setVersion(newVersion);
		}

		@Override
		protected void performUndo() throws CannotRedoException {
			Integer[] out = removeSequence(gene, allelicIndex);
			if (null != out)
				setVersion(oldVersion);
		}

		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.SEQUENCE_LIST_INSERT_SEQUENCES;
		}

		@Override
		protected Permissions getPermissionsForUndo() {
			return Permissions.SEQUENCE_LIST_DELETE_SEQUENCES;
		}

		@Override
		public String getUndoPresentationName() {
			return "Undo add sequence(s)";
		}

		@Override
		public String getRedoPresentationName() {
			return "Redo add sequence(s)";
		}

	}

	@Override
	public void addClcObjects(Collection<? extends ClcObject> objects) {
		for (ClcObject object : objects) {
			if (object instanceof IsolateClcObjectsList) {
				addNewSequenceType((IsolateClcObjectsList) object);
			}
		}
	}

	@Override
	public boolean canImport(Object source) {

		return false;
	}

	@Override
	public ClcObject getElmAt(int i) {

		return null;
	}

	@Override
	public Permissions getNecessaryPermissionsToAdd() {

		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getNecessaryPermissionsToRemove() {

		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public void removeElmAt(int[] arr) {
		Arrays.sort(arr);
		SchemeProfilesBaseTableModel m = new SchemeProfilesBaseTableModel(this.profile, getGenes().length);
		for (int i = arr.length - 1; i >= 0; i--) {
			Integer st = (Integer) m.getValueAt(arr[i], 0);
			removeProfileEntry(st.intValue());
		}
	}

	/**
	 * Copies every allele sequence into new lists owned by the copy and rebuilds the pairs with
	 * the new local ids but the same allele numbers. The version is copied into a new Date, and
	 * the copy starts with no isolates.
	 */
	protected final void copyFields(MlstScheme copy) {
		super.copyFields(copy);
		copy.startNoUndoBlock();
		copy.alleles = new LinkedHashMap<String, SequenceList>();
		Map<String, List<String[]>> allelicTypes = new HashMap<String, List<String[]>>();
		for (String gene : this.alleles.keySet()) {
			SequenceList seql = FactoryManager.getInstance().getSequenceListFactory()
					.createEmptyNucleotideSequenceList();
			List<String[]> items = new ArrayList<String[]>();
			SequenceIterator i = this.alleles.get(gene).getSequenceIterator();
			while (i.hasNext()) {
				Sequence s = i.next();
				int allelicType = getAllelicType(gene, s);
				Sequence addSeq = (Sequence) s.createObject();
				seql.addSequence(addSeq);
				items.add(new String[] { addSeq.getLocalId(), String.valueOf(allelicType) });
			}

			allelicTypes.put(gene, items);
			seql.setContainerObject(copy);
			copy.alleles.put(gene, seql);
		}
		copy.profile = this.profile.createCopy();
		copy.version = new Date();
		copy.version.setTime(version.getTime());
		copy.isolates = new ArrayList<String>();
		copy.allelicTypes = allelicTypes;
		copy.endNoUndoBlock();

	}

	@Override
	protected ClcObject createObjectInner() {
		HistoryEntry historyEntry = new HistoryEntry("Created a copy");
		historyEntry.addReferredObject(this);
		MlstScheme copy = new MlstScheme();
		copy.startNoUndoBlock();
		copy.setDirty(true);
		copyFields(copy);
		copy.addHistory(historyEntry);
		copy.endNoUndoBlock();
		return copy;

	}

	/**
	 * Compares symbols against every sequence already stored for the gene; a gene with no list
	 * never has a match.
	 */
	private boolean isSequencePresent(Map<String, Integer> profileContent, Sequence toadd, String gene) {
		if (null == getSequences(gene))
			return false;
		SequenceIterator si = getSequences(gene).getSequenceIterator();
		while (si.hasNext()) {
			Sequence ss = si.next();
			if (SymbolsHashTools.haveSameSymbols(profileContent, ss, toadd))
				return true;
		}
		return false;
	}

	public List<String> getIsolates() {
		return isolates;
	}

	/**
	 * Duplicates are rejected. The scheme saves at once only if it was clean and has a parent;
	 * otherwise the id waits for the next save. A failed save is logged and the method still
	 * returns true.
	 */
	public boolean addIsolates(String rs) {
		if (!(getIsolates().contains(rs))) {
			boolean oldDirty = isDirty();
			boolean added = isolates.add(rs);
			if (added) {
				if (!oldDirty && getParent() != null)
					try {
						save();
					} catch (PersistenceException e) {
						LOGGER.error("", e);
					}
			}
			return added;
		} else
			return false;

	}

	/**
	 * Follows the same save rule as addIsolates; false means the id was not listed.
	 */
	public boolean removeIsolates(String rs) {
		boolean oldDirty = isDirty();
		boolean removed = isolates.remove(rs);
		if (removed) {
			if (!oldDirty && getParent() != null)
				try {
					save();
				} catch (PersistenceException e) {
					LOGGER.error("", e);
				}
		}
		return removed;
	}

	/**
	 * Returns null for a gene that has no entry in the pair table.
	 */
	List<String[]> getAllelicTypes(String gene) {
		return allelicTypes.get(gene);
	}

	public int getAllelicType(String gene, BasicSequence seq) {
		return getAllelicType(gene, getLocalId(gene, seq));
	}

	/**
	 * Falls back to the sequence's own id when the gene has no list.
	 */
	private String getLocalId(String gene, BasicSequence seq) {
		String id = seq.getId();
		SequenceList seql = alleles.get(gene);
		if (null != seql) {
			id = ClcObjectHolder.getLocalId(seql, seq);
		}
		return id;
	}

	/**
	 * Linear scan of the gene's pairs; returns -1 when no pair has the id, and the first match
	 * wins.
	 */
	private int getAllelicType(String gene, String id) {
		int type = -1;

		String i = id;
		for (String[] entry : getAllelicTypes(gene)) {
			if (i.compareTo(entry[0]) == 0) {
				type = getParsedAlleleType(entry[1]);
				break;
			}
		}
		return type;
	}

	/**
	 * Each allele number is parsed from the sequence name after every occurrence of the gene name
	 * is removed, e.g. gene "aroE" and name "aroE-7" give "-7" and then 7, since the dash is not
	 * captured. A name that does not end in digits throws.
	 */
	private void setAllelicTypes(Map<String, SequenceList> alleles) {
		this.allelicTypes = new HashMap<String, List<String[]>>();
		for (int i = 0; i < getGenes().length; i++) {
			String gene = getGenes()[i];
			SequenceList listItems = alleles.get(gene);
			List<String[]> items = new ArrayList<String[]>();
			if (null != listItems) {

				SequenceIterator sequenceIterator = listItems.getSequenceIterator();
				while (sequenceIterator.hasNext()) {
					Sequence seq = sequenceIterator.next();
					String id = getLocalId(gene, seq);
					String allelicTypeStr = "" + getParsedAlleleType(seq.getName().replace(gene, ""));
					items.add(new String[] { id, allelicTypeStr });
				}
			}
			this.allelicTypes.put(gene, items);

		}
	}

	/**
	 * The whole string must end in digits; the group is the full trailing digit run, so "x12"
	 * gives 12 and "12a" fails.
	 */
	private static Pattern parseAlleleTypePattern = Pattern.compile(".*?([0-9]+)");

	/**
	 * Logs the failure before throwing it; a digit run too large for an int makes parseInt throw
	 * NumberFormatException.
	 */
	private int getParsedAlleleType(String toparse) throws RuntimeException {
		Matcher matcher = parseAlleleTypePattern.matcher(toparse);
		if (matcher.matches()) {
			return Integer.parseInt(matcher.group(1));
		}
		RuntimeException runtimeException = new RuntimeException("Couldn't parse " + toparse + " to number.");
		LOGGER.error("Error parsing string to allele type.", runtimeException);
		throw runtimeException;
	}

	/**
	 * Appends without checking for an existing id; a later duplicate is never read, since lookups
	 * stop at the first match.
	 */
	private void addAlleleType(String gene, String id, int allelicType) {
		getAllelicTypes(gene).add(new String[] { id, String.valueOf(allelicType) });
	}

	/**
	 * The last pair with the id wins; indexOf compares arrays by identity, so it finds that exact
	 * pair, and only one pair is removed.
	 */
	private boolean removeAlleleType(String gene, String id) {
		List<String[]> types = getAllelicTypes(gene);
		int i = -1;
		boolean out = false;
		for (String[] pair : types) {
			if (pair[0].compareTo(id) == 0)
				i = types.indexOf(pair);
		}
		if (i >= 0) {
			getAllelicTypes(gene).remove(i);
			out = true;
		}
		return out;
	}
}
