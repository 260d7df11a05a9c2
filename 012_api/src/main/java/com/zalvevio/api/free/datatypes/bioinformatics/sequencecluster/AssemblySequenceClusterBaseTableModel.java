/*
 * Builds a table of ambiguous positions in an assembly cluster, one row per position, shown
 * against the consensus sequence, or against the main sequence for de novo results. The private
 * constructor picks that sequence. When it is given an activity, it has RowFactory build rows from
 * the computed conflict positions plus the conflict and resolved annotations. Column turns each
 * Row into cell values and drops the reference column for de novo results. All cell lookups share
 * one residue iterator over the chosen sequence, and AmbiguityPosition gives the position cells
 * their sort order and 1-based text.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Table model for displaying ambiguous positions in an assembly. This
 * uses the consensus sequence.
 */
public class AssemblySequenceClusterBaseTableModel implements ClcTableModel {
	/**
	 * Pattern passed to the consensus tools for the other-residues text; it places arguments {0}
	 * and {2} and leaves argument 1 unused.
	 */
	private static final String REFERENCE_READS_PATTERN = "Reference: {0}. Reads: {2}";

	/**
	 * Shared by every CONSENSUS_RESIDUE lookup; each lookup moves it to its own position before
	 * reading, so no call depends on where an earlier one left it.
	 */
	private final MovableByteIterator residueIterator;
	private final Alphabet alphabet;
	/**
	 * When true, REFERENCE_POS is hidden and every other column index shifts down by one.
	 */
	private final boolean isDeNovo;

	public final Sequence consensus;
	/**
	 * Null only when built through createWithoutRows; otherwise an unmodifiable list in the order
	 * RowFactory produced it.
	 */
	public final List<Row> rows; // Warning: can be null

