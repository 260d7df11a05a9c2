/*
 * Presents pattern-search hits as a Swing table. The constructor sorts the given SequenceWrapper
 * list by sequence id and spreads each hit across parallel lists (name, match, optional strand,
 * optional accuracy, start, end), so index i of every list describes the same row. The column
 * layout depends on two switches set at construction: a threshold below 100 adds an Accuracy (%)
 * column, and the strand flag of the last hit adds a Strand column. initColumnNames, getValueAt,
 * writeReplace and restoreState all branch on these same switches. Selecting a single row fetches
 * that sequence by id and selects the hit's region in it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternSearchTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;

public class PatternSearchTableModel extends AbstractTableModel implements Replaceable {

	private static final Logger LOGGER = ClcLogger.getLogger(
			ClcLogger.UserInterface, PatternSearchTableModel.class.getSimpleName());

	private static final long serialVersionUID = 1L;

	/**
	 * These lists run in parallel, one entry per row and in the sorted order of the hits.
	 */
	private List<String> sequenceNames;
	private List<String> ids;
	private List<String> search;
	/**
	 * Created only when accu is below 100, so it stays null for exact searches.
	 */
	private List<Integer> accuracy;
	private List<Integer> startPos;
	private List<Integer> endPos;
	/**
	 * Created only when the strand column exists.
	 */
	private List<String> seqType;
	private String[] columNames;
	/**
	 * Threshold in percent; 100 means an exact search and drops the accuracy column.
	 */
	private int accu;

	private boolean multipleSeqs = false;
	private boolean isReverse = false;
	private List<SequenceWrapper> matches;
	/**
	 * True only after the no-arg constructor, which is also what makes getHeaderText return null.
	 */
	private boolean wasPersisted = false;
	private String searchString;

	public PatternSearchTableModel() {
		wasPersisted = true;
	}

	/**
	 * The list must hold at least one hit, since it is read by index. It is sorted in place, so
	 * the caller's list is reordered too and the matches field points at it.
	 */
	public PatternSearchTableModel(List<SequenceWrapper> matches, final String searchString, String mode, final int accurancy) {
		sequenceNames = new ArrayList<String>();
		this.matches = matches;
		ids = new ArrayList<String>();
		search = new ArrayList<String>();
		startPos = new ArrayList<Integer>();
		endPos = new ArrayList<Integer>();
		accu = accurancy;
		this.searchString = searchString;

		// Read before initColumnNames because that call uses it to pick the columns and allocate
		// seqType. It comes from the last element before sorting.
		isReverse = matches.get(matches.size() - 1).isReverse();

		initColumnNames(accurancy);
		Collections.sort(matches, new Comparator<SequenceWrapper>() {
			@Override
			public int compare(SequenceWrapper arg0, SequenceWrapper arg1) {
				return arg0.getSequenceId().compareTo(arg1.getSequenceId());
			}
		});

		// Every hit's id is compared with the first; one difference is enough for getHeaderText to
		// describe the selected sequences instead of naming one.
		String seqId = matches.get(0).getSequenceId();
		for (SequenceWrapper tempMatch : matches) {
			if (!tempMatch.getSequenceId().equals(seqId)) {
				multipleSeqs = true;
				break;
			}
		}

		// Only "all" and "individual" fill rows, and both do the same per-hit work; any other mode
		// leaves the lists empty, giving zero rows.
		if (mode.equals("all")) {
			for (SequenceWrapper temp : matches) {
				int sp = temp.getStartPosition();
				int ep = temp.getEndPosition();
				ids.add(temp.getSequenceId());
				double bfloat = temp.getAccuracy();

				// An accuracy of 0 is recomputed. A match whose length differs from the motif gets
				// 1.0, for example "ACG" against "ACGT". Equal lengths are scored by getAccuracy.
				if (bfloat == 0) {
					if (temp.getMatchString().length() != searchString.length()) {
						bfloat = 1.0;
					} else {
						bfloat = getAccuracy(temp.getMatchString());
					}
				}
				sequenceNames.add(temp.getSequenceName());
				search.add(temp.getMatchString());
				// The percentage is truncated by the int cast, so 0.756 becomes 75. It is stored
				// only when the accuracy list exists.
				if (accurancy < 100L) {
					accuracy.add((int) (bfloat * 100));
				}
                
				startPos.add(sp);
				endPos.add(ep);
				// Filled only when the strand column exists, so seqType stays row-aligned with the
				// other lists.
				if (isReverse) {
					if (temp.isReverse()) {
						isReverse = true;
						seqType.add("Negative");
					} else {
						seqType.add("Positive");
					}
				}
			}
		} else if (mode.equals("individual")) {
			for (SequenceWrapper temp : matches) {
				int sp = temp.getStartPosition();
				int ep = temp.getEndPosition();
				ids.add(temp.getSequenceId());
				double bfloat = temp.getAccuracy();

				if (bfloat == 0) {
					if (temp.getMatchString().length() != searchString.length()) {
						bfloat = 1.0;
					} else {
						bfloat = getAccuracy(temp.getMatchString());
					}
				}
				sequenceNames.add(temp.getSequenceName());
				search.add(temp.getMatchString());
				if (accurancy < 100L) {
					accuracy.add((int) (bfloat * 100));
				}
				startPos.add(sp);
				endPos.add(ep);
				if (isReverse) {
					if (temp.isReverse()) {
						isReverse = true;
						seqType.add("Negative");
					} else {
						seqType.add("Positive");
					}
				}
			}
		}
	}

	/**
	 * Picks one of four headers from the threshold and the strand flag. It allocates accuracy and
	 * seqType to match, so it must run before any rows are added.
	 */
	private void initColumnNames(int accurancy) {
		if (accurancy < 100L) {
			if (isReverse) {
				columNames = new String[] { "Sequence", "Match", "Strand",
						"Accuracy (%)", "StartPos", "EndPos" };

				seqType = new ArrayList<String>();
			} else {
				columNames = new String[] { "Sequence", "Match",
						"Accuracy (%)", "StartPos", "EndPos" };
			}
			accuracy = new ArrayList<Integer>();
		} else {
			if (isReverse) {
				columNames = new String[] { "Sequence", "Match", "Strand",
						"StartPos", "EndPos" };

				seqType = new ArrayList<String>();
			} else {
				columNames = new String[] { "Sequence", "Match", "StartPos",
						"EndPos" };
			}
		}
	}

	/**
	 * returns a name to use when naming column heading in a table
	 * 
	 * @param col
	 *            the column number
	 * @return a <code>String</code> with the name of column <code>col</code>
	 * @see javax.swing.table.TableModel#getColumnName
	 */
	public String getColumnName(int col) {
		// An index past the chosen layout throws ArrayIndexOutOfBoundsException.
		return columNames[col];
	}

	/**
	 * Returns the length of the column name array
	 * 
	 * @return an <code>int</code> with the number of columns in this table
	 * @see javax.swing.table.TableModel#getColumnCount
	 */
	public int getColumnCount() {
		return columNames.length;
	}

	/**
	 * Gets the tool tip for a given cell
	 * 
	 * @param row
	 *            the row number
	 * @param col
	 *            the column number
	 * @return A String toolTip value
	 */
	public String getToolTip(int row, int col) {
		Object o = getValueAt(row, col);
		return (o != null) ? o.toString() : "";
	}

	/**
	 * With threshold 80, one sequence named seqA and motif ACGT, this gives "Search for at least
	 * 80 % matches in seqA with motif ACGT".
	 */
	public String getHeaderText() {
		if (wasPersisted) {
			return null;
		}
		if (multipleSeqs) {
			if (accu < 100L) {
				return "Search for at least " + accu
						+ " % matches in the selected sequences with motif "
						+ searchString;
			}

			return "Search for exact matches in the selected sequences with motif "
					+ searchString;
		}

		String seqName = matches.get(0).getSequenceName();
		if (accu < 100L) {
			return "Search for at least " + accu + " % matches in " + seqName
					+ " with motif " + searchString;
		}

		return "Search for exact matches in " + seqName + " with motif "
				+ searchString;
	}

	/**
	 * Returns the number of rows in this table
	 * 
	 * @return an <code>int</code> with the number of rows in this table
	 * @see javax.swing.table.TableModel#getRowCount
	 */
	public int getRowCount() {
		return search.size();
	}

	public String getID(int row) {
		return ids.get(row);
	}

	public List<Integer> getAccResults() {
		return accuracy;
	}

	/**
	 * Column numbers shift with the layout: with both extra columns, accuracy is column 3, and
	 * without the strand column it is column 2. A column outside every layout yields null.
	 */
	public Object getValueAt(int row, int col) {
		if (accu < 100 && isReverse) {
			switch (col) {
			case 0: // Sequence
				return sequenceNames.get(row);
			case 1: // Match
				return search.get(row);
			case 2: // Strand
				return seqType.get(row);
			case 3: // Accuracy
				return accuracy.get(row);
			case 4: // StartPos
				return startPos.get(row);
			case 5: // EndPos
				return endPos.get(row);
			}
		}

		if (accu < 100 && !isReverse) {
			switch (col) {
			case 0: // Sequence
				return sequenceNames.get(row);
			case 1: // Match
				return search.get(row);
			case 2: // Accuracy
				return accuracy.get(row);
			case 3: // StartPos
				return startPos.get(row);
			case 4: // EndPos
				return endPos.get(row);
			}
		}

		if (accu == 100 && isReverse) {
			switch (col) {
			case 0: // Sequence
				return sequenceNames.get(row);
			case 1: // Match
				return search.get(row);
			case 2: // Strand
				return seqType.get(row);
			case 3: // StartPos
				return startPos.get(row);
			case 4: // EndPos
				return endPos.get(row);
			}
		} else {
			switch (col) {
			case 0: // Sequence
				return sequenceNames.get(row);
			case 1: // Match
				return search.get(row);
			case 2: // StartPos
				return startPos.get(row);
			case 3: // EndPos
				return endPos.get(row);
			}
		}
		return null;
	}

	/**
	 * Rebuilds the column header from accu first, then takes the lists from the value object. It
	 * copies the accuracy and strand lists only under the same conditions writeReplace used to
	 * store them.
	 */
	public void restoreState(Object arg0) throws ObjectStreamException {
		PatternSearchTableModelValue vals = (PatternSearchTableModelValue) arg0;
		accu = vals.accu;
		initColumnNames(accu);
		sequenceNames = vals.sequenceNames;
		search = vals.search;
		if (accu < 100) {
			accuracy = vals.accuracy;
		}
		if (isReverse) {
			seqType = vals.seqType;
		}
		startPos = vals.startPos;
		endPos = vals.endPos;
		multipleSeqs = true;

	}

	/**
	 * The lists are handed over by reference, not copied.
	 */
	public Object writeReplace() throws ObjectStreamException {
		PatternSearchTableModelValue vals = new PatternSearchTableModelValue();
		vals.sequenceNames = sequenceNames;
		vals.search = search;
		vals.accu = accu;
		if (accu < 100) {
			vals.accuracy = accuracy;
		}
		if (isReverse) {
			vals.seqType = seqType;
		}
		vals.startPos = startPos;
		vals.endPos = endPos;
		return vals;
	}

	/**
	 * Acts only when exactly one row is selected. A missing stored sequence, or a
	 * PersistenceException, leaves every selection unchanged.
	 */
	public void rowsSelected(int[] rows) {
		try {
			if (rows.length != 1) {
				return;
			}
			int row = rows[0];
			String seqId = getID(row);
			PersistenceStructure seqPs;
			seqPs = PersistenceModelManager.getInstance().fetch(seqId);
			if (seqPs != null) {
				Sequence s = (Sequence) seqPs.getObject();
				SequenceSelection sel = s.getSelection();
				int start = startPos.get(row);
				int end = endPos.get(row);
				// Moves the sequence's own selection to the hit's start and end, which also sets
				// the active position.
				sel.setRegionAndActivePosition(new Region(start, end));
			}
		} catch (PersistenceException err) {

		}

	}

	/**
	 * Scores a match against searchString as the share of positions whose residues the alphabet
	 * says could be identical. If three of four positions pass, the result is 0.75.
	 */
	public double getAccuracy(String match) {
		Alphabet alphabet = null;
		try {
			// The alphabet of the first row's stored sequence is fetched here. The guess below
			// then replaces it whenever no PersistenceException occurs.
			if (PersistenceModelManager.getInstance().exists(ids.get(0))) {
				Sequence sequence = (Sequence) PersistenceModelManager.getInstance()
						.fetch(ids.get(0));
				alphabet = sequence.getAlphabet();
			}

			// guess the alphabet from the match and the search string
			String type = AlphabetTools.guessAlphabet(match);
			String seqType = AlphabetTools.guessAlphabet(searchString);

			// Protein wins if either the match or the motif looks like protein; every other guess
			// falls back to DNA.
			if (type == "PROTEINTYPE"
					|| seqType == "PROTEINTYPE") {
				alphabet = AlphabetTools.getProteinAlphabet();
			} else {
				alphabet = AlphabetTools.getDnaAlphabet();
			}
		} catch (PersistenceException e) {
			LOGGER.error("", e);
		}

		Sequence seq1 = null;
		Sequence seq2 = null;

		// Both strings are rebuilt as sequences of the chosen type so their residues can be read
		// as symbol indices.
		if (alphabet.getType() == "Protein") {
			seq1 = FactoryManager.getInstance().getSequenceFactory()
					.createSequence("match", match, AlphabetTools.PROTEINTYPE);
			if (seq2 == null) {
				seq2 = FactoryManager.getInstance().getSequenceFactory()
						.createSequence("search", searchString, AlphabetTools.PROTEINTYPE);
			}
		} else if (alphabet.getType() == "DNA") {
			seq1 = FactoryManager.getInstance().getSequenceFactory()
					.createSequence("match", match, "DNA");
			if (seq2 == null) {
				seq2 = FactoryManager.getInstance().getSequenceFactory()
						.createSequence("search", searchString, "DNA");
			}
		} else if (alphabet.getType() == "RNA") {
			seq1 = FactoryManager.getInstance().getSequenceFactory()
					.createSequence("match", match, "RNA");
			if (seq2 == null) {
				seq2 = FactoryManager.getInstance().getSequenceFactory()
						.createSequence("search", searchString, "RNA");
			}
		}

		int same = 0;
		int total = 0;

		// Walks the motif position by position and compares each with the match residue at the
		// same index (total - 1). The caller only gets here when both lengths are equal.
		MovableByteIterator search = seq2.getSymbolIterator(0,
				searchString.length());
		while (search.hasNext()) {
			total++;
			byte b = search.next();
			int same2 = 0;
			if (alphabet.couldBeIdentical(b, seq1.getResidueIndexAt(total - 1))) {
				same++;
			}
		}
		// An empty motif leaves total at 0, and 0.0 / 0 gives NaN.
		double bfloat = Double.valueOf(same) / total;
		return bfloat;
	}
}
