/*
 * Holds one MLST isolate as a fixed row of gene slots. The constructor fetches the scheme by its
 * id, copies its gene order and fills the list with one null per gene. Later edits only overwrite
 * or clear slots, so the list length stays equal to the gene count. Public positions are 1-based
 * and are turned into 0-based list indexes at each access. Slot, removal and scheme changes post
 * an undoable edit, fire an event and mark the object dirty. A listener passes dirtiness on to the
 * attached report and, once the object turns clean, registers its id with the scheme.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.datatypes.report.AbstractReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.ReportSource;
import com.zalvevio.data.bioinformatics.mlst.IsolateClcObjectsListValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;

import org.slf4j.Logger;

public class IsolateClcObjectsList extends
		AbstractClcObjectsList implements ReportSource{
	
	  private  static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, IsolateClcObjectsList.class.getSimpleName() );
	  private  static final long   serialVersionUID = -5938989503291060142L;
	/**
	 * Only the id is stored; getScheme fetches the scheme anew from the persistence manager on
	 * each call.
	 */
	private String schemeId;
	/**
	 * Scheme version recorded when the scheme was set; isVersionEqual compares it with the
	 * scheme's current version.
	 */
	private Date schemeVersion;
	/**
	 * Gene names in slot order: the 0-based list index i belongs to geneOrder[i], and public
	 * position i+1 names the same gene.
	 */
	private String[] geneOrder;
	private MlstReport report;
	private Integer[] sequenceType;
	/**
	 * Allele type per gene name; the table model reads it with the names from geneOrder.
	 */
	Map<String,Integer> alleleType = new HashMap<String,Integer>();;
	/**
	 * Neither written by writeReplace nor read by restoreState, so a restored list starts with
	 * true.
	 */
	private boolean checkVersion = true ;
	
    public IsolateClcObjectsList(String name,String schemeId){
    	super();
        getObjectHolder().setName(name);
        startNoUndoBlock();
        this.setScheme(schemeId);
        endNoUndoBlock();
        MlstScheme scheme = getScheme();
        // setScheme clears schemeId when the scheme can't be fetched, so this check also covers an
        // unknown id; geneOrder and the slots then stay unset.
        if (null!=scheme) {
			setSchemeVersion(scheme.getVersion());
			this.geneOrder= scheme.getGenes();
			// one empty slot per gene of the scheme
			initList(geneOrder.length);
				}else{
					LOGGER.error("Isolate's scheme couldn't be found -> not set yet");
				}
			// The report is attached before initListeners, whose listener reads it on every dirty
			// change.
			setReport(new MlstReport(this.getName()+" Report"));
			initListeners();
	}
    /**
     * Sets no fields; schemeId, geneOrder and report stay null until restoreState or copyFields
     * assigns them.
     */
    public IsolateClcObjectsList(){

    }

   public String getTypeName(){
	   return "MLST isolate";
   }

    private void initListeners()
    {
    	addClcObjectListener( new ClcObjectListenerAdapter()
        {
            public void dirtyChanged(ClcObject model, boolean newDirtyValue)
            {
            
                // The report is only ever raised to dirty here: a clean notification keeps the
                // report's current flag.
                getReport().setDirty(newDirtyValue || getReport().isDirty());
                if(newDirtyValue == false)
                {
                	// Turning clean adds this isolate's id to the scheme's isolates, but only
                	// while the scheme can still be fetched.
                	if(schemeId!=null&&getScheme()!=null)
                		addIsolateToScheme(getScheme(),getId());
                }
            }
        }); 
		}
    /**
     * Existing slots are cleared first, so a second call resets the list rather than appending;
     * capacity 7 gives seven null slots.
     */
    private void initList(int capacity){
    	if  (null !=getList()) {
			getList().clear();
			
			}
		for (int i = 0; i < capacity; i++) {
			
			super.add(null);
			
		}
    }
	/**
	 * Passes straight to the parent's add and does not address a gene slot; add(obj, i) is the
	 * slot-based form.
	 */
	public boolean add(ClcObject obj) {
		
		return super.add(obj);
	}
	
	public boolean remove(ClcObject o) {
		
		// indexOf finds the first slot holding o, so an object in two slots is cleared only in the
		// first; an absent object gives -1 and the method returns false with no event.
		int index = getList().indexOf(o);
		boolean retVal = false;
		if (index>=0&&index<getList().size()) {
			// the slot of the gene is kept, only its content is cleared
			getList().set(index, null);
			retVal=true;
			   fireEvent(new ClcObjectsListChangedEvent(this));
		        // The edit stores the 1-based position: an object at index 2 is recorded as 3,
		        // which add(obj, 3) writes back to index 2.
		        postEdit(new RemoveUndo(o,index+1));
		        setDirty(true);
		}
		return retVal;
	}
   /**
    * Positions outside 1..getGeneCount are ignored with no event, edit or dirty flag.
    */
   public void remove_2(int position){
        if(1<= position && position <=getGeneCount()){
    
        // The object is read before the slot is cleared so the edit can put it back.
        ClcObject o = getElementAt(position);
    
        getList().set(position-1, null);
        fireEvent(new ClcObjectsListChangedEvent(this));
        postEdit(new RemoveUndo(o, position));
        setDirty(true);
   }
    }
    /**
     * Overwrites the slot at 1-based position i instead of inserting, so the list length stays
     * equal to the gene count; a null obj clears the slot. Returns false with no event when i is
     * outside 1..getGeneCount.
     */
    public boolean add(ClcObject obj,int i) 
    {
    	if(1<= i && i <=getGeneCount())
    	{ 
    		getList().set(i-1, obj);
    		if(null != obj)
    	 	{
    	 	obj.setContainerObject(this);
    	 	}
    	
    		fireEvent(new ClcObjectsListChangedEvent(this));
    	        postEdit(new AddUndo(obj,i));  
    	        setDirty(true);
    	        return true;
    	}
    	return false;
    }

	public String getClassKey() {
		return "com.zalvevio.api.clc.datatypes.bioinformatics.mlst.IsolateClcObjectsList";
	}
    
	/**
	 * Gene positions are 1-based.
	 */
	public ClcObject getElementAt(int position){
	    	    return super.getElementAt(position-1);
	        }
	public int getGeneCount() {
		return geneOrder.length;
	}
	public String[] getGenes() {
		return geneOrder;
	}
	/**
	 * Linear search returning the 1-based position or -1; ""+gene turns a null argument into the
	 * text "null".
	 */
	public int getGenePosition(String gene) {
		for (int i = 0; i < geneOrder.length; i++) {
			if (geneOrder[i].equals(""+gene)) {
				return i+1;
			}
		}
		return -1;
	}
	public String getGeneName(int pos) {
		if (pos>0&&pos<=geneOrder.length) {
			return geneOrder[pos-1];
		}
		// Reached for pos 0 or above the gene count, such as pos 8 on a 7-gene scheme.
		throw new ArrayIndexOutOfBoundsException();
	}
	public ClcObject getElmOfGene(String gene) {
		
		return getElementAt(getGenePosition(gene));
	}
	/**
	 * A Sequence is returned as is; for a SequenceCluster the consensus sequence wins over the
	 * main sequence; an empty slot or any other type gives null.
	 */
	public Sequence getSequenceOfElm(String gene) {
		ClcObject obj = getElmOfGene(gene);
		if (obj!=null) {
			if (obj instanceof Sequence) {
				return (Sequence)obj;
			}else if(obj instanceof SequenceCluster){
				SequenceCluster sc = (SequenceCluster) obj;
				if (sc.getConsensus()!=null) {
					return sc.getConsensus().getSequence();
				}else{
					return sc.getMainSequence();
				}
			}
		}
		return null;
	}
	
	/**
	 * Fields are taken from the value before the parent state is restored; the report is then
	 * re-parented and the listener added again, as neither link is part of the value.
	 */
	public void restoreState(Object value) throws ObjectStreamException {
	      if(value instanceof IsolateClcObjectsListValue) {
	    	  IsolateClcObjectsListValue fields = (IsolateClcObjectsListValue) value;	       
	    	  this.schemeId=fields.schemeId;
	    	  this.geneOrder=fields.geneOrder;
	    	  this.report=(MlstReport)fields.report;
	    	  this.alleleType = fields.alleleType;
	    	  this.sequenceType = fields.sequenceType;
	    	  this.schemeVersion = fields.schemeVersion;
	          
		 super.restoreStateClcObject(fields);
		 report.setContainerObject(this);	
		 initListeners();
		 return;
	      }
	      throw new IllegalStateException("Not right type of ObjectsList");
	}
	public Object writeReplace() throws ObjectStreamException
	{
	    // The parent fills its part first; the value then holds the same array, map and report
	    // references as this object.
	    IsolateClcObjectsListValue value = new IsolateClcObjectsListValue();
	    super.writeReplace(value);
	    value.schemeId=this.schemeId;
	    value.geneOrder=this.geneOrder;
	    value.report = this.report;
	    value.alleleType=this.alleleType;
	    value.sequenceType = this.sequenceType;
	    value.schemeVersion = this.schemeVersion;
	    return value;
	}
	/**
	 * A null id, an id with no stored structure, or any exception during the fetch or cast yields
	 * null.
	 */
	public MlstScheme getScheme(){
		if(schemeId != null)
		{
			try
			{
				PersistenceStructure pe = PersistenceModelManager.getInstance().fetch(schemeId);
				if(pe == null){
					return null;
					}
				return (MlstScheme)(pe.getObject());
			}catch(Exception e)
			{	
				return null;
			}
			
		}
		return null;
	}
	private String getSchemeId(){
		return schemeId;
	}
	
	/**
	 * Unlike setScheme, keeps a non-null id even if the scheme can't be fetched and posts an edit
	 * even when the id is unchanged; a null argument clears the id with no edit, dirty flag or
	 * event.
	 */
	public void forceSetScheme(String newSc){
		String old = getSchemeId();
		boolean changed = false;
		if(newSc != null)
		{
			schemeId = newSc;
			if(getScheme() != null)
				setSchemeVersion(getScheme().getVersion());
			changed = true;
		} else{
			schemeId = newSc;
		}
		if(changed)
		{
			postEdit(new SchemeUndo(old, getSchemeId()));
			setDirty(true);
			fireFieldsChanged();
		}
		return;
	}
	 /**
	  * Returns false with no edit only when both ids are non-null and equal. A null argument
	  * counts as a change even when no id was set, and an id whose scheme can't be fetched goes
	  * into the edit as null.
	  */
	 public boolean setScheme(String newSc){
		String old = getSchemeId();
		boolean changed = false;
		if(old != null && newSc!=null&&old.compareTo(newSc)==0)
			return false;
		  if(newSc != null)
	        {
	            schemeId = newSc;
	            // a scheme that can't be fetched is not kept
	            if(getScheme() != null)
	            	setSchemeVersion(getScheme().getVersion());
	            else
	            	schemeId=null;
	            changed = true;
	        } else{
	            schemeId = newSc;
	            changed = true;
	        }
		  if(changed)
	        {
	            postEdit(new SchemeUndo(old, getSchemeId()));
	            setDirty(true);
	            fireFieldsChanged();
	        }
		return changed;
	}
	/**
	 * Clear-then-add posts two edits. An unknown gene gives position -1, which both calls reject,
	 * so nothing changes.
	 */
	public void addElemAt(ClcObject arg, String gene) {
		int position = getGenePosition(gene);
		remove_2(position);
		add(arg, position);
		
	}
	 @Override
	public MlstReport getReport() {
		
		return report ;
	}
	 public void setReport(MlstReport report){
		 this.report=report;
		 report.setContainerObject(this);
	 }
	public Map<String,Integer> getAlleleType(){
		return alleleType;
	}
	/**
	 * Replaces the map reference only; no edit, event or dirty flag follows.
	 */
	public void setAlleleType(Map<String,Integer> args){
		if (!this.alleleType.equals(args)) {
		}
		this.alleleType=args;
	}
	public Integer[] getSequenceType() {
		return sequenceType;
	}
	 public void setSequenceType(Integer[] args) {
		this.sequenceType = args;
	}
	/**
	 * Counts only the assigned (non-null) elements.
	 */
	@Override
	  public int size()
	  {
		 // Iterates over every slot and skips nulls, so a 7-gene isolate with 3 assigned slots
		 // reports 3 while getGeneCount reports 7.
		 int size = 0;
		 Iterator<ClcObject> iter =  this.iterator();
		 while (iter.hasNext()) {
			Object element = iter.next();
			if (null!=element) {
				size++;
			}
		}
		return size;
	  }
	 
	 @SuppressWarnings("unchecked")
	public List<ClcObject> getContainedObjects(){
		 // Copies the parent's objects, appends the report if present and returns the copy as
		 // unmodifiable.
		 List<ClcObject> list = new ArrayList<ClcObject>( super.getContainedObjects());
		 AbstractReport report = getReport();
		 if (null!=report) {
			list.add(report );
		}
		 
		 return Collections.unmodifiableList(list);
	     
	    }
	private void addIsolateToScheme(MlstScheme scheme,String isoID) {
		if (scheme!=null) {
			scheme.addIsolates(isoID);
		}
	}
	
	/**
	 * A missing version is filled lazily from the fetched scheme and announced with a field
	 * change.
	 */
	public Date getSchemeVersion(){
		if (schemeVersion==null&&getScheme()!=null) {
			setSchemeVersion(getScheme().getVersion());
			fireFieldsChanged();
		}
		return schemeVersion;
	}
	public void setSchemeVersion(Date args){
		this.schemeVersion=args;
	}
	/**
	 * False when the scheme can't be fetched; otherwise true only when the scheme's version and
	 * the recorded one are the same instant.
	 */
	public boolean isVersionEqual(){
		MlstScheme scheme = getScheme();
		if (null!=scheme&&getScheme().getVersion().compareTo(getSchemeVersion())==0) {
			return true;
		}
		return false;
	}
	public boolean checkVersion() {
		return checkVersion;
	}
	public void setCheckVersion(boolean checkVersion) {
		this.checkVersion = checkVersion;
	}
	/**
	 * Copies the gene order, version date, sequence types, allele map and report (through
	 * createObject) into new objects for the clone. schemeVersion, geneOrder, report and
	 * alleleType must be set, as each is dereferenced. The clone's id is also added to this list's
	 * scheme.
	 */
	protected final void copyFields(IsolateClcObjectsList clone)
    {
        super.copyFields(clone);
        clone.startNoUndoBlock();
        String ref = this.schemeId;
        Date tempVers = new Date();
        tempVers.setTime(schemeVersion.getTime());
        String tempOrder[] = new String[geneOrder.length];
        for (int i = 0; i < tempOrder.length; i++) {
			tempOrder[i]=geneOrder[i];
		}
        MlstReport tempReport = (MlstReport)report.createObject();
        Integer[] tempSeqType = null;
        if (sequenceType==null) {
			
		}else{
		tempSeqType = new Integer[sequenceType.length];
        for (int i = 0; i < tempSeqType.length; i++) {
        	tempSeqType[i]=sequenceType[i];
		}
		}
        Map<String, Integer> tempAlleleType = new HashMap<String,Integer>(alleleType);
        addIsolateToScheme(getScheme(), clone.getId());
        clone.schemeId = ref;
        clone.schemeVersion = tempVers;
        clone.geneOrder = tempOrder;
        clone.report =tempReport;
        tempReport.setContainerObject(clone);
        clone.sequenceType = tempSeqType;
        clone.alleleType =  tempAlleleType;
        initListeners();
        clone.endNoUndoBlock();
    }

    protected ClcObject createObjectInner()
    {
        HistoryEntry he = new HistoryEntry("Created a copy");
        he.addReferredObject(this);
        
        // The main constructor fetches the scheme and fills empty slots; copyFields then
        // overwrites the clone's scheme fields.
        IsolateClcObjectsList clone = new IsolateClcObjectsList(getName()+"_copy",getSchemeId());
        copyFields(clone);
        clone.addHistory(he);
        return clone;
    }
	    /**
	     * Undo re-adds the object at its stored 1-based position; redo calls remove(obj), which
	     * clears the first slot holding it.
	     */
	    private final class RemoveUndo extends ClcUndoableEdit
	    {
	        public RemoveUndo(ClcObject obj, int index)
	        {
	            super(IsolateClcObjectsList.this);
	            this.obj = obj;
	            this.index = index;
	        }

	        protected void performRedo()
	            throws CannotRedoException
	        {
	        	IsolateClcObjectsList.this.remove(obj);
	        }

	        protected void performUndo()
	            throws CannotRedoException
	        {
	        	IsolateClcObjectsList.this.add(obj, index);
	        }

	        protected Permissions getPermissionsForRedo()
	        {
	            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
	        }

	        protected Permissions getPermissionsForUndo()
	        {
	            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
	        }

	        public String getUndoPresentationName()
	        {
	            return "Undo remove";
	        }

	        public String getRedoPresentationName()
	        {
	            return "Redo remove";
	        }

	        private static final long serialVersionUID = 184951223066075948L;
	        private ClcObject obj;
	        private int index;
	    }

	    /**
	     * Inverse of RemoveUndo: redo writes the object back at its 1-based position, undo clears
	     * the first slot holding it.
	     */
	    private final class AddUndo extends ClcUndoableEdit
	    {
	        public AddUndo(ClcObject obj, int index)
	        {
	            super(IsolateClcObjectsList.this);
	            this.obj = obj;
	            this.index = index;
	        }

	        protected void performRedo()
	            throws CannotRedoException
	        {
	        	IsolateClcObjectsList.this.add(obj, index);
	        }

	        protected void performUndo()
	            throws CannotRedoException
	        {
	        	IsolateClcObjectsList.this.remove(obj);
	        }

	        protected Permissions getPermissionsForRedo()
	        {
	            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
	        }

	        protected Permissions getPermissionsForUndo()
	        {
	            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
	        }

	        public String getUndoPresentationName()
	        {
	            return "Undo add";
	        }

	        public String getRedoPresentationName()
	        {
	            return "Redo add";
	        }

	        private static final long serialVersionUID = 532032742667232153L;
	        private ClcObject obj;
	        private int index;
	    }
	    /**
	     * Replays through setScheme, so an id whose scheme can no longer be fetched ends up as
	     * null, and replaying the current id changes nothing.
	     */
	    private final class SchemeUndo extends ClcUndoableEdit
	    {
	        public SchemeUndo(String old, String newSc)
	        {
	            super(IsolateClcObjectsList.this);
	            newScheme = newSc;
	            oldScheme = old;
	        }

	        protected void performRedo()
	            throws CannotRedoException
	        {
	        	IsolateClcObjectsList.this.setScheme(newScheme);
	        }

	        protected void performUndo()
	            throws CannotRedoException
	        {
	        	IsolateClcObjectsList.this.setScheme(oldScheme);
	        }

	        protected Permissions getPermissionsForRedo()
	        {
	            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
	        }

	        protected Permissions getPermissionsForUndo()
	        {
	            return Permissions.CLC_OBJECT_CHANGE_FIELDS;
	        }

	        public String getUndoPresentationName()
	        {
	            return "Undo setting scheme";
	        }

	        public String getRedoPresentationName()
	        {
	            return "Redo setting scheme";
	        }

	        private static final long serialVersionUID = -2399044262927029668L;
	        private String newScheme;
	        private String oldScheme;
	    }
}