	/**
	 * Builds rows with NullActivity; an InterruptedException is treated as impossible here and
	 * rethrown as AssertionError rather than declared.
	 */
	public static AssemblySequenceClusterBaseTableModel createWithRows(AssemblySequenceCluster cluster) {
		try {
			return new AssemblySequenceClusterBaseTableModel(cluster, NullActivity.INSTANCE);
		} catch(InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A null activity skips RowFactory entirely, so rows stays null and getRowCount reports 0;
	 * only the consensus and the column layout are set up.
	 */
	public static AssemblySequenceClusterBaseTableModel createWithoutRows(AssemblySequenceCluster cluster) {
		try {
			return new AssemblySequenceClusterBaseTableModel(cluster, null);
		} catch(InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * For callers that want progress and cancellation: the activity's checkStop calls can end row
	 * building with InterruptedException.
	 */
	public static AssemblySequenceClusterBaseTableModel createWithRows(AssemblySequenceCluster cluster, Activity activity) throws InterruptedException {
		return new AssemblySequenceClusterBaseTableModel(cluster, activity);
	}

	/**
	 * De novo results use the main sequence as consensus, and others use the consensus sequence;
	 * alphabet and iterator come from whichever was picked, so residues decode with the matching
	 * alphabet.
	 */
	private AssemblySequenceClusterBaseTableModel(AssemblySequenceCluster cluster, Activity activity) throws InterruptedException {
		isDeNovo = cluster.isDeNovoResult();
		if (isDeNovo) {
			consensus = cluster.getMainSequence();
		} else {
			consensus = cluster.getConsensus().getSequence();
		}
		alphabet = consensus.getAlphabet();
		residueIterator = consensus.getResidueIterator();
		if (activity == null) {
			rows = null;
		} else {
			rows = Collections.unmodifiableList(new RowFactory(cluster).createRows(activity));
		}
	}
   /**
    * Columns in display order; the ordinal is the column index, so REFERENCE_POS must stay first
    * for the de novo shift in getColumn and getColumnIndex to drop the right column.
    */
   public  enum Column {
	   REFERENCE_POS("Reference position", "Ambiguous position in the reference sequence") {
			protected Object getValueAt(Row row, MovableByteIterator residues, Alphabet alphabet) {
				return new AmbiguityPosition(row.referencePosition);
			}
		},
		CONSENSUS_POS("Consensus position", "Ambiguous position in the consensus sequence") {
			protected Object getValueAt(Row row, MovableByteIterator residues, Alphabet alphabet) {
				return new AmbiguityPosition(row.consensusPosition);
			}
		},
		CONSENSUS_RESIDUE("Consensus residue", "The residue in the consensus sequence") {
			protected Object getValueAt(Row row, MovableByteIterator residues, Alphabet alphabet) {
				// A negative consensus position marks a spot between two residues, so there is no
				// residue to read.
				if(row.consensusPosition < 0)
					return "-";
				residues.moveTo(row.consensusPosition);
				byte symbol = residues.next();
				return String.valueOf(alphabet.getSymbol(symbol).getCharName());
			}
		},
		OTHER_RESIDUES("Other residues", "Residues found in the other sequences, and their count") {
			protected Object getValueAt(Row row, MovableByteIterator residues, Alphabet alphabet) {
				return row.otherResidues;
			}
		},
		IUPAC("IUPAC", "IUPAC consensus code for residues in reads") {
			protected Object getValueAt(Row row, MovableByteIterator residues, Alphabet alphabet) {
				return String.valueOf(row.iupac);
			}
		},
		STATUS("Status", "Conflict status: conflict or resolved") {
			protected Object getValueAt(Row row, MovableByteIterator residues, Alphabet alphabet) {
				return row.isActualConflict ? "conflict" : "resolved";
			}
		},
		NOTES("Notes", "Notes in conflict annotation on consensus sequence") {
			protected Object getValueAt(Row row, MovableByteIterator residues, Alphabet alphabet) {
				// Rows for actual conflicts may carry no annotation, because the factory gets null
				// when no conflict annotation sits at that position.
				if(row.annotation == null)
					return "";
				Object[] notes = row.annotation.getAnnotation("note");
				if (notes.length == 0) {
				    return "";
				}
				// Joins several notes as HTML lines with their quotes removed; e.g. notes "a" and
				// "b" give <html>a<br>b</html>.
				StringBuffer sb = new StringBuffer("<html>");
				for (int i = 0; i < notes.length; i++) {
					if (i > 0) {
						sb.append("<br>");
					}
					sb.append(StringTools.removeQuotes((String) notes[i]));
				}
				sb.append("</html>");
				return sb.toString();
			}
		};

		public final String title;
		public final String description;

		Column(String title, String description) {
			this.title = title;
			this.description = description;
		}

		protected abstract Object getValueAt(Row row, MovableByteIterator residues, Alphabet alphabet);

		/**
		 * Inverse of getColumn: for de novo, CONSENSUS_POS (ordinal 1) gives index 0, and
		 * REFERENCE_POS would give -1.
		 */
		public int getColumnIndex(boolean isDeNovo) {
			return ordinal() - (isDeNovo ? 1 : 0);
		}

		public static int getColumnCount(boolean isDeNovo) {
			return values().length - (isDeNovo ? 1 : 0);
		}

		/**
		 * For de novo, table column 0 gives CONSENSUS_POS, and getColumnCount reports 6 of the 7
		 * constants.
		 */
		public static Column getColumn(boolean isDeNovo, int column) {
			return values()[isDeNovo ? column + 1 : column];
		}
	}

	public int getColumnCount() {
		return Column.getColumnCount(isDeNovo);
	}

	public String getColumnName(int column) {
		return Column.getColumn(isDeNovo, column).title;
	}

	public String getHeaderText() {
		return "Ambiguities";
	}

	public int getRowCount() {
		return rows == null ? 0 : rows.size();
	}

	public Object getValueAt(int row, int column) {
		// Needs rows to have been built, with row and column inside getRowCount and
		// getColumnCount.
		return Column.getColumn(isDeNovo, column).getValueAt(rows.get(row), residueIterator, alphabet);
	}

	/**
	 * Works on the cluster's consensus when it has one and on the main sequence otherwise, and
	 * keeps the indexer that maps that sequence's positions to alignment columns.
	 */
	public static final class RowFactory {
		private final AssemblySequenceCluster cluster;
		private final ConsensusIndexer multiIndexer;
		private final Sequence sequence;
		private final Alphabet alphabet;
		private final BasicIndexer basicIndexer;

		public RowFactory(AssemblySequenceCluster cluster) {
			this.cluster = cluster;
			// Cluster-wide indexer; it also supplies the main indexer for reference positions and
			// the consensus symbol at a column for IUPAC codes.
			multiIndexer = new SequenceClusterIndexer(cluster, false);
			if(cluster.getConsensus() == null) {
				sequence = cluster.getMainSequence();
				basicIndexer = multiIndexer.getMainIndexer();
			} else {
				sequence = cluster.getConsensus().getSequence();
				basicIndexer = multiIndexer.getConsensusIndexer();
			}
			alphabet = sequence.getAlphabet();
		}


		/**
		 * Rows come in three groups: computed conflicts, then conflict annotations at positions
		 * that are not computed conflicts, then resolved annotations at such positions. A position
		 * with both kinds of annotation but no computed conflict gets one row per annotation.
		 */
		public List<Row> createRows(Activity activity) throws InterruptedException {
			final NumberFormat nf = NumberFormat.getIntegerInstance();
			final List<Row> rows = new ArrayList<Row>();
			// Each child takes half of the parent's progress: the first for finding positions, the
			// second for reading annotations and creating rows.
			Activity findConflictPositions = activity.getChildActivity(0.5);
			Activity findConflictAnnotations = activity.getChildActivity(0.5);
			SortedSet<Integer> conflictPositions;
			// Identity test, true only when the factory picked the main sequence because no
			// consensus exists.
			if(sequence == cluster.getMainSequence()) {
				conflictPositions = SequenceClusterConflictTools.getConflictPositions(cluster, findConflictPositions);
			} else {
				conflictPositions = SequenceClusterConsensusTools.getConflictPositions(cluster, findConflictPositions);
			}
			activity.checkStop();
			findConflictPositions.setProgress(1.0);
			findConflictAnnotations.setProgress(0.0);
			findConflictAnnotations.setCurrentActivity("Reading conflict annotations");
			List<Feature> conflictAnnotations = SequenceClusterConflictTools.getConflictAnnotations(sequence);
			Map<Integer,Feature> positionToConflictAnnotation = new HashMap<Integer,Feature>();
			for (Feature conflictAnnotation : conflictAnnotations) {
				// If two annotations give the same position, the later one replaces the earlier in
				// the map.
				positionToConflictAnnotation.put(SequenceClusterConflictTools.getConflictPosition(conflictAnnotation), conflictAnnotation);
			}
			activity.checkStop();
			findConflictAnnotations.setProgress(0.1);
			findConflictAnnotations.setCurrentActivity("Reading resolved conflict annotations");
			List<Feature> resolvedAnnotations = SequenceClusterConflictTools.getResolvedAnnotations(sequence);
			Map<Integer,Feature> positionToResolvedAnnotation = new HashMap<Integer,Feature>();
			for (Feature resolvedAnnotation : resolvedAnnotations) {
				positionToResolvedAnnotation.put(SequenceClusterConflictTools.getConflictPosition(resolvedAnnotation), resolvedAnnotation);
			}
			activity.checkStop();
			findConflictAnnotations.setProgress(0.15);
			// first create rows for all actual conflicts
			findConflictAnnotations.setCurrentActivity("Creating rows for " + StringTools.getCountString(conflictPositions.size(), "actual conflict", nf));
			int done = 0;
			for (int pos : conflictPositions) {
				// The annotation is null when no conflict annotation sits at this position.
				rows.add(createRow(pos, true, positionToConflictAnnotation.get(pos)));
				done++;
				// Checks for cancellation only every 256 rows; progress runs from 0.15 to 0.9,
				// e.g. 512 of 1024 rows gives 0.15 + 0.75*0.5 = 0.525.
				if((done & 255) == 0) {
					activity.checkStop();
					findConflictAnnotations.setProgress(0.15 + 0.75*done/conflictPositions.size());
				}
			}
			activity.checkStop();
			findConflictAnnotations.setProgress(0.9);
			findConflictAnnotations.setCurrentActivity("Creating rows for annotated non-conflicts");
			// now, add rows for any annotated "conflict" which is not an actual conflict
			for (Feature conflictAnnotation : conflictAnnotations) {
				int pos = SequenceClusterConflictTools.getConflictPosition(conflictAnnotation);
				if(!conflictPositions.contains(pos)) {
					rows.add(createRow(pos, false, conflictAnnotation));
				}
			}
			activity.checkStop();
			findConflictAnnotations.setProgress(0.95);
			findConflictAnnotations.setCurrentActivity("Creating rows for resolved conflicts");
			for (Feature resolvedAnnotation : resolvedAnnotations) {
				int pos = SequenceClusterConflictTools.getConflictPosition(resolvedAnnotation);
				if(!conflictPositions.contains(pos)) {
					rows.add(createRow(pos, false, resolvedAnnotation));
				}
			}
			activity.checkStop();
			findConflictAnnotations.setProgress(1.0);
			return rows;
		}

		/**
		 * For de novo the reference coordinate is the conflict position itself. Otherwise the
		 * position maps to an alignment column through basicIndexer, then back to a main-sequence
		 * position through the main indexer.
		 */
		private Row createRow(int conflictPosition,
				boolean isActualConflict, Feature annotation) {
			int referencePosition;
			if(cluster.isDeNovoResult()) {
				referencePosition = conflictPosition;
			} else {
				int alignmentPosition;
				// Negative positions hold a residue index bitwise-inverted (-5 means 4), and they
				// use convertLastPosition where other positions use convertFirstPosition.
				if(conflictPosition < 0) {
					alignmentPosition = RegionTools.convertLastPosition(~conflictPosition, basicIndexer);
				} else {
					alignmentPosition = RegionTools.convertFirstPosition(conflictPosition, basicIndexer);
				}
				referencePosition = multiIndexer.getMainIndexer().getSequencePosition(alignmentPosition);
			}
			return new Row(referencePosition, conflictPosition, getOtherResidues(conflictPosition), getIupac(conflictPosition), isActualConflict, annotation);
		}

		/**
		 * The main sequence uses the conflict tools, and a consensus uses the consensus tools with
		 * REFERENCE_READS_PATTERN.
		 */
		private String getOtherResidues(int seqPosition) {
			if(sequence == cluster.getMainSequence()) {
				return SequenceClusterConflictTools.getConflictText(cluster, seqPosition);
			} else {
				return SequenceClusterConsensusTools.getConflictText(cluster, seqPosition, REFERENCE_READS_PATTERN);
			}
		}
		
		/**
		 * Takes the consensus symbol over all sequences at the column where the residue starts and
		 * decodes it in the factory's alphabet; negative positions give '-'.
		 */
		private char getIupac(int seqPosition) {
			if(seqPosition < 0)
				return '-';
			int alignmentPosition = RegionTools.convertFirstPosition(seqPosition, basicIndexer);
			return alphabet.getSymbol(AlignmentTools.getConsensusSymbolIndex(multiIndexer, alignmentPosition)).getCharName();
		}
	}

	/**
	 * Immutable holder for one table row; consensusPosition follows the AmbiguityPosition
	 * encoding, where a negative value marks a between-residue spot.
	 */
	public static class Row {
		public final int referencePosition, consensusPosition;
		public final String otherResidues;
		public final char iupac;
		public final boolean isActualConflict;
		public final Feature annotation;

		public Row(int referencePosition, int consensusPosition,
				String otherResidues, char iupac, boolean isActualConflict, Feature annotation) {
			this.referencePosition = referencePosition;
			this.consensusPosition = consensusPosition;
			this.otherResidues = otherResidues;
			this.iupac = iupac;
			this.isActualConflict = isActualConflict;
			this.annotation = annotation;
		}
	}

	/**
	 * Wraps a 0-based position in which negative values mean a gap between residues, so that
	 * position columns sort by place in the sequence and print as 1-based.
	 */
	public static final class AmbiguityPosition implements Comparable<AmbiguityPosition> {
		private int position;

		public AmbiguityPosition(int position) {
			this.position = position;
		}

		public int compareTo(AmbiguityPosition ap) {
			// Doubling leaves odd slots for gaps: a negative p maps to 2*(~p)-1, so -5 gives 7,
			// between 0-based residues 3 (6) and 4 (8).
			int p1 = 2*position;
			int p2 = 2*ap.position;
			if(p1 < 0) p1 = -(p1+3);
			if(p2 < 0) p2 = -(p2+3);
			return p1 - p2;
		}

		public boolean equals(Object obj) {
			if(obj == this)
				return true;
			if(!(obj instanceof AmbiguityPosition))
				return false;
			AmbiguityPosition other = (AmbiguityPosition) obj;
			return position == other.position;
		}

		public int hashCode() {
			return position;
		}

		/**
		 * Prints 1-based: 3 gives "4", and -5 gives "4^5", the gap between 1-based residues 4 and
		 * 5.
		 */
		public String toString() {
			if(position < 0)
				return (~(position)) + "^" + (~(position)+1);
			return (position+1) + "";
		}
	}
}
