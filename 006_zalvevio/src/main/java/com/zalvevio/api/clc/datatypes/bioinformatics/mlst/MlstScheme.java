/*
 * Keeps an MLST typing scheme: for each gene, a list of allele sequences, plus a Profile table
 * that maps each sequence type (ST) to one allele number per gene and some extra columns. A side
 * table, allelicTypes, links each allele sequence's local id to its allele number, and most
 * lookups and edits go through it. Adding a typed isolate runs through addNewSequenceType,
 * addSequencesToGene, addSequence and addAlleleType, then adds a profile row; removals run the
 * other way. Most edits set the version to the current time, mark the object dirty, fire
 * MlstSchemeChangedEvent and post an undoable edit whose undo and redo restore the old or new
 * version. writeReplace and restoreState move all of this state into and out of an
 * MlstSchemeValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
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
 * Besides holding the data, it acts as a tabular import target: isolate lists passed to
 * addClcObjects become new sequence types, and removing table rows removes profile rows.
 */
public class MlstScheme extends AbstractClcObject implements Replaceable, ClcImportExportTabular<ClcObject> {
	
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "MlstScheme");

	private static final long serialVersionUID = -8741380412776640988L;

	/**
	 * Denotation holds the gene names first, then any extra columns; in the table model, column 0
	 * is the ST and column i+1 is denotation entry i.
	 */
	protected Profile profile;
	/**
	 * A LinkedHashMap keeps genes in insertion order, which fixes the order getGenes returns and
	 * which the profile columns follow.
	 */
	protected Map<String, SequenceList> alleles = new LinkedHashMap<String, SequenceList>();
	
	/**
	 * Persistence ids of isolate objects typed with this scheme; getTypedObjects drops ids that no
	 * longer resolve to an isolate list of this scheme.
	 */
	private List<String> isolates;
	private Date version;
	/**
	 * Per gene, a list of {local sequence id, allele number as a decimal string} pairs;
	 * getAllelicType searches it linearly and returns -1 when the id is absent.
	 */
	private Map<String, List<String[]>> allelicTypes;
	
	/**
	 * The profile is copied, but the caller's alleles map is changed in place: null entries get
	 * new empty lists, and every list is re-parented to this scheme. setNewAlleles sets the
	 * version to now, and the line after it replaces that with the given date.
	 */
	public static MlstScheme create(String name, Date date, Profile profile, Map<String, SequenceList> alleles) {
		MlstScheme scheme = new MlstScheme();
		scheme.setName(name);
		scheme.profile = profile.createCopy();
		scheme.setNewAlleles(alleles);
		scheme.setVersion(date);
		scheme.isolates = new ArrayList<String>();
		return scheme;
	}
	
	/**
	 * Example: genes [adk, fumC] and one extra column X give the denotation [adk, fumC, X] with a
	 * gene count of 2. Each gene starts mapped to null, so setNewAlleles gives it an empty
	 * nucleotide list.
	 */
	public static MlstScheme create(String name, List<String> genes, List<String> extraInformation) {
		
        MlstScheme scheme = new MlstScheme();
        scheme.setName(name);
        scheme.setVersion();
        int genesCount = genes.size();
        String[] geneArray = genes.toArray(new String[genes.size()]);
        String[] extraArray = extraInformation.toArray(new String[extraInformation.size()]);
        String[] denotation = ArrayTools.concatenate(String.class, new String[][] { geneArray, extraArray });
        scheme.profile = new Profile(denotation, genesCount);

        LinkedHashMap<String, SequenceList> map = new LinkedHashMap<String, SequenceList>();
        Iterator<String> iter = genes.iterator();
        while (iter.hasNext()) {
            map.put(iter.next(), null);
        }
        scheme.setNewAlleles(map);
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
	 * The field initializer fills alleles, but restoreState can assign whatever map the stored
	 * value holds; the null check here keeps callers from ever receiving null.
	 */
	public Map<String, SequenceList> getAlleles() {
        if (alleles == null) {
			alleles = new LinkedHashMap<String, SequenceList>();
		}
		return alleles;
	}
	
	/**
	 * putAll must run before setAllelicTypes, because setAllelicTypes walks getGenes() (the keys
	 * of this.alleles) and resolves local ids against this.alleles. Allele numbers come from
	 * sequence names, so a name with no trailing digits makes getParsedAlleleType throw.
	 */
	private void setNewAlleles(Map<String, SequenceList> alleles) {
		
		setVersion();
		
		for(Map.Entry<String, SequenceList> entry : alleles.entrySet()) {
			
			if(entry.getValue() == null) {
				SequenceList list = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
				entry.setValue(list);
			}
		
			entry.getValue().setContainerObject(this);
		}
		this.alleles.putAll(alleles);
		
		setAllelicTypes(alleles);
	}
	
	public Profile getProfile() {
		return profile;
	}
	
	/**
	 * Stores the given profile as is, with no copy, unlike create, which copies it.
	 */
	public void setProfile(Profile profile) {
		this.profile = profile;
		setVersion();
		setDirty(true);
		fireEvent(new MlstSchemeChangedEvent(this));
	}

	/**
	 * Returns the first sequence of the gene whose allele number equals alleletype. Returns null
	 * when the gene has no list or no sequence carries that number.
	 */
	public Sequence getSequence(String gene, int alleletype) {

		SequenceList list = getAlleles().get(gene);
		if(null == list) {
			return null;
		}
		
		Sequence sequence = null;
		MovableSequenceIterator sequenceIterator = list.getSequenceIterator();
		while(sequenceIterator.hasNext()) {
			Sequence seq = sequenceIterator.next();
			if(alleletype == getAllelicType(gene, seq)) {
				sequence = seq;
				break;
			}
		}
		
		return sequence;
	}
	public SequenceList getSequences(String gene) {
		return getAlleles().get(gene);
	}
	
	public Date getVersion() {
		return version;
	}
	
	/**
	 * Uses the default-locale date format; a string it cannot parse yields the current time
	 * instead of an error.
	 */
	public static Date parseVersion(String version) {
		DateFormat format = DateFormat.getDateInstance();
		try {
			return format.parse(version);
		} catch (ParseException e) {
			return new Date();
		}
	}
	
	public void setVersion(String version) {
		setVersion(parseVersion(version));
	}
	
	private void setVersion() {
    	Date date = new Date();
		setVersion(date);
	}

	/**
	 * Each call marks the object dirty and fires a change event, so a method that calls setVersion
	 * and then fires its own event notifies listeners twice.
	 */
	protected void setVersion(Date version) {
		this.version = version;
		setDirty(true);
		fireEvent(new MlstSchemeChangedEvent(this));
	}
	
    public String[] getGenes() {
    	Set<String> genes = getAlleles().keySet();
    	return genes.toArray(new String[genes.size()]);
    }

	/**
	 * A stored TreeMap becomes a LinkedHashMap in the TreeMap's sorted order, so alleles added
	 * later append after the restored genes; any other map type is kept as is. A value of any
	 * other class is rejected with IllegalStateException.
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		if(value instanceof MlstSchemeValue) {
			
			MlstSchemeValue mlstValue = (MlstSchemeValue) value;
		
			super.restoreStateClcObject(mlstValue);
			if(mlstValue.alleles instanceof TreeMap) {
				alleles = new LinkedHashMap<String, SequenceList>(mlstValue.alleles);
			} else {
				alleles = mlstValue.alleles;
			}

			profile = (Profile) mlstValue.profile;
			
			version = mlstValue.version;
			isolates = mlstValue.isolates;
			allelicTypes = mlstValue.allelicTypes;
			
			initializeContainedObjects();
		} else {
			throw new IllegalStateException("Not right type of MLST Scheme");
		}
	}

	/**
	 * Every allele list must name this scheme as its container before serialization, otherwise an
	 * AssertionError is thrown; the fields are handed to the value object by reference.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		MlstSchemeValue value = new MlstSchemeValue();
		super.writeReplaceClcObject(value);
		
		for(SequenceList child : alleles.values()) {
			if(child.getContainerObject() != this) {
				throw new AssertionError("CHild has no container ref");
			}
		}
		
		value.alleles = alleles;
		value.profile = profile;

		value.version = version;
		value.isolates = isolates;
		value.allelicTypes = allelicTypes;
		
		return value;
	}
	
	/**
	 * Scans every ST row for the gene's cell: empty cells are skipped and non-numeric cells throw
	 * NumberFormatException. Example: adk cells "3" for ST 1 and ST 7 and "5" for ST 2, with type
	 * 3, give [1, 7].
	 */
	public static List<Integer> getSequenceTypes(Profile profile, String gene, int type) {
		Set<Integer> seqTypes = profile.getAllSequenceTypes();
		List<Integer> matchedSts = new ArrayList<Integer>();
		for (Integer st : seqTypes) {
			String content = profile.getProfileContent(gene, st);
			Integer contentInt = null;
			if (content.length() != 0) {
				contentInt = Integer.valueOf(content);
				if (contentInt.compareTo(type) == 0) {
					matchedSts.add(st);
				}
			}
		}
		return matchedSts;
	}

	/**
	 * Acts only on an isolate list whose sequence types are non-null and either empty or exactly
	 * {-1}; any other array means the isolate is already typed, and null ends at the final return
	 * false. Every scheme gene must have an element in the list. A non-negative allele type is
	 * reused, while a negative one makes the gene's sequence (or a cluster's main sequence) a new
	 * allele numbered max+1. The finally block closes the undo/event block on every return path.
	 */
	public synchronized boolean addNewSequenceType(IsolateClcObjectsList list) throws NumberFormatException {
		
		startUndoAndEventBlock("mlstscheme_addNewSequenceType");
		
		boolean added = false;
		try {
			Map<String, Integer> newAlleleTypes = new HashMap<String, Integer>();
			Map<String, Sequence> newAlleleSeqs = new HashMap<String, Sequence>();
			int numberofNewAlleles = 0;
	
			Integer[] seqtypes = list.getSequenceType();
			if (seqtypes != null) {
				// Read as: continue only if the array is empty or holds a single -1.
				if (!(seqtypes.length <= 0 || (seqtypes.length == 1 && seqtypes[0].intValue() == -1))) {
					return false;
				} else {
					for (int i = 0; i < getGenes().length; i++) {
						if (list.getElmOfGene(getGenes()[i]) == null) {
							return false;
						}
					}
					Iterator<String> iter = list.getAlleleType().keySet().iterator();
					while (iter.hasNext()) {
						String gene = iter.next();
						Integer alleleType = list.getAlleleType().get(gene);
						if (alleleType.intValue() >= 0) {
							newAlleleTypes.put(gene, alleleType);
						} else {
							numberofNewAlleles++;
							// Computed before any sequence is added, and each gene is handled once
							// per call, so this number matches the one addSequencesToGene assigns
							// later for the same gene.
							Integer newType = getNextHighestIntOfAllele(gene);
							newAlleleTypes.put(gene, newType);
							ClcObject obj = list.getElmOfGene(gene);
							Sequence sequence = null;
							if (obj instanceof Sequence) {
								sequence = (Sequence) obj;
							} else if (obj instanceof SequenceCluster) {
								sequence = ((SequenceCluster) obj).getMainSequence();
							}
							
							// numberofNewAlleles was already counted for this gene, so after the
							// break the size check below comes out unequal and nothing is added.
							if(sequence == null) {
								added = false;
								break;
							} else {
								newAlleleSeqs.put(gene, sequence);
								added = true;
							}
						}
					}
					if (newAlleleSeqs.size() == numberofNewAlleles) {
						added = true;
					} else {
						added = false;
					}
	
					if (added) {
						Iterator<String> iter1 = newAlleleSeqs.keySet().iterator();
						while (iter1.hasNext()) {
							String gene = iter1.next();
							addSequencesToGene(new Sequence[] { newAlleleSeqs.get(gene) }, gene);
						}							
						// Runs after the new allele sequences exist, so the new profile row refers
						// to allele numbers the scheme already holds.
						addNewSequenceType(newAlleleTypes);
						
						setVersion();
						setDirty(true);
						fireEvent(new MlstSchemeChangedEvent(this));
					}
					
					return added;
				}
			}
		} finally {
			endUndoAndEventBlock();
		}
		return false;
	}

	/**
	 * Picks the next ST as the largest ST in the profile plus one (1 for an empty profile), then
	 * adds the row with undo support.
	 */
	protected synchronized Integer addNewSequenceType(Map<String, Integer> alleleTypes) {
		Integer st = getNextHighestIntOfType("ST");
		addNewSequenceType(alleleTypes, st);
		return st;
	}

	/**
	 * The old version is captured before the profile changes so the undo edit can restore it; if
	 * profile.add reports no change, no version update, event or edit happens.
	 */
	private synchronized void addNewSequenceType(Map<String, Integer> alleleTypes, int sequenceType) {
		Date oldVersion = getVersion();
		boolean added = profile.add(sequenceType, alleleTypes);
		
		if (added) {
			setVersion();
			fireEvent(new MlstSchemeChangedEvent(this));
			postEdit(new AddSequenceTypeUndo(oldVersion, getVersion(), alleleTypes, sequenceType));
			setDirty(true);
		}
	}

	/**
	 * Unlike the map-based overload, this adds a raw row without an undo edit and leaves the
	 * version unchanged.
	 */
	public synchronized Integer addNewSequenceType(String[] denotation) {
		Integer st = getNextHighestIntOfType("ST");
		profile.add(st, denotation);
		
		setDirty(true);
		fireEvent(new MlstSchemeChangedEvent(this));
		
		return st;
    }
    
    /**
     * The next allele number is recomputed for each input, so successive new sequences get
     * consecutive numbers: with a current maximum of 5, two new ones become 6 and 7. Inputs whose
     * symbols match an existing allele of the gene are skipped. Copies, not the inputs, are stored
     * and returned; all checks in one call share one symbols map.
     */
    public synchronized Sequence[] addSequencesToGene(Sequence[] objs, String gene) {
    	
    	startUndoBlock("adding Sequences to scheme");
    	
    	Map<String, Integer> sequenceIdToSymbolsHash = new HashMap<String, Integer>();
    	List<Sequence> seqAdded = new ArrayList<Sequence>();
    	
    	boolean changed = false;
		for(int j = 0; j < objs.length; j++) {
    		int nextInt = getNextHighestIntOfAllele(gene);
    		if (!isSequencePresent(sequenceIdToSymbolsHash, objs[j], gene)) {
    			Sequence copy = (Sequence) objs[j].createObject();
    			addSequence(copy, gene, nextInt);
    			changed = true;
    			seqAdded.add(copy);
    		}
    	}

		if(changed) {
			setDirty(true);
			fireEvent(new MlstSchemeChangedEvent(this));
		}
		
		endUndoBlock();
		return seqAdded.toArray(new Sequence[seqAdded.size()]);
    }
    
    /**
     * The list insertion runs in a no-undo block, so only the AddSequencesUndo posted below is
     * recorded. The local id must be taken after the sequence is in the gene's list, because
     * getLocalId resolves it against that list. The dirty flag is put back to its earlier value
     * before postEdit and set to true after it.
     */
    private synchronized void addSequence(Sequence seq, String gene, int allelicIndex) {
    	boolean dirty = isDirty();
    	Date oldVersion = getVersion();
    	
    	startNoUndoBlock();
		if (null != getSequences(gene)) {
			getSequences(gene).addSequence(seq);
		} else {
			SequenceList list = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
			list.addSequence(seq);
			list.setContainerObject(this);
			alleles.put(gene, list);
		}
		String localId = getLocalId(gene, seq);
		addAlleleType(gene, localId, allelicIndex);
		setVersion();
		endNoUndoBlock();

		setDirty(dirty);

		postEdit(new AddSequencesUndo(oldVersion, getVersion(), gene, seq, allelicIndex));
		setDirty(true);
	}
   
	private boolean isGeneAvailable(String gene) {
    	for(int i = 0; i < getGenes().length; i++) {
    		if(getGenes()[i].compareTo(gene) == 0) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * For "ST" the column is 0; for any other name it is the name's denotation index plus 1, and a
     * name not in the denotation falls to column 1. Example: with denotation [adk, fumC], fumC
     * reads column 2. Returns that column's largest Integer plus one, or 1 when there are no rows.
     */
    protected Integer getNextHighestIntOfType(String gene) {
    	int position = 0;
    	
    	if(!(gene.compareTo("ST") == 0)) {
    		String[] deno = profile.getDenotation();
    		for(int i = 0; i < deno.length; i++) {
    			if(deno[i].compareTo(gene) == 0) {
    				position = i;
    				break;
    			}
    		}
    		position++;
    	}
		
    	int temp = 0; 
    	SchemeProfilesBaseTableModel spks = new SchemeProfilesBaseTableModel(profile, getGenes().length);
    	int rows = spks.getRowCount();
    	for(int i = 0; i < rows; i++) {
    		Integer profNr = (Integer) spks.getValueAt(i, position);
    		if(temp < profNr) {
    			temp = profNr;
    		}
    	}
    	
    	temp++;
    	return temp;
		
    }
    
	/**
	 * Returns the gene's highest allele number plus one. An unknown gene gives 1, and sequences
	 * with no allelicTypes entry (-1) never raise the maximum.
	 */
	protected Integer getNextHighestIntOfAllele(String gene) throws NumberFormatException {
		int temp = 0; 
		if(isGeneAvailable(gene)) {
			SequenceList list = getSequences(gene);
        	MovableSequenceIterator iter =  list.getSequenceIterator();
        	
        	while(iter.hasNext()) {
        		Sequence seq = iter.next();
        		int pos = getAllelicType(gene, seq);
        		
        		if(pos > temp) {
        	    	temp = pos; 
        		}
        	}
		}
    	temp++;
    	return temp;
    }
	
	public Integer[] removeSequence(String gene, Sequence seq) {
    	int allelicType = getAllelicType(gene, seq);
    	return removeSequence(gene, allelicType);
    }
	
    /**
     * Profile rows that use this allele number are removed first, each posting its own undo edit,
     * and this happens even when no sequence carries the number, in which case null is returned.
     * Otherwise the first sequence with that number is removed and the removed STs are returned.
     */
    public Integer[] removeSequence(String gene, int index) {

    	boolean dirty = isDirty();
    	Date oldVersion = getVersion();
    	
    	startUndoBlock("mlstscheme_removeSequence");
    	Integer[] seqTypes = getSequenceTypesOfAlleleIndex(gene, index);

    	for(int i = 0; i < seqTypes.length; i++) {
    		removeProfileEntry(seqTypes[i]);
    	}
    	
    	SequenceList list = getAlleles().get(gene);
    	
    	int listIndex = -1;
    	int n = list.size();
    	for(int i = 0; i < n; i++) {
    		Sequence seq = list.getSequence(i);
    		int allelicType = getAllelicType(gene, seq);
    		if(allelicType == index) {
    			listIndex = i;
    		} else {
    			continue;
    		}
			break;
    	}
    	
		// The local id is read before the sequence leaves the list, because getLocalId resolves
		// ids against the gene's list.
		if(listIndex != -1) {
			startNoUndoBlock();
			Sequence seq = list.getSequence(listIndex);
			String localId = getLocalId(gene, seq);
			list.removeSequence(listIndex);			
			endNoUndoBlock();
			removeAlleleType(gene, localId);
	
			setVersion();
			setDirty(dirty);
			postEdit(new RemoveSequenceUndo(oldVersion, getVersion(), seq, gene, index));
			setDirty(true);
			fireEvent(new MlstSchemeChangedEvent(this));
			endUndoBlock();
			return seqTypes;
		}
		
		endUndoBlock();
		return null;
    }
    
    /**
     * The row contents are read before removal so RemoveSequenceTypeUndo can add the same row
     * back.
     */
    public void removeProfileEntry(int sequenceType) {
    	Date oldVersion = getVersion();

		String[] rmProfile = getProfile().getProfileContent(sequenceType);

    	getProfile().remove(sequenceType);
		setVersion();
		postEdit(new RemoveSequenceTypeUndo(oldVersion, getVersion(), sequenceType, rmProfile));
		setDirty(true);
		fireEvent(new MlstSchemeChangedEvent(this));
    }
    
	/**
	 * Fired on each scheme change; join always returns false, so the event never merges with
	 * another event.
	 */
	public class MlstSchemeChangedEvent extends AbstractObjectEvent {
		public MlstSchemeChangedEvent(ClcObject object) {
	        super(object);
        }

		public boolean join(ObjectEvent event) {
			return false;
		}
	}
	
	/**
	 * Compares the cell text with the number's decimal form, so a cell holding "03" does not match
	 * index 3.
	 */
	private Integer[] getSequenceTypesOfAlleleIndex(String gene, int index) {
    	List<Integer> sequenceTypes = new ArrayList<Integer>();
    	
    	Iterator<Integer> iter = getProfile().getAllSequenceTypes().iterator();
    	while(iter.hasNext()) {
    		Integer seqType = iter.next();
    		String content = getProfile().getProfileContent(gene, seqType);
    		if(content.compareTo("" + index) == 0) {
    			sequenceTypes.add(seqType);
    		}
    	}
    	return sequenceTypes.toArray(new Integer[sequenceTypes.size()]);
    }
    
	/**
	 * A new list on each call, wrapped read-only, so callers cannot change the scheme's allele map
	 * through it.
	 */
	@Override
	public List<ClcObject> getContainedObjects() {
		return Collections.unmodifiableList(new ArrayList<ClcObject>(alleles.values()));
    }
	
    /**
     * Ids whose fetch throws are skipped but kept. Ids that fetch as null, or as an isolate list
     * of no scheme or another scheme, are collected and removed after the loop, because removing
     * from isolates while iterating over it would break the iterator. Other object types are
     * neither returned nor removed.
     */
    public ClcObject[] getTypedObjects() {
    	List<ClcObject> objs = new ArrayList<ClcObject>();
		List<String> removedObjs = new ArrayList<String>();
        Iterator<String> iter = getIsolates().iterator();
        
        while(iter.hasNext()) {
        	String isolate = iter.next();
        	PersistenceElement pe = null;
        	try {
        		pe = (PersistenceElement) PersistenceModelManager.getInstance().fetch(isolate);
        	} catch(PersistenceException e) {
        		continue;
        	}
        	
        	if(pe != null) {
        		ClcObject obj = pe.getObject();
        		if(obj instanceof IsolateClcObjectsList) {
        			MlstScheme scheme = ((IsolateClcObjectsList) obj).getScheme();
        			if(scheme != null && scheme.getId().equals(this.getId())) {
        				objs.add(obj);
        			} else {
        				removedObjs.add(isolate);
        			}
        		}
        	} else {
        		removedObjs.add(isolate);
        	}
        }
        
        Iterator<String> iter1 = removedObjs.iterator();
        while(iter1.hasNext()) {
            removeIsolates(iter1.next());
        }
		
        return objs.toArray(new ClcObject[objs.size()]);
    }

	/**
	 * Only isolate lists are used, each typed through addNewSequenceType; the boolean results are
	 * ignored and any other object is skipped.
	 */
	@Override
	public void addClcObjects(Collection<? extends ClcObject> c) {
		Iterator<? extends ClcObject> iter = c.iterator();
		while (iter.hasNext()) {
			ClcObject obj = iter.next();
			if(obj instanceof IsolateClcObjectsList) {
				addNewSequenceType((IsolateClcObjectsList) obj);
			}
		}
	}

	@Override
	public boolean canImport(Object o) {
		return false;
	}

	@Override
	public ClcObject getElmAt(int rowNum) {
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

	/**
	 * Sorts the caller's array in place, then visits the highest row first and reads each row's ST
	 * from column 0 of a table model built once before any removal.
	 */
	@Override
	public void removeElmAt(int[] rowNum) {
		Arrays.sort(rowNum);
    	SchemeProfilesBaseTableModel spks = new SchemeProfilesBaseTableModel(profile, getGenes().length);
        for(int i = rowNum.length - 1; i >= 0; i--) {
            removeProfileEntry(((Integer) spks.getValueAt(rowNum[i], 0)).intValue());
        }
	}

	/**
	 * Copies every allele sequence into new lists owned by the clone and rebuilds the allelic-type
	 * pairs from the copies' local ids with the originals' numbers. The profile and version are
	 * copied, while the clone's isolate list starts empty.
	 */
	protected final void copyFields(MlstScheme clone) {
		super.copyFields(clone);

		clone.startNoUndoBlock();
		
		clone.alleles = new LinkedHashMap<String, SequenceList>();
		HashMap<String, List<String[]>> types = new HashMap<String, List<String[]>>();

		Iterator<String> iter = alleles.keySet().iterator();
		while(iter.hasNext()) {
			String gene = iter.next();
			SequenceList list = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
			
			List<String[]> copyTypesOfGene = new ArrayList<String[]>();
			MovableSequenceIterator iter2 = alleles.get(gene).getSequenceIterator();
			while(iter2.hasNext()) {
				Sequence original = iter2.next();
				int originalAT = getAllelicType(gene, original);
				Sequence copy = (Sequence) original.createObject();
				list.addSequence(copy);
				copyTypesOfGene.add(new String[] {copy.getLocalId(), String.valueOf(originalAT)});
			}
			
			types.put(gene, copyTypesOfGene);
			list.setContainerObject(clone);
			clone.alleles.put(gene, list);
		}
		
		clone.profile = profile.createCopy();
		clone.version = new Date();
		clone.version.setTime(version.getTime());
		clone.isolates = new ArrayList<String>();

		clone.allelicTypes = types;
		
		clone.endNoUndoBlock();
	}

	/**
	 * The clone records a history entry that refers back to this scheme and starts out dirty.
	 */
	protected ClcObject createObjectInner() {
		HistoryEntry entry = new HistoryEntry("Created a copy");
        entry.addReferredObject(this);
		
		MlstScheme clone = new MlstScheme();
		clone.startNoUndoBlock();
		clone.setDirty(true);
		
		copyFields(clone);
	    clone.addHistory(entry);
	    
	    clone.endNoUndoBlock();

	    return clone;
	}	
	
	/**
	 * Checks for duplicates by comparing sequence symbols, not ids; a gene with no list has no
	 * duplicates.
	 */
	private boolean isSequencePresent(Map<String, Integer> sequenceIdToSymbolsHash, Sequence sequence, String gene) {
		if(null == getSequences(gene)) {
			return false;
		}
		
		MovableSequenceIterator sequenceIterator = getSequences(gene).getSequenceIterator();
		while(sequenceIterator.hasNext()) {
			Sequence allele = sequenceIterator.next();
			if (SymbolsHashTools.haveSameSymbols(sequenceIdToSymbolsHash, allele, sequence)) {
				return true;
			}
		}
		return false;
	}
	
	public List<String> getIsolates() {
		return isolates;
	}
	
	/**
	 * Saves at once only when the scheme was clean before this call and has a parent, so a scheme
	 * already holding unsaved edits is not saved here. A failed save is logged and the add still
	 * counts.
	 */
	public boolean addIsolates(String isolate) {
		if(!getIsolates().contains(isolate)) {
		    
		    boolean dirty = isDirty();
			
			boolean add = isolates.add(isolate);
			
			if(add && !dirty && getParent() != null) {
				try {
					save();
				} catch (PersistenceException e) {
	                LOGGER.error("", e);
				}
			}
			return add;
		}
		
		return false;
	}
	
    public boolean removeIsolates(String isolate) {
        
        boolean dirty = isDirty();
        
        boolean remove = isolates.remove(isolate);
        
        if(remove && !dirty && getParent() != null) {
            try {
                save();
            } catch (PersistenceException e) {
                LOGGER.error("", e);
            }
        }
        
        return remove;
    }
    
    /**
     * Returns the live list, so changes through it alter the scheme; an unknown gene gives null.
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
		String seqId = seq.getId();
    	SequenceList sequenceList = alleles.get(gene);
    	if(sequenceList != null) {
    		seqId = ClcObjectHolder.getLocalId(sequenceList, seq);
    	}
		return seqId;
	}
    
    private int getAllelicType(String gene, String persistenceId) {
    	String id = persistenceId;
    	int type = -1;
    	
    	List<String[]> list = getAllelicTypes(gene);
    	
    	for(String[] array : list) {
    		if(id.compareTo(array[0]) == 0) {
    			type = getParsedAlleleType(array[1]);
    			break;
    		}
    	}
    	
    	return type;
    }
    
    /**
     * Example: gene "adk" and sequence name "adk_12" leave "_12" once the gene name is removed,
     * and the pattern yields 12. A gene without a list in the map gets an empty pair list.
     */
    private void setAllelicTypes(Map<String, SequenceList> map) {
        allelicTypes = new HashMap<String,List<String[]>>();
    	
        for(int i = 0; i < getGenes().length; i++) {
        	String gene = getGenes()[i];
        	SequenceList seqList = map.get(gene);
        	List<String[]> typesList = new ArrayList<String[]>();
        	if(seqList != null) {
        		MovableSequenceIterator iter2 = seqList.getSequenceIterator();
        		while(iter2.hasNext()) {
        			Sequence seq = iter2.next();
        			String seqId = getLocalId(gene, seq);
        			String alleleType = "" + getParsedAlleleType(seq.getName().replace(gene, ""));
        			String[] array = {seqId, alleleType};
        			typesList.add(array);
        		}
        	}
        	allelicTypes.put(gene, typesList);
        }
    }
    
    /**
     * matches() must cover the whole string, and the lazy prefix leaves the trailing run of digits
     * to the group: "x123" gives 123 and "a1b23" gives 23, while "adk12x" fails.
     */
    private static Pattern parseAlleleTypePattern = Pattern.compile( ".*?([0-9]+)" );
    
    /**
     * Logs the error, then throws it, so a sequence name without trailing digits stops the calling
     * operation.
     */
    private int getParsedAlleleType(String s) throws RuntimeException {
    	Matcher m = parseAlleleTypePattern.matcher(s);
		if(m.matches()) {
			return Integer.parseInt(m.group(1));
    	}
		
		RuntimeException e  = new RuntimeException("Couldn't parse " + s + " to number.");
        LOGGER.error("Error parsing string to allele type.", e);
		
		throw e;
	}
    
    private void addAlleleType(String gene, String id, int allelicType) {
    	getAllelicTypes(gene).add(new String[] {id, String.valueOf(allelicType)});
    }

    /**
     * When several pairs share the id, the last one found is removed; only one pair is removed per
     * call.
     */
    private boolean removeAlleleType(String gene, String id) {
    	List<String[]> list = getAllelicTypes(gene);
    	int index = -1;
    	boolean removed = false;
    	
    	for(String[] array : list) {
    		if(array[0].compareTo(id) == 0) {
    			index = list.indexOf(array);
    		}
    	}
    	
		if(index >= 0) {
			getAllelicTypes(gene).remove(index);
			removed = true;
		}
		return removed;
    }
    
	/**
	 * Replaces the sequence's number and rewrites every profile cell of this gene that held the
	 * old number. Example: changing 4 to 9 turns every "4" in the gene's column into "9". Returns
	 * false, leaving the profile untouched, when the sequence had no entry.
	 */
	boolean changeAlleleType(String gene, BasicSequence seq, int newAT) {
		String localId = getLocalId(gene, seq);
		int oldAT = getAllelicType(gene, localId);
		boolean removed = removeAlleleType(gene, localId);
		if(removed) {
			addAlleleType(gene, localId, newAT);
			
	    	Set<Integer> schemeSTs = getProfile().getAllSequenceTypes();
	    	for(Integer schemeST : schemeSTs) {
	    		if(getProfile().getProfileContent(gene, schemeST).compareTo(String.valueOf(oldAT)) == 0) {
	    			getProfile().changeEntry(gene, schemeST, String.valueOf(newAT));
	    		}
	    	}
		}
		
		return removed;
	}

	
	/**
	 * Undo removes the added ST row and restores the earlier version; redo adds the same row again
	 * with the same ST number.
	 */
	private final class AddSequenceTypeUndo extends ClcUndoableEdit {
		
		private static final long serialVersionUID = 8235693150584511593L;
		
		private Date oldVersion, newVersion;
		private Map<String, Integer> alleleTypes;
		private int sequenceType;		
		
		public AddSequenceTypeUndo(Date oldVersion, Date newVersion, Map<String, Integer> alleleTypes, int sequenceType) {
			super(MlstScheme.this);
			this.oldVersion = oldVersion;
			this.newVersion = newVersion;
			this.alleleTypes = alleleTypes;
			this.sequenceType = sequenceType;
		}
		
		protected void performRedo() throws CannotRedoException {
			MlstScheme.this.addNewSequenceType(alleleTypes, sequenceType);
			MlstScheme.this.setVersion(newVersion);
		}

		protected void performUndo() throws CannotRedoException {
			MlstScheme.this.removeProfileEntry(sequenceType);
			MlstScheme.this.setVersion(oldVersion);
		}

		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.CLC_OBJECT_CHANGE_FIELDS;
		}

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
	 * Undo removes by allele number, which also removes profile rows that use it; the old version
	 * is restored only when a sequence with that number was found.
	 */
	private final class AddSequencesUndo extends ClcUndoableEdit {
		
		private static final long serialVersionUID = 3662778102572888213L;
		
		private Date oldVersion, newVersion;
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
		
		protected void performRedo() throws CannotRedoException {
			MlstScheme.this.addSequence(seq, gene, allelicIndex);
			MlstScheme.this.setVersion(newVersion);
		}

		protected void performUndo() throws CannotRedoException {
			Integer[] sts = MlstScheme.this.removeSequence(gene, allelicIndex);
			if(sts != null) {
				MlstScheme.this.setVersion(oldVersion);
			}
		}

		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.SEQUENCE_LIST_INSERT_SEQUENCES;
		}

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
	
	/**
	 * Undo puts the saved row back straight into the profile, with no change event or dirty
	 * marking apart from those setVersion makes.
	 */
	private final class RemoveSequenceTypeUndo extends ClcUndoableEdit {
		
		private static final long serialVersionUID = 795089513299940223L;
		
		private Date oldVersion, newVersion;
		private int sequenceType;
		private String[] denotation;
		
		public RemoveSequenceTypeUndo(Date oldVersion, Date newVersion, int sequenceType, String[] denotation) {
			super(MlstScheme.this);
			this.oldVersion = oldVersion;
			this.newVersion = newVersion;
			this.sequenceType = sequenceType;
			this.denotation = denotation;
		}
		
		protected void performRedo() throws CannotRedoException {
			MlstScheme.this.removeProfileEntry(sequenceType);
			MlstScheme.this.setVersion(newVersion);
		}

		protected void performUndo() throws CannotRedoException {
			MlstScheme.this.getProfile().add(sequenceType, denotation);
			MlstScheme.this.setVersion(oldVersion);
		}

		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.SEQUENCE_LIST_ANY_CHANGE;
		}

		protected Permissions getPermissionsForUndo() {
			return Permissions.SEQUENCE_LIST_ANY_CHANGE;
		}

        @Override
        public String getUndoPresentationName() {
            return "Undo remove of sequence type";
        }

        @Override
        public String getRedoPresentationName() {
            return "Redo remove of sequence type";
        }
	}
	
	/**
	 * Undo adds the stored sequence back with its former allele number; profile rows removed
	 * together with it have their own RemoveSequenceTypeUndo edits.
	 */
	private final class RemoveSequenceUndo extends ClcUndoableEdit {
		
		private static final long serialVersionUID = -6196418738067592904L;
		
		private Date oldVersion, newVersion;
		private Sequence sequence;
		private String gene;
		private int allelicIndex;
		
		public RemoveSequenceUndo(Date oldVersion, Date newVersion, Sequence seq, String gene, int allelicIndex) {
			super(MlstScheme.this);
			this.oldVersion = oldVersion;
			this.newVersion = newVersion;
			this.sequence = seq;
			this.gene = gene;
			this.allelicIndex = allelicIndex;
		}
		
		protected void performRedo() throws CannotRedoException {
			MlstScheme.this.removeSequence(gene, allelicIndex);
			MlstScheme.this.setVersion(newVersion);
		}

		protected void performUndo() throws CannotRedoException {
			MlstScheme.this.addSequence(sequence, gene, allelicIndex);
			MlstScheme.this.setVersion(oldVersion);
		}

		@Override
		protected Permissions getPermissionsForRedo() {
			return Permissions.SEQUENCE_LIST_ANY_CHANGE;
		}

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
	
	
}
