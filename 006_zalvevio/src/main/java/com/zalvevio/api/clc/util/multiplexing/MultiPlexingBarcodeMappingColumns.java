/*
 * Maps between barcode indices and barcode table column captions. A lone barcode uses plain
 * "Barcode", several use "Barcode 1", "Barcode 2" and so on, and getBarcodeIndexOrFail parses a
 * caption back to its zero-based index.
 */
package com.zalvevio.api.clc.util.multiplexing;

public class MultiPlexingBarcodeMappingColumns {
    /**
     * The column name of the column with the names of the samples/barcodes
     */
    public static final String NAME_COLUMN_CAPTION = "Name";

    public static final String BARCODE_COLUMN_CAPTION = "Barcode";

    public static String getBarcodeColumnName(int barcodeIndex, int barcodesCount) {
        // Example: index 0 of 1 gives "Barcode"; index 1 of 3 gives "Barcode 2".
        if (barcodesCount == 1) {
            return BARCODE_COLUMN_CAPTION;
        }

        return getBarcodeColumnNameWhenMultiple(barcodeIndex);
    }

    public static String getBarcodeColumnNameWhenMultiple(int barcodeIndex) {
        return BARCODE_COLUMN_CAPTION + " " + (barcodeIndex + 1);
    }

    public static int getBarcodeIndexOrFail(String columnName) throws IllegalArgumentException {
        if (!columnName.startsWith(BARCODE_COLUMN_CAPTION)) {
            throw new IllegalArgumentException("Column does not refer to barcodes: " + columnName);
        }

        if (BARCODE_COLUMN_CAPTION.equals(columnName)) {
            return 0;
        }

        // Skips the caption and one separating character; "Barcodes" leaves an empty suffix and
        // fails parsing.
        String suffix = columnName.substring(BARCODE_COLUMN_CAPTION.length() + 1);

        int barcodeNumber;
        try {
            barcodeNumber = Integer.parseInt(suffix);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Failed to parse suffix " + suffix, e);
        }
        // Captions are one-based, so "Barcode 3" yields index 2.
        return barcodeNumber - 1;
    }
}
