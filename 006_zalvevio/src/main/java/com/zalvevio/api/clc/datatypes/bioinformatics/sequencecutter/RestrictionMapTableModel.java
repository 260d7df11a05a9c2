/*
 * Presents one row per CutterAndSites entry, showing the sequence, enzyme data, cut-site count and
 * a text list of cut positions. fillPos turns each entry's hits into a sorted, comma-separated
 * position string in positions. initPositionsTableEntries then splits those strings into the
 * multi-value cells that column 6 returns. Both arrays are indexed by row, so they must be rebuilt
 * whenever the list changes. Serialization keeps the list and the position strings, and
 * restoreState recreates the cells from the strings.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.tools.NumberString;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.base.util.table.MultiValueTableCellNumberStrings;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class implements a tablemodel for presenting a table with a list of
 * SequenceCutters on an enzyme map together with their positions in the
 * sequence.
 */
public class RestrictionMapTableModel extends RepaintableTableModel implements Replaceable, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {
    private static final long serialVersionUID = 8397050556040345974L;
    private List<CutterAndSites> listOfCutterAndSites;
    /**
     * One position string per row, in the same order as listOfCutterAndSites.
     */
    private NumberString[] positions;
    /**
     * Cells derived from positions and returned by getValueAt for column 6.
     */
    private MultiValueTableCellNumberStrings[] positionsTableEntries;

    public RestrictionMapTableModel() {
    }

    public RestrictionMapTableModel(List<CutterAndSites> cutterAndSites) {
        // The ArrayList copy lets addEnzymes append without touching the caller's list.
        listOfCutterAndSites = new ArrayList<CutterAndSites>(cutterAndSites);
        fillPos();
    }

    public void addEnzymes(List<CutterAndSites> newCaS) {
        // Appends the new entries and then recomputes the strings and cells for every row.
        listOfCutterAndSites.addAll(newCaS);
        fillPos();
    }

    public String getHeaderText(){
        return "Restriction sites table";
    }

    private void initPositionsTableEntries() {
        // Splits on ", ", the separator fillPos writes, so each position keeps its brackets and
        // becomes its own NumberString.
        positionsTableEntries = new MultiValueTableCellNumberStrings[positions.length];
        for (int row = 0; row < positions.length; row++) {
            final List<NumberString> numberStrings = new ArrayList<NumberString>();
            for (final String string : positions[row].getString().split(", ")) {
                numberStrings.add(new NumberString(string));
            }
            positionsTableEntries[row] = new MultiValueTableCellNumberStrings(numberStrings);
        }
    }

