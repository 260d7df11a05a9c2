/*
 * Builds a Swing table model that lists pattern-search hits, one row per match, from a list of
 * SequenceWrapper objects. The main constructor sorts the matches by sequence ID and flags whether
 * more than one sequence occurs. For two pattern types it then fills parallel per-row lists:
 * names, matched strings, optional accuracy percentages, optional strand labels, and start and end
 * positions. initColumnNames picks one of four column layouts from the accuracy threshold and the
 * reverse flag, and getValueAt must map columns in the same order. writeReplace and restoreState
 * move the lists into and out of a PatternSearchTableModelValue, and selecting a single row
 * selects the matched region in the sequence looked up by ID.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternSearchTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class PatternSearchTableModel extends AbstractTableModel implements Replaceable {
    private static final long serialVersionUID = 1L;
    /**
     * These lists share a row index; the constructor appends to all of them in one loop so they
     * stay the same length, and getRowCount takes the size of search.
     */
    private List sequenceNames;
    private List IDS;
    private List search;
    /**
     * accuracy holds whole percentages and exists only when the threshold is below 100; seqType
     * exists only when the reverse flag is set as initColumnNames runs.
     */
    private List accuracy;
    private List startPos;
    private List endPos;
    private List seqType;
    /**
     * Set by initColumnNames; its length is the column count and its order must match the switch
     * branches in getValueAt.
     */
    private String[] columNames;
    /**
     * Accuracy threshold in percent; 100 is treated as exact search and any value below 100 as the
     * fuzzy case that adds an accuracy column.
     */
    private int accu;
    private boolean multipleSeqs = false;
    private boolean isReverse = false;
    private List matches;
    /**
     * True only for instances from the no-argument constructor; getHeaderText then returns null
     * because matches and the search string are never restored.
     */
    private boolean wasPersisted = false;
    private String searchString;
    /**
     * Strings produced by e and referred to by index throughout, including as column names, header
     * parts, strand labels and alphabet type names.
     */
    private static final String[] labels = {e(""), e(""), e(""), e(""), e(""), e(""), e(""), e(""), e(""), e(""), e(""),
            e(""), e(""), e(""), e(""), e(""), e(""), e(""), e(""), e(""), e(""), e("")};

    /**
     * XORs each character with one of five constants, chosen by its position modulo 5, and interns
     * the result, so the labels can be compared with == as well as with equals.
     */
    private static String e(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int i2;
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    i2 = 53;
                    break;
                case 1:
                    i2 = 31;
                    break;
                case 2:
                    i2 = 32;
                    break;
                case 3:
                    i2 = 122;
                    break;
                default:
                    i2 = 106;
                    break;
            }
            chars[i] = (char) (i2 ^ c);
        }
        return new String(chars).intern();
    }

    /**
     * Leaves every list null; restoreState has to fill them before the model is used as a table.
     */
    public PatternSearchTableModel() {
        wasPersisted = true;
    }

    /**
     * matches must be non-empty. The reverse flag is read from the last element before sorting,
     * and initColumnNames runs before the loop so the optional accuracy and seqType lists exist
     * when rows are added.
     */
    public PatternSearchTableModel(List matches, String searchString, String patternType, int accuracy) {
        sequenceNames = new ArrayList();
        this.matches = matches;
        IDS = new ArrayList();
        search = new ArrayList();
        startPos = new ArrayList();
        endPos = new ArrayList();
        accu = accuracy;
        this.searchString = searchString;
        this.isReverse = ((SequenceWrapper) matches.get(matches.size() - 1)).isReverse();
        initColumnNames(accuracy);
        // Sorts the caller's list in place, so rows appear in String order of sequence ID.
        Collections.sort(matches, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((SequenceWrapper) o1).getSequenceId().compareTo(((SequenceWrapper) o2).getSequenceId());
            }
        });
        // Compares every ID with the first one; for IDs a, a, b the flag is set at the third
        // element and the scan stops.
        String id = ((SequenceWrapper) matches.get(0)).getSequenceId();
        Iterator iterator = matches.iterator();
        while (iterator.hasNext()) {
            if (!((SequenceWrapper) iterator.next()).getSequenceId().equals(id)) {
                this.multipleSeqs = true;
                break;
            }
        }
        // Rows are filled only for these two pattern types; for any other type the lists stay
        // empty and the table has no rows.
        if (patternType.equals(labels[8]) || patternType.equals(labels[9])) {
            for (Object match : matches) {
                SequenceWrapper sw = (SequenceWrapper) match;
                int start = sw.getStartPosition();
                int end = sw.getEndPosition();
                this.IDS.add(sw.getSequenceId());
                double matchAccuracy = sw.getAccuracy();
                if (matchAccuracy == 0.0d) {
                    // no stored accuracy: a match of other length than the pattern counts as exact
                    if (sw.getMatchString().length() != searchString.length()) {
                        matchAccuracy = 1.0d;
                    } else {
                        matchAccuracy = getAccuracy(sw.getMatchString());
                    }
                }
                this.sequenceNames.add(sw.getSequenceName());
                this.search.add(sw.getMatchString());
                // The cast truncates, so an accuracy of 0.875 is stored as 87, not 88.
                if (accuracy < 100) {
                    this.accuracy.add(new Integer((int) (100.0d * matchAccuracy)));
                }
                this.startPos.add(new Integer(start));
                this.endPos.add(new Integer(end));
                // Strand labels are recorded only when the reverse flag is set, because seqType
                // exists only then; each forward match gets labels[7] and each reverse match
                // labels[6].
                if (this.isReverse) {
                    if (!sw.isReverse()) {
                        this.seqType.add(labels[7]);
                    } else {
                        this.isReverse = true;
                        this.seqType.add(labels[6]);
                    }
                }
            }
        }
        if (Resolver.b != 0) {
            SequenceWrapper.a = !SequenceWrapper.a;
        }
    }

    /**
     * Chooses among four layouts, for example six columns for threshold 80 with reverse strands
     * and four for threshold 100 without; it also creates the optional lists, so it must run
     * before rows are added.
     */
    private void initColumnNames(int accuracy) {
        if (accuracy < 100) {
            if (!isReverse) {
                this.columNames = new String[]{labels[19], labels[17], labels[18], labels[20], labels[21]};
            } else {
                this.columNames = new String[]{labels[19], labels[17], labels[16], labels[18], labels[20], labels[21]};
                this.seqType = new ArrayList();
            }
            this.accuracy = new ArrayList();
            return;
        }
        if (!isReverse) {
            this.columNames = new String[]{labels[19], labels[17], labels[20], labels[21]};
        } else {
            this.columNames = new String[]{labels[19], labels[17], labels[16], labels[20], labels[21]};
            this.seqType = new ArrayList();
        }
    }

    @Override
    public String getColumnName(int column) {
        return this.columNames[column];
    }

    @Override
    public int getColumnCount() {
        return this.columNames.length;
    }

    /**
     * A null cell yields an empty tooltip; any other cell shows its toString value.
     */
    public String getToolTip(int i, int j) {
        Object value = getValueAt(i, j);
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    /**
     * A single-sequence search names that sequence, taken from the first sorted match, and a fuzzy
     * search inserts the threshold; for threshold 90 on one sequence the header is labels[13], 90,
     * labels[11], the name, labels[14] and the pattern joined.
     */
    public String getHeaderText() {
        if (this.wasPersisted) {
            return null;
        }
        if (this.multipleSeqs) {
            if (this.accu < 100) {
                return labels[13] + this.accu + labels[15] + this.searchString;
            }
            return labels[12] + this.searchString;
        }
        String sname = ((SequenceWrapper) this.matches.get(0)).getSequenceName();
        if (this.accu < 100) {
            return labels[13] + this.accu + labels[11] + sname + labels[14] + this.searchString;
        }
        return labels[10] + sname + labels[14] + this.searchString;
    }

    @Override
    public int getRowCount() {
        return this.search.size();
    }

    /**
     * The ID list is filled only by the main constructor and is not carried by writeReplace.
     */
    public String getID(int i) {
        return (String) this.IDS.get(i);
    }

    /**
     * Returns the model's own list, which is null when the threshold is 100.
     */
    public List getAccResults() {
        return this.accuracy;
    }

    /**
     * Each branch mirrors one layout from initColumnNames; with threshold 80 and no reverse
     * strands, column 2 is the accuracy. An out-of-range column falls through the earlier checks
     * to the last switch and returns null, and a threshold above 100 also uses that last layout.
     */
    @Override
    public Object getValueAt(int row, int column) {
        // the column layout depends on whether the accuracy and strand columns are shown
        if (this.accu < 100 && this.isReverse) {
            switch (column) {
                case 0:
                    return this.sequenceNames.get(row);
                case 1:
                    return this.search.get(row);
                case 2:
                    return this.seqType.get(row);
                case 3:
                    return this.accuracy.get(row);
                case 4:
                    return this.startPos.get(row);
                case 5:
                    return this.endPos.get(row);
                default:
                    break;
            }
        }
        if (this.accu < 100 && !this.isReverse) {
            switch (column) {
                case 0:
                    return this.sequenceNames.get(row);
                case 1:
                    return this.search.get(row);
                case 2:
                    return this.accuracy.get(row);
                case 3:
                    return this.startPos.get(row);
                case 4:
                    return this.endPos.get(row);
                default:
                    break;
            }
        }
        if (this.accu == 100 && this.isReverse) {
            switch (column) {
                case 0:
                    return this.sequenceNames.get(row);
                case 1:
                    return this.search.get(row);
                case 2:
                    return this.seqType.get(row);
                case 3:
                    return this.startPos.get(row);
                case 4:
                    return this.endPos.get(row);
                default:
                    return null;
            }
        }
        switch (column) {
            case 0:
                return this.sequenceNames.get(row);
            case 1:
                return this.search.get(row);
            case 2:
                return this.startPos.get(row);
            case 3:
                return this.endPos.get(row);
            default:
                break;
        }
        return null;
    }

    /**
     * Copies the threshold and lists from the stored value and rebuilds the column names;
     * multipleSeqs is set true regardless. The strand list is copied only if the reverse flag is
     * already set on this instance at this point.
     */
    public void restoreState(Object o) throws ObjectStreamException {
        PatternSearchTableModelValue val = (PatternSearchTableModelValue) o;
        this.accu = val.accu;
        initColumnNames(this.accu);
        this.sequenceNames = val.sequenceNames;
        this.search = val.search;
        if (this.accu < 100) {
            this.accuracy = val.accuracy;
        }
        if (this.isReverse) {
            this.seqType = val.seqType;
        }
        this.startPos = val.startPos;
        this.endPos = val.endPos;
        this.multipleSeqs = true;
    }

    /**
     * Serialization writes a PatternSearchTableModelValue instead of this model, holding the lists
     * by reference; accuracy and seqType are included only under the same conditions that create
     * them, and matches, IDs and the search string are left out.
     */
    public Object writeReplace() throws ObjectStreamException {
        PatternSearchTableModelValue val = new PatternSearchTableModelValue();
        val.sequenceNames = this.sequenceNames;
        val.search = this.search;
        val.accu = this.accu;
        if (this.accu < 100) {
            val.accuracy = this.accuracy;
        }
        if (this.isReverse) {
            val.seqType = this.seqType;
        }
        val.startPos = this.startPos;
        val.endPos = this.endPos;
        return val;
    }

    /**
     * Acts only when exactly one row is selected; fetches the sequence by that row's ID and sets
     * its selection to the row's start and end. A null fetch does nothing, and a
     * PersistenceException is caught and dropped.
     */
    public void rowsSelected(int[] selectedRows) {
        if (selectedRows.length == 1) {
            int selected = selectedRows[0];
            String id = getID(selected);
            try {
                PersistenceStructure ps = PersistenceModelManager.getInstance().fetch(id);
                if (ps != null) {
                    ((Sequence) ps.getObject()).getSelection().setRegionAndActivePosition(new Region(((Integer) this.startPos.get(selected)).intValue(), ((Integer) this.endPos.get(selected)).intValue()));
                }
            } catch (PersistenceException e) {
            }
        }
    }

    /**
     * Called from the constructor only when the match has the pattern's length, so positions line
     * up. The alphabet becomes protein if either guessed type is labels[3] and DNA otherwise,
     * replacing any alphabet fetched for the first ID. For a 4-symbol pattern with 3 positions
     * that could be identical the result is 0.75, stored as 75.
     */
    public double getAccuracy(String query) {
        Alphabet alphabet = null;
        try {
            if (PersistenceModelManager.getInstance().exists((String) this.IDS.get(0))) {
                alphabet = ((Sequence) PersistenceModelManager.getInstance().fetch((String) this.IDS.get(0))).getAlphabet();
            }
            String seqStringType = AlphabetTools.guessAlphabet(query);
            String searchStringType = AlphabetTools.guessAlphabet(this.searchString);
            if (seqStringType == labels[3] || searchStringType == labels[3]) {
                alphabet = AlphabetTools.getProteinAlphabet();
            } else {
                alphabet = AlphabetTools.getDnaAlphabet();
            }
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
        Sequence actualSequence = null;
        Sequence searchSequence = null;
        // The alphabet type chooses the type under which both the matched string and the pattern
        // are built as sequences.
        if (alphabet.getType() == labels[5]) {
            actualSequence = FactoryManager.getInstance().getSequenceFactory().createSequence(labels[1], query, AlphabetTools.PROTEINTYPE);
            if (searchSequence == null) {
                searchSequence = FactoryManager.getInstance().getSequenceFactory().createSequence(labels[4], this.searchString, AlphabetTools.PROTEINTYPE);
            }
        } else if (alphabet.getType() == labels[2]) {
            actualSequence = FactoryManager.getInstance().getSequenceFactory().createSequence(labels[1], query, labels[2]);
            if (searchSequence == null) {
                searchSequence = FactoryManager.getInstance().getSequenceFactory().createSequence(labels[4], this.searchString, labels[2]);
            }
        } else if (alphabet.getType() == labels[0]) {
            actualSequence = FactoryManager.getInstance().getSequenceFactory().createSequence(labels[1], query, labels[0]);
            if (searchSequence == null) {
                searchSequence = FactoryManager.getInstance().getSequenceFactory().createSequence(labels[4], this.searchString, labels[0]);
            }
        }
        // share of pattern symbols that could be identical to the matched symbols
        byte compared = 0;
        int identical = 0;
        // Walks the pattern's symbols; compared counts them, and compared minus one indexes the
        // same position in the matched sequence.
        MovableByteIterator it = searchSequence.getSymbolIterator(0, this.searchString.length());
        while (it.hasNext()) {
            compared++;
            byte actSearchSymb = it.next();
            byte actualSymb = actualSequence.getResidueIndexAt(compared - 1);
            if (alphabet.couldBeIdentical(actSearchSymb, actualSymb)) {
                identical = (byte) (identical + 1);
            }
        }
        // Fraction of compared pattern positions judged possibly identical, between 0 and 1.
        return ((double) identical) / compared;
    }

}
