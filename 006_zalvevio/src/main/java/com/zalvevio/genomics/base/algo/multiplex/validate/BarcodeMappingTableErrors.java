/*
 * Builds user-facing summary messages for mappings dropped because their barcode combinations or
 * names repeat. Each describer appends the total count and one sample element, taken from the
 * start of the collection's iterator. It uses ", e.g. " before the sample when there are several,
 * and ": " when there is exactly one.
 */
package com.zalvevio.genomics.base.algo.multiplex.validate;

import java.util.Collection;
import java.util.List;

public class BarcodeMappingTableErrors
{
    public static final String NON_UNIQUE_BARCODES_PREFIX = "Mappings were ignored because the barcodes were not unique: ";
    public static final String NON_UNIQUE_NAMES_PREFIX = "Mappings were ignored because the barcodes were not unique: ";
    public static final String INVALID_BARCODE_PREFIX = "Barcode is not a valid sequence: ";
    public static final String INVALID_BARCODE_LENGTH_PREFIX = "Barcode must be a valid sequence of ";

    public static String describeNonUniqueBarcodes(int ignoredCount, Collection<List<String>> nonUniqueSequences) {
        StringBuilder sb = new StringBuilder();
        sb.append(NON_UNIQUE_BARCODES_PREFIX);
        sb.append(ignoredCount).append(" in total");
        // The collection must not be empty, because next() on an empty iterator throws
        // NoSuchElementException instead of producing a message.
        List<String> any = nonUniqueSequences.iterator().next();
        if (nonUniqueSequences.size() > 1) {
            sb.append(", e.g. ");
        } else {
            sb.append(": ");
        }
        // Example: ignoredCount 4 and a single entry [ACGT, TTAA] append "4 in total: ACGT-TTAA".
        sb.append(String.join("-", any));
        return sb.toString();
    }

    public static String describeNonUniqueNames(int ignoredCount, Collection<String> nonUniqueNames) {
        StringBuilder sb = new StringBuilder();
        sb.append(NON_UNIQUE_NAMES_PREFIX);
        sb.append(ignoredCount).append(" in total");
        String any = nonUniqueNames.iterator().next();
        if (nonUniqueNames.size() > 1) {
            sb.append(", e.g. ");
        } else {
            sb.append(": ");
        }
        sb.append(any);
        return sb.toString();
    }

}
