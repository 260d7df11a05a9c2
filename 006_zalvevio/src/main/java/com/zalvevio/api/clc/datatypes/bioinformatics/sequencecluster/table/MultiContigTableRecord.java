package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.NameChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableRecordValue;

import java.io.ObjectStreamException;

/**
 * A single record in the table of contigs for read mappings.
 *
 */
@Deprecated
public final class MultiContigTableRecord implements Replaceable {
	private String clusterName;
	private long lenConsensus;
	private long numReads;
	private double averageCoverage;
	private String referenceName;
    private long lenReference;
    private String refCommonName;
    private String refLatinName ;
	private transient boolean listenerAttached = false;


	/**
	 * Create a new empty MultiContigTableRecord.
	 */
	public MultiContigTableRecord() {
	}


	/**
	 * Create a new MultiContigTableRecord object as a copy from an existing one.
	 *
	 * @param orig must not be null.
	 */
	public MultiContigTableRecord(final MultiContigTableRecord orig) {
		clusterName = orig.clusterName;
		lenConsensus = orig.lenConsensus;
		numReads = orig.numReads;
		averageCoverage = orig.averageCoverage;
		referenceName = orig.referenceName;
		lenReference = orig.lenReference;
		refCommonName = orig.refCommonName;
		refLatinName = orig.refLatinName;
	}

	/**
	 * Returns the name of the cluster.
	 */
	public String getClusterName() {
		return clusterName;
	}


	/**
	 * Returns the length of the main (usually consensus or reference) sequence.
	 */
	public long getMainSequenceLength() {
		return lenConsensus;
	}


	/**
	 * Returns the number of reads in the cluster.
	 */
	public long getReadCount() {
		return numReads;
	}


	/**
	 * Returns the length of the reference sequence.
	 */
	public long getLenReference() {
		return lenReference;
	}


	/**
	 * Returns the name of the reference sequence.
	 */
	public String getReferenceName() {
		return referenceName;
	}


	/**
	 * Returns the common name of the reference sequence.
	 */
	public String getRefCommonName() {
		return refCommonName;
	}


	/**
	 * Returns the Latin name of the reference sequence.
	 */
	public String getRefLatinName() {
		return refLatinName;
	}


	/**
	 * Returns the average coverage of the cluster.
	 */
	public double getAverageCoverage() {
		return averageCoverage;
	}


	/**
	 * Returns the main sequence as a chromosome.
	 *
	 * @return a new Chromosome object.
	 */
	public Chromosome asChromosome() {
        return new Chromosome(referenceName, (int)(lenReference == 0 ? lenConsensus : lenReference));
	}

	/**
	 * Update the name of this Record.
	 * @param sc the sequence cluster that has changed.
	 */
	void updateName(final SequenceCluster sc) {
		clusterName = sc.getName();
	}

	/**
	 * Updates the record in the table.
	 *
	 * @param sc a sequence cluster
	 */
	private void update(final SequenceCluster sc) {
		if (sc != null) {
			clusterName = sc.getName();

			if (sc.getMainSequence() != null) {
				referenceName = sc.getMainSequence().getName();
				numReads = sc.getReadCount();
				averageCoverage = getAverageCoverage(sc);

				if (sc.getConsensus() == null) {
					lenConsensus = sc.getMainSequence().getLength();
					lenReference = 0;
					referenceName = "";
					refCommonName = "";
					refLatinName = "";
				} else {
					lenConsensus = sc.getConsensus().getSequence().getLength();
					referenceName = sc.getMainSequence().getName();
					lenReference = sc.getMainSequence().getLength();
					refCommonName = sc.getMainSequence().getCommonName();
					if (refCommonName == null) {
						refCommonName = "";
					}
					refLatinName = sc.getMainSequence().getLatinName();
					if (refLatinName == null) {
						refLatinName = "";
					}
				}
			} else {
				throw new IllegalStateException("Main sequence is null!");
			}
		} else {
			throw new IllegalStateException("Sequence cluster is null!");
		}
	}


	/**
	 * Attach a listener to this record,
	 * in order to keep the record updated when the cluster is updated.
	 *
	 * @param sc the sequence cluster for which we want to listen to changes.
	 */
	public void attachListener(final SequenceCluster sc) {
		if (listenerAttached) {
			return;
		}
		sc.addListener(new ObjectListener() {
			public void eventOccurred(final ObjectEvent event) {
				if (event instanceof SequenceClusterChangedEvent || event instanceof NameChangedEvent) {
					update(sc);
				}
			}
		});
		listenerAttached = true;
	}


	/**
	 * Returns the average coverage of the reads in the cluster.
	 *
	 * @param sc a sequence cluster
	 */
	private double getAverageCoverage(final SequenceCluster sc) {
		return sc.getGlobalAlignment().getAverageCoverage();
	}


	/**
	 * {@inheritDoc}
	 */
	public void restoreState(final Object o) throws ObjectStreamException {
		if (o instanceof com.zalvevio.data.bioinformatics.sequencecluster.MultiContigTableRecordValue) {
			final com.zalvevio.data.bioinformatics.sequencecluster.MultiContigTableRecordValue mv =
                    (com.zalvevio.data.bioinformatics.sequencecluster.MultiContigTableRecordValue) o;
			lenConsensus = mv.lenConsensus;
			averageCoverage = mv.averageCoverage;
			numReads = mv.numReads;
			referenceName = "";
			lenReference = 0;
			refCommonName = "";
			refLatinName = "";
		} else {
            // the current value class shares its simple name with the legacy one above
			final MultiContigTableRecordValue mv =
                    (MultiContigTableRecordValue) o;
			clusterName = mv.clusterName;
			lenConsensus = mv.lenConsensus;
			averageCoverage = mv.averageCoverage;
			numReads = mv.numReads;
			lenReference = mv.lenReference;
			referenceName = mv.referenceName;
			refCommonName = mv.refCommonName;
			refLatinName = mv.refLatinName;
        }
	}


	/**
	 * {@inheritDoc}
	 */
	public Object writeReplace() throws ObjectStreamException {
		final MultiContigTableRecordValue mv = new MultiContigTableRecordValue();
		mv.clusterName = clusterName;
		mv.lenConsensus = lenConsensus;
		mv.averageCoverage = averageCoverage;
		mv.numReads = numReads;
		mv.referenceName = referenceName;
		mv.lenReference = lenReference;
		mv.refCommonName = refCommonName;
		mv.refLatinName = refLatinName;
		return mv;
	}
}
