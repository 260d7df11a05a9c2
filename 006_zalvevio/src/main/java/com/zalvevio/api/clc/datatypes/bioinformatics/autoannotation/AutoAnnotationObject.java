/*
 * Holds the state of one automatic annotation run for a query sequence: BLAST outputs for
 * subsequences and for ORF regions, the hit sequences taken from them, the annotated result
 * sequences, and three status strings. Each mutator builds an AutoAnnotationObjectChangedEvent,
 * whose constructor saves this object before fireEvent passes the event on, so each change is
 * persisted as it happens. Hit and result sequences go into child folders of the parent container,
 * and each folder is created on the first add that needs it. The tableToShow key picks which list
 * getElementAt indexes into. writeReplace and restoreState move the lists and statuses through an
 * AutoAnnotationValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastIteration;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.framework.persistence.PersistenceContainerResultHandlerEventThread;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.autoannotation.AutoAnnotationValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.TableModel;

import org.slf4j.Logger;

public class AutoAnnotationObject extends AbstractClcObject implements Replaceable {

	private static final long serialVersionUID = -2733526525957506230L;

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AutoAnnotationObject");

	protected QuerySequence querySeq;

	/**
	 * Each holds one of the STATUS_ constants; annoStatus is recomputed from blastStatus whenever
	 * getAnnoStatus is called.
	 */
	protected String blastStatus;
	protected String hitSeqStatus;
	protected String annoStatus;
	protected List<HitSequence> hitSeqs;
	protected List<SubSeqBlastOutput> subSeqBos = new ArrayList<>();
	protected List<OrfBlastOutput> orfBos;
	protected List<ResultSequence> resultSeqs;
	/**
	 * Ids of the child folders; null means the folder has not been created yet, creation failed,
	 * or resetHitSequences cleared it.
	 */
	protected String hitSeqFolderId;
	protected String resultSeqFolderId;
	protected TableModel tableModell;
	protected TableModel subSeqBosTableModel;
	protected TableModel orfBosTableModel;
	protected TableModel hitSeqTableModel;
	protected TableModel resultSeqTableModel;
	/**
	 * Matched against the SHOW_ constants, ignoring case, by getElementAt.
	 */
	protected String tableToShow;

	/**
	 * Change event; constructing it saves the owning object.
	 */
	public class AutoAnnotationObjectChangedEvent extends AbstractObjectEvent {
		/**
		 * The save happens inside the constructor, so the object is persisted before fireEvent
		 * delivers the event; a PersistenceException is only logged and the event is still built
		 * and fired.
		 */
		public AutoAnnotationObjectChangedEvent(ClcObject object) {
			super(object);
			try {
				AutoAnnotationObject.this.save();
			} catch (final PersistenceException e) {
				AutoAnnotationObject.LOGGER.error("", e);
			}
		}

		public boolean join(ObjectEvent event) {
			return false;
		}
	}

	/**
	 * Returns its argument unchanged, so the constants below are plain strings.
	 */
	private static String id(String s) {
		return s;
	}

	public static final String SHOW_SUBSEQBOS = id("show subsequence blastoutputs");
	public static final String SHOW_ORFBOS = id("show orf blastoutputs");
	public static final String SHOW_HITSEQS = id("show hitsequences");
	public static final String SHOW_RESULTSEQS = id("show resultsequences");

	public static final String STATUS_DISABLED = id("disabled");
	public static final String STATUS_READY = id("ready");
	public static final String STATUS_RUNNIG = id("running");
	public static final String STATUS_DONE = id("done");
	public static final String STATUS_ERROR = id("error");
	public static final String STATUS_STOPPING = id("stopping");
	public static final String STATUS_CANCELED = id("cancelled");
	public static final String STATUS_UNKNOWN = id("unknown");

	/**
	 * Leaves querySeq and the statuses null and starts on the subsequence table; subSeqBos is
	 * already created by its field initializer.
	 */
	public AutoAnnotationObject() {
		hitSeqs = new ArrayList<>();
		orfBos = new ArrayList<>();
		resultSeqs = new ArrayList<>();
		tableToShow = AutoAnnotationObject.SHOW_SUBSEQBOS;
	}

	/**
	 * Starts with BLAST ready and hit sequence retrieval disabled; annoStatus stays null until
	 * getAnnoStatus derives it.
	 */
	public AutoAnnotationObject(String parentId, boolean newProject, QuerySequence querySeq) {
		this();
		this.querySeq = querySeq;
		blastStatus = AutoAnnotationObject.STATUS_READY;
		hitSeqStatus = AutoAnnotationObject.STATUS_DISABLED;

	}

	public synchronized void addSubSeqBlastOutput(SubSeqBlastOutput ssbo) {
		subSeqBos.add(ssbo);
		fireEvent(new AutoAnnotationObjectChangedEvent(this));
	}

	public synchronized void addOrfBlastOutput(OrfBlastOutput obo) {
		orfBos.add(obo);
		fireEvent(new AutoAnnotationObjectChangedEvent(this));
	}

	/**
	 * Gathers hit accessions from every subsequence output, then every ORF output, skipping any
	 * flagged noHitsFound. For example, subsequence hits A, B and ORF hits B, C give [A, B, C].
	 * Reading an output can throw PersistenceException.
	 */
	public List<String> getAllHitIds() throws PersistenceException {
		final List<String> list = new ArrayList<>();
		{
			Iterator<SubSeqBlastOutput> it = subSeqBos.iterator();
			while (it.hasNext()) {
				final SubSeqBlastOutput ssbo = it.next();
				if (!ssbo.isNoHitsFound()) {
					final BlastOutput bo = ssbo.getBo();
					// Only the hits of the last BLAST iteration are read.
					final BlastIteration bi = bo.getLastIteration();
					final BlastHit[] bhArray = bi.getHits();
					for (int k = 0; k < bhArray.length; k++) {
						final String name = bhArray[k].getAccession();
						// The contains check keeps each accession once, in first-seen order, at
						// the cost of a linear scan per hit.
						if (!list.contains(name)) {
							list.add(name);
						}
					}
				}
			}
		}
		{
			Iterator<OrfBlastOutput> it = orfBos.iterator();
			while (it.hasNext()) {
				final OrfBlastOutput obo = it.next();
				if (!obo.isNoHitsFound()) {
					final BlastOutput bo = obo.getBo();
					final BlastIteration bi = bo.getLastIteration();
					final BlastHit[] bhArray = bi.getHits();
					for (int k = 0; k < bhArray.length; k++) {
						final String name = bhArray[k].getAccession();
						if (!list.contains(name)) {
							list.add(name);
						}
					}
				}
			}
		}

		return list;
	}

	@Override
	public void restoreState(final Object value) throws ObjectStreamException {
		// Restores the base object fields first, then the query reference, statuses and lists;
		// folder ids, table models and tableToShow are not read from the value.
		final AutoAnnotationValue val = (AutoAnnotationValue) value;
		super.restoreStateClcObject(val);
		querySeq = (QuerySequence) val.querySeq;
		blastStatus = val.blastStatus;
		hitSeqStatus = val.hitSeqStatus;
		annoStatus = val.annoStatus;
		hitSeqs = val.hitSeqs;
		subSeqBos = val.subSeqBos;
		orfBos = val.orfBos;
		resultSeqs = val.resultSeqs;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// The casts hold for the ArrayLists that the constructors and field initializer create;
		// table models, folder ids and tableToShow are not written.
		final AutoAnnotationValue val = new AutoAnnotationValue();
		super.writeReplaceClcObject(val);
		val.querySeq = querySeq;
		val.blastStatus = blastStatus;
		val.hitSeqStatus = hitSeqStatus;
		val.annoStatus = annoStatus;
		val.hitSeqs = (ArrayList<HitSequence>) hitSeqs;
		val.subSeqBos = (ArrayList<SubSeqBlastOutput>) subSeqBos;
		val.orfBos = (ArrayList<OrfBlastOutput>) orfBos;
		val.resultSeqs = (ArrayList<ResultSequence>) resultSeqs;
		return val;
	}

	/**
	 * Compares the name with each hit's shortened accession, ignoring case, and returns the first
	 * match; when nothing matches it logs a warning and returns null.
	 */
	public HitSequence getHitSequenceReferenceByName(String name) {
		Iterator<HitSequence> it = hitSeqs.iterator();
		while (it.hasNext()) {
			final HitSequence hitSeq = it.next();
			if (hitSeq.getAccession().equalsIgnoreCase(name)) {
				return hitSeq;
			}
		}

		AutoAnnotationObject.LOGGER.warn("Sequence " + name + "not found!! why???");
		return null;
	}

	public Sequence getHitSequenceByName(String name) throws PersistenceException {
		final HitSequence hitSeqRef = getHitSequenceReferenceByName(name);
		return hitSeqRef.getSeq();
	}

	/**
	 * Returns the first ORF output whose region equals reg, or null.
	 */
	public OrfBlastOutput getOrfBlastOutputReferenceByRegion(Region reg) {
		Iterator<OrfBlastOutput> it = orfBos.iterator();
		while (it.hasNext()) {
			final OrfBlastOutput obo = it.next();
			if (obo.getOrfRegion().equals(reg)) {
				return obo;
			}
		}
		return null;
	}

	/**
	 * Returns the first subsequence output whose offset equals offset exactly, or null.
	 */
	public SubSeqBlastOutput getSubSeqBlastOutputReferenceByOffset(int offset) {
		Iterator<SubSeqBlastOutput> it = subSeqBos.iterator();
		while (it.hasNext()) {
			final SubSeqBlastOutput ssbo = it.next();
			if (ssbo.getOffset() == offset) {
				return ssbo;
			}
		}
		return null;
	}

	@Override
	public String getClassKey() {
		return "com.clc.api.clc.datatypes.bioinformatics.autoannotationobject";
	}

	public Sequence getQuerySequence() throws PersistenceException {
		return querySeq.getSeq();
	}

	/**
	 * Hit and result rows resolve to their Sequence, which loads it and can throw
	 * PersistenceException; BLAST rows return the reference object itself. Any key other than the
	 * first three, SHOW_ORFBOS included, falls through to the ORF list. A row outside the chosen
	 * list makes List.get throw IndexOutOfBoundsException.
	 */
	public Object getElementAt(int row) throws PersistenceException {
		if (tableToShow.equalsIgnoreCase(AutoAnnotationObject.SHOW_HITSEQS)) {
			final HitSequence hitSeq = hitSeqs.get(row);
			return hitSeq.getSeq();
		} else if (tableToShow.equalsIgnoreCase(AutoAnnotationObject.SHOW_SUBSEQBOS)) {
			SubSeqBlastOutput temp = subSeqBos.get(row);
			return temp;
		} else if (tableToShow.equalsIgnoreCase(AutoAnnotationObject.SHOW_RESULTSEQS)) {
			ResultSequence temp = resultSeqs.get(row);
			return temp.getSeq();
		} else {
			final OrfBlastOutput temp = orfBos.get(row);
			return temp;
		}
	}

	/**
	 * On the first call, or after a reset, this creates a "Hit Sequences" folder under the parent
	 * and blocks until the creation callback answers.
	 */
	public void addHitSequence(final Sequence sequence) {
		if (null == hitSeqFolderId) {
			final PersistenceContainer mainFolder = getParent();
			// The anonymous handler can only write to captured final locals, so the result or
			// exception is passed back through this one-element array.
			final Object[] resultHolder = new Object[1];

			mainFolder.createContainerBefore(new PersistenceContainerResultHandlerEventThread() {
				protected void handleException(PersistenceException e) {
					resultHolder[0] = e;
				}

				protected void handleResult(PersistenceContainer res) {
					resultHolder[0] = res;
				}
			}, "Hit Sequences", null, null);

			// Wait until the folder creation callback has delivered a result
			while (resultHolder[0] == null) {
				try {
					Thread.sleep(200);
				} catch (final InterruptedException e1) {
					// An interrupt is only logged and the polling continues, so the method keeps
					// waiting for the callback.
					AutoAnnotationObject.LOGGER.error("", e1);
				}
			}
			// On failure the folder id stays null: this hit is stored with a null folder id, and
			// the next call tries to create the folder again.
			if (!(resultHolder[0] instanceof PersistenceException)) {
				hitSeqFolderId = ((PersistenceContainer) resultHolder[0]).getId();
			}
		}
		final HitSequence hitSeq = new HitSequence(hitSeqFolderId, sequence, "");
		hitSeqs.add(hitSeq);
		fireEvent(new AutoAnnotationObjectChangedEvent(this));
	}

	/**
	 * Clearing the folder id means the next addHitSequence creates a new hit folder.
	 */
	public void resetHitSequences() {
		hitSeqs.clear();
		hitSeqFolderId = null;
		fireEvent(new AutoAnnotationObjectChangedEvent(this));

	}

	public void resetOrfBos() {
		orfBos.clear();
		fireEvent(new AutoAnnotationObjectChangedEvent(this));
	}

	public void resetSubSeqBos() {
		subSeqBos.clear();
		fireEvent(new AutoAnnotationObjectChangedEvent(this));
	}

	/**
	 * Uses the same lazy folder creation and polling as addHitSequence, with an "Annotated
	 * Sequences" folder tracked in resultSeqFolderId.
	 */
	public void addResultSequence(final Sequence sequence) {
		if (null == resultSeqFolderId) {
			final PersistenceContainer mainFolder = getParent();
			final Object[] resultHolder = new Object[1];

			mainFolder.createContainerBefore(new PersistenceContainerResultHandlerEventThread() {
				protected void handleException(PersistenceException e) {
					resultHolder[0] = e;
				}

				protected void handleResult(PersistenceContainer res) {
					resultHolder[0] = res;
				}
			}, "Annotated Sequences", null, null);

			// Wait until the folder creation callback has delivered a result
			while (resultHolder[0] == null) {
				try {
					Thread.sleep(200);
				} catch (final InterruptedException e1) {
					AutoAnnotationObject.LOGGER.error("", e1);
				}
			}
			if (!(resultHolder[0] instanceof PersistenceException)) {
				resultSeqFolderId = ((PersistenceContainer) resultHolder[0]).getId();
			}
		}
		final ResultSequence resSeq = new ResultSequence(resultSeqFolderId, sequence, "");
		resultSeqs.add(resSeq);
		fireEvent(new AutoAnnotationObjectChangedEvent(this));
	}

	/**
	 * Returns the live list; changes made through it fire no change event.
	 */
	public List<SubSeqBlastOutput> getSubSeqBos() {
		return subSeqBos;
	}

	/**
	 * Builds a new list of the outputs not flagged noHitsFound, in their original order.
	 */
	public List<SubSeqBlastOutput> getNonEmptySubSeqBos() {
		final List<SubSeqBlastOutput> retVal = new ArrayList<>();

		Iterator<SubSeqBlastOutput> it = subSeqBos.iterator();
		while (it.hasNext()) {
			SubSeqBlastOutput ssbo = it.next();
			if (!ssbo.isNoHitsFound()) {
				retVal.add(ssbo);
			}
		}
		return retVal;
	}

	public List<OrfBlastOutput> getOrfBos() {
		return orfBos;
	}

	public List<OrfBlastOutput> getNonEmptyOrfBos() {
		final List<OrfBlastOutput> retVal = new ArrayList<OrfBlastOutput>();
		Iterator<OrfBlastOutput> it = orfBos.iterator();
		while (it.hasNext()) {
			OrfBlastOutput obo = it.next();
			if (!obo.isNoHitsFound()) {
				retVal.add(obo);
			}
		}
		return retVal;
	}

	public String getBlastStatus() {
		return blastStatus;
	}

	public void setBlastStatus(String blastStatus) {
		this.blastStatus = blastStatus;
		fireEvent(new AutoAnnotationObjectChangedEvent(this));
	}

	public String getHitSeqStatus() {
		return hitSeqStatus;
	}

	public void setHitSeqStatus(String hitSeqStatus) {
		this.hitSeqStatus = hitSeqStatus;
		fireEvent(new AutoAnnotationObjectChangedEvent(this));
	}

	public String getTableToShow() {
		return tableToShow;
	}

	/**
	 * Changes only which list getElementAt reads; no event is fired and nothing is saved.
	 */
	public void setTableToShow(String tableToShow) {
		this.tableToShow = tableToShow;
	}

	public QuerySequence getQuerySeq() {
		return querySeq;
	}

	/**
	 * Overwrites annoStatus on every call, so a value set through setAnnoStatus lasts only until
	 * the next read. With blastStatus "DONE" the result is ready, because the match ignores case;
	 * with running or null it is disabled.
	 */
	public String getAnnoStatus() {
		if (AutoAnnotationObject.STATUS_DONE.equalsIgnoreCase(getBlastStatus())) {
			annoStatus = AutoAnnotationObject.STATUS_READY;
		} else {
			annoStatus = AutoAnnotationObject.STATUS_DISABLED;
		}
		return annoStatus;
	}

	public void setAnnoStatus(String annoStatus) {
		this.annoStatus = annoStatus;
		fireEvent(new AutoAnnotationObjectChangedEvent(this));
	}

	public boolean hasSubSeqBos() {
		return subSeqBos.size() > 0;
	}

	public boolean hasOrfBos() {
		return orfBos.size() > 0;
	}

}