    private void fillPos() {
        int plusStrandCutPos = -1;
        List<Triple<String, Integer, String>> posList = new ArrayList<Triple<String, Integer, String>>();
        // One slot per entry; lineCount fills the slots in list order.
        positions = new NumberString[listOfCutterAndSites.size()];
        int lineCount = 0;

        // loop over enzymes
        for (CutterAndSites hit : listOfCutterAndSites) {
            List<RestrictionHit> hitList = hit.positions;
            SequenceCutter sc = hit.cutter;

            // reset postition list
            posList.clear();

            // go through hits of one enzyme (regular or corrected for circular sequences)
            for (RestrictionHit h : hitList) {
                String pre = "";
                String post = "";
                // hit on + strand
                if (h.isOnPosStrand()) {
                    // get cutting positions on plus strand
                    int[] cut5pos = sc.getCutsOnPlusStrand();
                    // On the plus strand, several cuts per site are wrapped as a group: the first
                    // position gets "(" and the last gets ")", which gives "(10, 14)" after
                    // joining.
                    if (cut5pos.length > 1) {
                        pre = "(";
                    }

                    // cycle over positions and check for circular sequence correction
                    for (int i = 0; i < cut5pos.length; i++) {
                        // A cut past the sequence end wraps to the start. For example, hit 995
                        // plus offset 5 gives 1000, and with length 998 that becomes 2.
                        plusStrandCutPos = h.getPos() + cut5pos[i];
                        if (plusStrandCutPos > hit.sequenceLength) {
                            plusStrandCutPos -= hit.sequenceLength;
                        }

                        // update brackets
                        if (i > 0) {
                            pre = "";
                        }
                        if (i == cut5pos.length - 1 & cut5pos.length > 1) {
                            post = ")";
                        }
                        posList.add(Triple.of(pre, plusStrandCutPos, post));
                    }
                    // hit on - strand
                } else {
                    // get cutting positions on minus strand
                    int[] cut3pos = sc.getCutsOnMinusStrand();

                    // cycle over positions in reverse order and check for circular sequence correction
                    for (int i = cut3pos.length - 1; i >= 0; i--) {
                        // A minus-strand hit is mapped onto plus-strand coordinates from the far
                        // end of the pattern. For example, hit 100 with pattern length 6 and
                        // offset 1 gives 105.
                        plusStrandCutPos = h.getPos() + sc.getPattern().length() - cut3pos[i];
                        if (plusStrandCutPos > hit.sequenceLength) {
                            plusStrandCutPos -= hit.sequenceLength;
                        }

                        // Minus-strand positions are written in square brackets, so a single cut
                        // gives "[105]". With several cuts the loop runs from the last index down,
                        // so the first written gets "([" and the last gets "])".
                        if (cut3pos.length > 1 & i == cut3pos.length - 1) {
                            pre = "([";
                        } else {
                            pre = "[";
                        }

                        if (i == 0 & cut3pos.length > 1) {
                            post = "])";
                        } else {
                            post = "]";
                        }
                        posList.add(Triple.of(pre, plusStrandCutPos, post));
                    }
                }
            }

            // sort by cut position
            Collections.sort(posList, new Comparator<Triple<String, Integer, String>>() {
                @Override
                public int compare(Triple<String, Integer, String> o1, Triple<String, Integer, String> o2) {
                    // Orders by position only; each bracket pair travels with its own number. For
                    // example, a plus hit at 30 and a minus hit at 12 give "[12], 30".
                    return o1.middle() - o2.middle();
                }
            });

            // build line with position string
            StringBuilder line = new StringBuilder();
            for (Triple<String, Integer, String> triple : posList) {
                // Puts the separator only between entries, so a row with no hits gets an empty
                // string.
                if (0 < line.length()) {
                    line.append(", ");
                }
                line.append(triple.left()).append(triple.middle()).append(triple.right());
            }

            positions[lineCount++] = new NumberString(line.toString());
        }
        initPositionsTableEntries();
    }

    public String getColumnName(int col) {
        return columNames[col];
    }

    /**
     * Order matches the cases in getValueAt and getColumnClass.
     */
    private String[] columNames = { "Sequence", "Name", "Pattern", "Length", "Overhang", "Number of cut sites", "Cut position(s)" };

    public int[] getColumnSizes() {
        // One entry per column, in the same order as columNames, with the position list weighted
        // widest.
        return new int[] { 2, 1, 1, 1, 1, 1, 5 };
    }

    public String getDescription(int row, int col) {
        String tooltip = "";
        String tmp = "";

        switch (col) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            tooltip = String.valueOf(getValueAt(row, col));
            break;
        case 6:
            // Builds an HTML tooltip that breaks after every tenth position. For example, 25
            // positions give lines of 10, 10 and 5.
            tmp = getValueAt(row, col).toString();
            String[] tmpArray = tmp.split(", ");
            StringBuffer hitsPos = new StringBuffer();
            hitsPos.append("<html>");
            int cnt = 1;
            for (int i = 0; i < tmpArray.length - 1; i++) {
                if (cnt % 10 == 0) {
                    hitsPos.append(tmpArray[i] + ",<br>");
                    cnt = 1;
                } else {
                    hitsPos.append(tmpArray[i] + ", ");
                    cnt++;
                }
            }
            hitsPos.append(tmpArray[tmpArray.length - 1] + "</html>");
            tooltip = hitsPos.toString();
            break;
        }

