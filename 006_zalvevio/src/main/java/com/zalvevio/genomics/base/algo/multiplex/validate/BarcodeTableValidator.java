/*
 * Checks a barcode mapping table, where each row holds one or more barcode cells and a sample
 * name, and records each problem against the cell it concerns. The column-count checks return a
 * message or null before any contents are read. validateContents walks the rows in order through a
 * BarcodeTableContentsAccessor, checks each barcode with checkBarcode and each trimmed name with
 * checkName, then flags a row whose full barcode combination or name equals an earlier row's.
 * Violations go into an insertion-ordered map keyed by cell, which ValidationResult wraps for
 * per-cell lookup and comparison. The ClcTableModel overload adapts the table so that barcodes sit
 * in columns 0 to n-1 and the name in column n.
 */
package com.zalvevio.genomics.base.algo.multiplex.validate;

import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagValuesModel;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.genomics.base.algo.multiplex.tabular.TabularValueUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class BarcodeTableValidator
{
    /**
     * Returns null when the table has at least numberOfBarcodes + 1 columns, otherwise a message;
     * for example, 2 barcodes and 2 columns give "File should contain 3 columns (2 barcodes and
     * name), got 2. ".
     */
    public static String checkValidTabular(ClcTableModel tm, int numberOfBarcodes) {
        int actualColumnCount = tm.getColumnCount();
        int expectedColumnCount = numberOfBarcodes + 1;
        if (actualColumnCount < expectedColumnCount) {
            StringBuilder sb = new StringBuilder();
            sb.append("File should contain " + expectedColumnCount + " columns ");
            sb.append("(").append(numberOfBarcodes).append(" barcode").append((numberOfBarcodes > 1) ? "s" : "");
            sb.append(" and name)");
            sb.append(", got ").append(actualColumnCount).append(". ");
            return sb.toString();

        } else {
            return null;
        }
    }

    /**
     * Uses the same column test as checkValidTabular, so extra columns pass here too; only the
     * wording, with "at least", differs.
     */
    public static String checkValidTabularMinColumns(ClcTableModel tm, int numberOfBarcodes) {
        int actualColumnCount = tm.getColumnCount();
        int expectedColumnCount = numberOfBarcodes + 1;
        if (actualColumnCount < expectedColumnCount) {
            StringBuilder sb = new StringBuilder();
            sb.append("File should contain at least " + expectedColumnCount + " columns ");
            sb.append("(").append(numberOfBarcodes).append(" barcode").append((numberOfBarcodes > 1) ? "s" : "");
            sb.append(" and name)");
            sb.append(", got ").append(actualColumnCount).append(". ");
            return sb.toString();

        } else {
            return null;
        }
    }

    /**
     * Hides where the barcodes and the name sit in a row, so validateContents can handle layouts
     * other than barcodes-then-name; barcodeIndex runs from 0 to getNumberOfBarcodes() - 1.
     */
    public static interface BarcodeTableContentsAccessor
    {
        public int getRowCount();

        public String getValueAt(int rowIndex, int columnIndex);

        public int getNumberOfBarcodes();

        public int getBarcodeColumnIndex(int barcodeIndex);

        public int getNameColumnIndex();

        public int getExpectedBarcodeLength(int barcodeIndex);

    }

    public static ValidationResult validateContents(BarcodeTableContentsAccessor contentsAccessor) {
        int rowCount = contentsAccessor.getRowCount();

        int numberOfBarcodes = contentsAccessor.getNumberOfBarcodes();
        int nameColumnIndex = contentsAccessor.getNameColumnIndex();

        // A LinkedHashMap keeps violations in the order they were found, which is the order
        // getViolations returns; a later put for the same cell replaces the earlier violation.
        Map<CellKey, Violation> keyToViolation = new LinkedHashMap<>();
        // Gets one entry per row, even when some barcodes were invalid, so a list index equals the
        // row index used in messages.
        List<List<String>> barcodeCombinations = new ArrayList<>();

        List<String> names = new ArrayList<>();
        for (int i = 0; i < rowCount; ++i) {

            // Holds only the barcodes that passed checkBarcode; a list shorter than
            // numberOfBarcodes means the row is left out of the uniqueness test.
            List<String> incomingBarcodes = new ArrayList<>(numberOfBarcodes);
            for (int j = 0; j < numberOfBarcodes; ++j) {

                final int ii = i;
                final int jj = j;

                int barcodeIndex = contentsAccessor.getBarcodeColumnIndex(jj);
                String bc = contentsAccessor.getValueAt(ii, barcodeIndex);

                int expectedLength = contentsAccessor.getExpectedBarcodeLength(jj);

                // A null result means the barcode is valid; an invalid cell is recorded at its
                // real column index from the accessor.
                String validateBarcodeMessage = BarcodeTableValidator.checkBarcode(bc, expectedLength);
                if (validateBarcodeMessage != null) {
                    keyToViolation.put(new CellKey(ii, barcodeIndex),
                        new Violation(validateBarcodeMessage, ViolationType.INVALID_BARCODE));
                } else {
                    incomingBarcodes.add(bc);
                }
            }

            // Only rows whose barcodes are all valid are compared. indexOf relies on List.equals,
            // so order matters: [AC, GT] and [GT, AC] are different combinations. Example: if rows
            // 0 and 2 both hold [AC, GT], row 2 gets "Barcode is the same as in a previous row
            // (1)", because the reported row is 1-based.
            if (incomingBarcodes.size() == numberOfBarcodes) {
                int indexOfPreviousRowWithSameBarcodes = barcodeCombinations.indexOf(incomingBarcodes);
                if (indexOfPreviousRowWithSameBarcodes >= 0) {
                    String msg = "Barcode is the same as in a previous row ("
                        + (indexOfPreviousRowWithSameBarcodes + 1) + ")";

                    Violation violation = new Violation(msg, ViolationType.NON_UNIQUE_BARCODE);
                    // Marks the cells (i, 0) to (i, n-1) with one shared Violation instance.
                    for (int j = 0; j < numberOfBarcodes; ++j) {
                        keyToViolation.put(new CellKey(i, j), violation);
                    }
                }
            }
            // Added even when the list is incomplete; a shorter list can never equal a full-length
            // one, so it never produces a false duplicate match.
            barcodeCombinations.add(incomingBarcodes);

            // Trimming comes first, so a null or whitespace-only cell becomes "" and is reported
            // as an empty name; duplicates are also compared on the trimmed text.
            String name = StringUtils.trimToEmpty(contentsAccessor.getValueAt(i, nameColumnIndex));
            String validateNameMessage = BarcodeTableValidator.checkName(name);
            if (validateNameMessage != null) {
                keyToViolation.put(new CellKey(i, nameColumnIndex),
                    new Violation(validateNameMessage, ViolationType.INVALID_NAME));
            } else {
                // The comparison is case-sensitive String.equals, and the first matching earlier
                // row is the one reported, numbered from 1.
                int indexOfPreviousRowWithSameName = names.indexOf(name);
                if (indexOfPreviousRowWithSameName >= 0) {
                    String msg = "Name is the same as in a previous row ("
                        + (indexOfPreviousRowWithSameName + 1) + ")";

                    Violation violation = new Violation(msg, ViolationType.NON_UNIQUE_NAME);
                    keyToViolation.put(new CellKey(i, nameColumnIndex), violation);
                }
            }

            // Added whether or not the name was valid, which keeps the index into names equal to
            // the row index and the reported previous row number correct.
            names.add(name);

        }

        return new ValidationResult(keyToViolation);
    }

    /**
     * Supplies the required length for each barcode position, so the ClcTableModel overload does
     * not depend on how lengths are configured.
     */
    public static interface ExpectedLengthSource
    {
        public int getExpectedBarcodeLength(int barcodeIndex);
    }

    public static ValidationResult validateContents(ClcTableModel tm, int numberOfBarcodes,
        ExpectedLengthSource lengthSource) {
        BarcodeTableContentsAccessor contentsAccessor =
            new IncomingTableModelAsContentsAccessor(tm, numberOfBarcodes, lengthSource);
        return validateContents(contentsAccessor);
    }

    /**
     * Maps barcode position j to column j and puts the name in column numberOfBarcodes; a table
     * with 2 barcodes reads columns 0 and 1 as barcodes and column 2 as the name.
     */
    private static class IncomingTableModelAsContentsAccessor implements BarcodeTableContentsAccessor
    {

        private final ClcTableModel tm;
        private final int numberOfBarcodes;
        private final ExpectedLengthSource lengthSource;

        public IncomingTableModelAsContentsAccessor(ClcTableModel tm, int numberOfBarcodes,
            ExpectedLengthSource lengthSource) {
            this.tm = tm;
            this.numberOfBarcodes = numberOfBarcodes;
            this.lengthSource = lengthSource;
        }

        @Override
        public int getRowCount() {
            return tm.getRowCount();
        }

        @Override
        public int getNumberOfBarcodes() {
            return numberOfBarcodes;
        }

        @Override
        public int getBarcodeColumnIndex(int barcodeIndex) {
            return barcodeIndex;
        }

        @Override
        public int getExpectedBarcodeLength(int barcodeIndex) {
            return lengthSource.getExpectedBarcodeLength(barcodeIndex);
        }

        @Override
        public int getNameColumnIndex() {
            return numberOfBarcodes;
        }

        @Override
        public String getValueAt(int rowIndex, int columnIndex) {
            // Conversion to String is delegated to TabularValueUtils; a null result becomes
            // "Barcode must be a string." for a barcode cell and an empty name for the name cell.
            return TabularValueUtils.getStringValue(tm, rowIndex, columnIndex);
        }
    }

    /**
     * Acts as a value key for the violation map: equal row and column give equal keys and hashes,
     * so a lookup with a newly built CellKey finds the existing entry.
     */
    private static class CellKey
    {
        private final int rowIndex;
        private final int columnIndex;

        public CellKey(int rowIndex, int columnIndex) {
            this.rowIndex = rowIndex;
            this.columnIndex = columnIndex;
        }

        @Override
        public int hashCode() {
            return Objects.hash(rowIndex, columnIndex);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CellKey) {
                CellKey that = (CellKey)obj;
                return this.rowIndex == that.rowIndex && this.columnIndex == that.columnIndex;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "(" + rowIndex + "," + columnIndex + ")";
        }
    }

    public enum ViolationType
    {
        INVALID_BARCODE, INVALID_NAME, NON_UNIQUE_BARCODE, NON_UNIQUE_NAME,
    }

    /**
     * An immutable message and type pair; because the constructor is private, only code inside
     * BarcodeTableValidator can create instances.
     */
    public static class Violation
    {
        private final String message;
        private final ViolationType violationType;

        private Violation(String message, ViolationType violationType) {
            if (message == null) {
                throw new IllegalArgumentException("The message cannot be null");
            }

            if (violationType == null) {
                throw new IllegalArgumentException("The violation type cannot be null");
            }

            this.message = message;
            this.violationType = violationType;
        }

        public String getMessage() {
            return message;
        }

        public ViolationType getViolationType() {
            return violationType;
        }

        /**
         * Compares message and type by value; passing null throws NullPointerException, because
         * that.message is dereferenced.
         */
        public boolean isSameAs(Violation that) {
            return this.message.equals(that.message)
                && this.violationType.equals(that.violationType);
        }
    }

    /**
     * Keeps the map reference it is given without copying it; getViolations returns a new list in
     * the order the violations were found.
     */
    public static class ValidationResult
    {

        private final Map<CellKey, Violation> keyToViolation;

        public ValidationResult(Map<CellKey, Violation> keyToViolation) {
            this.keyToViolation = keyToViolation;
        }

        public List<Violation> getViolations() {
            return new ArrayList<>(keyToViolation.values());
        }

        public boolean hasViolations() {
            return keyToViolation.size() > 0;
        }

        /**
         * Returns null when the cell has no violation.
         */
        public Violation getViolation(int rowIndex, int columnIndex) {
            CellKey cellKey = new CellKey(rowIndex, columnIndex);
            return keyToViolation.get(cellKey);
        }

        /**
         * Returns true when both results flag the same cells with equal messages and types;
         * discovery order is ignored because Set.equals does not depend on order. The key-set
         * check guarantees rhs is non-null inside the loop.
         */
        public boolean isSameContentsAs(ValidationResult that) {

            if (!this.keyToViolation.keySet().equals(that.keyToViolation.keySet())) {
                return false;
            }

            for (Map.Entry<CellKey, Violation> entry : this.keyToViolation.entrySet()) {
                CellKey key = entry.getKey();
                Violation lhs = entry.getValue();

                Violation rhs = that.keyToViolation.get(key);

                if (!lhs.isSameAs(rhs)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Checks run in order, type first (null fails instanceof), then the DNA alphabet, then exact
     * length, and the first failure wins. Example: "ACG" with expectedLength 4 yields "Barcode
     * must be a valid sequence of 4 nucleotides, got 3 (for ACG).".
     */
    public static String checkBarcode(Object o, int expectedLength) {
        if (!(o instanceof String)) { // this will also check for null sequences

            return "Barcode must be a string.";

        } else {

            String s = (String)o;
            // A non-null return is treated as a description of the offending content and appended
            // to the message.
            String error = AlphabetTools.verifyToAlphabet(s, AlphabetTools.getDnaAlphabet(), false);
            if (error != null) {

                return "Sequence contains invalid base: " + error;

            } else {

                final int actualLength = s.length();
                if (actualLength != expectedLength) {
                    return "Barcode must be a valid sequence of " + expectedLength + " nucleotides, got " + actualLength + " (for " + s + ").";
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * An empty string is rejected, and a non-empty name fails if it contains any entry of
     * MultiPlexingTagValuesModel.SPECIAL_CHARACTERS. The first match in iteration order is named
     * in the message, and whitespace is not trimmed here.
     */
    public static String checkName(Object o) {

        if (!(o instanceof String)) {

            return "Name must be a string";

        } else {

            String s = (String)o;

            if (s.length() > 0){

                Collection<String> separators = MultiPlexingTagValuesModel.SPECIAL_CHARACTERS;
                for (String separator : separators) {
                    if (s.contains(separator)) {
                        return "Name contains invalid character (" + separator + ")";
                    }
                }

                return null;

            } else {

                return "Name cannot be empty";
            }
        }
    }
}
