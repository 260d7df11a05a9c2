/*
 * Writes the tag layout of a demultiplexing setup into a history entry, one parameter per tag
 * captioned by its position. The public methods choose caption prefixes for single or paired reads
 * and delegate to one private loop. That loop writes default barcode tags as their value lists,
 * with sample names where the counts agree, and other tags as plain-text descriptions. Barcode
 * value lists are indexed across both reads, so the mate's indexing continues after the first
 * read's barcode count.
 */
package com.zalvevio.api.clc.util.multiplexing;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;

public class MultiPlexingHistoryTools {


    public static void addTagHistory(HistoryEntry target, MultiPlexingTagListModel tagListModel, MultiPlexingTagListModel mateTagListModel, boolean paired) {
        MultiPlexingTagValuesModel valuesModel = MultiPlexingTagValuesModel.createEmpty();
        addTagHistory(target, tagListModel, mateTagListModel, valuesModel, paired);
    }

    public static void addTagHistory(HistoryEntry target, MultiPlexingTagListModel tagListModel, MultiPlexingTagListModel mateTagListModel, MultiPlexingTagValuesModel valuesModel, boolean paired) {
        String tag;
        if (paired) {
            tag = "First read tag ";
        } else {
            tag = "Tag ";
        }
        addTagHistory(target, tagListModel, valuesModel, tag, 0);

        if (paired) {
            // The mate's barcode tags start after the first read's, e.g. two barcode tags on read
            // one make the mate's first barcode tag use value list 2.
            addTagHistory(target, mateTagListModel, valuesModel, "Second read tag ", tagListModel.getBarcodesCount());
        }
    }


    private static void addTagHistory(HistoryEntry target, MultiPlexingTagListModel tagListModel, MultiPlexingTagValuesModel valuesModel, String tagPrefix, int barcodeOffset) {
        int currentBarcodeIndex = barcodeOffset;
        List<String> names = valuesModel.getNames();

        for (int i = 0; i < tagListModel.getSize(); i++) {
            MultiPlexingByTagLinker linker = tagListModel.getLinker(i);

            String desc;

            // Only the default barcode type with values present gets a value list; everything else
            // uses the generic description branch.
            if (linker.isBarcode() && valuesModel.hasBarcodeValues() && MultiPlexingByTagLinker.DefaultLinkerType.MULTIPLEX_BARCODE == linker.getType()) {

                List<String> barcodes = valuesModel.getBarcodes(currentBarcodeIndex);

                // Names pair with barcodes by position only when both lists have equal length;
                // otherwise bare barcodes are written.
                boolean useNames = names.size() == barcodes.size();

                StringBuilder sb = new StringBuilder();
                sb.append("Barcodes: ");
                for (int j = 0; j < barcodes.size(); j++) {
                    String barcodeJ = barcodes.get(j);
                    if (useNames) {
                        String nameJ = names.get(j);
                        sb.append(nameJ);
                        // The barcode is added only if the name lacks it: name "S1" with "ACGT"
                        // gives "S1 - ACGT", while "S1_ACGT" stays as is.
                        if (!(nameJ.contains(barcodeJ))) {
                            sb.append(" - ");
                            sb.append(barcodeJ);
                        }
                    } else {
                        sb.append(barcodeJ);
                    }
                    if (j < barcodes.size() - 1) {
                        sb.append(", ");
                    }
                }

                desc = sb.toString();
                //Caption: Tag 1, Description: Barcodes: BC1, BC2, BC3
                target.addParameterEntry(tagPrefix + (i + 1), desc);
                // Advanced only on barcode tags, so each barcode tag reads the next value list.
                currentBarcodeIndex++;

            } else {
                desc = linker.getHistoryDescription();
                // Linker descriptions are HTML, which is stripped for the history text.
                target.addParameterEntry(tagPrefix + (i + 1), StringTools.removeHtml(desc));
            }
        }
    }
}