        return tooltip;
    }

    public String getToolTip(int colIndex) {
        String desc = "";

        switch (colIndex) {
        case 0:
            desc = "The name of the sequence where the restriction site is located";
            break;
        case 1:
            desc = "The name of the enzyme";
            break;
        case 2:
            desc = "The enzyme's recognition pattern";
            break;
        case 3:
            desc = "The restriction site length";
            break;
            case 4:
                desc = "States if the enzyme effects a 3', 5' or blunt overhang";
                break;
        case 5:
            desc = "The number of restriction sites where this enzyme cuts";
            break;
        case 6:
            desc = "<html>A list of the positions of the restriction sites on the sequence.<br>A squared bracket refers to a recognition pattern on the minus strand,<br>whereas a normal bracket refers to an enzyme which cuts more than once at a single restriction site.<br>No bracket at all means the recognition pattern is located on the plus strand.</html>";
            break;
        }

        return desc;
    }

    public int getColumnCount() {
        return columNames.length;
    }

    public int getRowCount() {
        return listOfCutterAndSites.size();
    }

    public Object getValueAt(int row, int col) {
        // A row outside the list size throws from List.get.
        CutterAndSites hit = listOfCutterAndSites.get(row);
        SequenceCutter sc = hit.cutter;

        switch (col) {
        case 0:
            return hit.sequenceName;
        case 1:
            return sc.getName();
        case 2:
            return sc.getPattern();
        case 3:
            return sc.getPattern().length();
        case 4:
            // The first matching check wins, so a cutter that can yield both a 3' and a 5'
            // overhang shows "3'".
            if (sc.canYield3Overhang()) {
                return "3'";
            } else if (sc.canYield5Overhang()) {
                return "5'";
            } else if (sc.canYieldBluntEnd()) {
                return "Blunt";
            } else {
                return " ERROR ";
            }
        case 5:
            // Counts hits, not cut positions, so a site that is cut twice counts once but lists
            // two positions.
            return hit.positions.size();
        case 6:
            return positionsTableEntries[row];
        default:
            return null;
        }
    }

    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
        case 0:
            return String.class;
        case 1:
            return String.class;
        case 2:
            return String.class;
        case 3:
            return Integer.class;
        case 4:
            return String.class;
        case 5:
            return Integer.class;
        case 6:
            return MultiValueTableCellNumberStrings.class;
        default:
            // Any column index other than 0 to 6 throws.
            throw new IllegalStateException("Missing implementation for getColumnClass(" + columnIndex + ")");
        }
    }

    public void restoreState(Object value) throws ObjectStreamException {
        RestrictionTableModelValue rm = (RestrictionTableModelValue) value;
        // initiate positions
        positions = new NumberString[rm.positions.length];
        for (int i = 0; i < rm.positions.length; i++) {
            positions[i] = new NumberString(rm.positions[i]);
        }

        listOfCutterAndSites = rm.cutHitList;
        initPositionsTableEntries();
    }

    public Object writeReplace() throws ObjectStreamException {
        RestrictionTableModelValue rm = new RestrictionTableModelValue();

        // Only the position text is stored, because positionsTableEntries can be recreated from
        // it.
        rm.positions = new String[positions.length];
        for (int i = 0; i < positions.length; i++) {
            NumberString ns = positions[i];
            rm.positions[i] = ns.getString();
        }

        rm.cutHitList = listOfCutterAndSites;
        return rm;
    }

    @Override
    public boolean canFilterDouble(int filterableTableEntryColumnIndex) {
        // Only the position column accepts number filters.
        if (filterableTableEntryColumnIndex == 6) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canFilterString(int filterableTableEntryColumnIndex) {
        if (filterableTableEntryColumnIndex == 6) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canfilterRegion(int filterableTableEntryColumnIndex) {
        // Region filtering is not offered for any column, since both branches return false.
        if (filterableTableEntryColumnIndex == 6) {
            return false;
        } else {
            return false;
        }
    }
}
