package com.zalvevio.genomics.base.algo.multiplex.populate;

import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagListModel;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagValuesModel;

import java.util.List;

/**
 * Population of tag model and values based on some input barcode source.
 */
public class BarcodePopulator
{
    /**
     * Populate two tag model and associated values for both.
     * The internal barcodes of the mate must use the model after the
     * main execution, so there are rules regarding the indexes used
     * for population of the mate part, see {@link #populate(BarcodeSource, MultiPlexingTagListModel, int, MultiPlexingTagValuesModel)}.
     * @param modelMain tag model for the main execution
     * @param modelMate tag model for the mate execution
     * @param values values describing the barcodes associated with the tag models
     * @return true if either tag model contains barcodes
     */
    public static boolean populate(BarcodeSource source, final MultiPlexingTagListModel modelMain, final MultiPlexingTagListModel modelMate, MultiPlexingTagValuesModel values)
    {
        // The main model is written first, from barcode index 0.
        boolean anyPresent = populate(source, modelMain, values);
        // Mate barcode lists go right after the main ones. For example, with 2 main barcodes the
        // mate's lists are written at indices 2 and 3.
        final int startBarcodeIndex = modelMain.getBarcodesCount();
        // Uses |= rather than || so the mate model is still populated when the main model already
        // had barcodes.
        anyPresent |= populate( source, modelMate, startBarcodeIndex, values);
        return anyPresent;
    }

    /**
     * Populate the internal barcodes of a tag model and values based on the registered/active barcodes.
     * @param model to be populated, already containing the barcode definitions. The sequences may be absent.
     * @param values values to write populated value to.
     * @return true if the model contains barcodes
     * @param source Source for barcodes
     */
    public static boolean populate(BarcodeSource source, final MultiPlexingTagListModel model, MultiPlexingTagValuesModel values)
    {
        return populate(source, model, 0, values);
    }

    /**
     * Populate the internal barcodes of a tag model and values based on the registered/active barcodes. Model barcode values may be absent,
     * but values must have the right number of barcode value lists.
     * @param model Model containing the barcode definitions. The sequences may be absent.
     * @param startBarcodeIndex barcode index in the values at which to start writing
     * @param values values to write populated value to.
     * @return true if the model contains barcodes
     * @param source source registry of barcodes.
     */
    public static boolean populate(BarcodeSource source, final MultiPlexingTagListModel model, int startBarcodeIndex, MultiPlexingTagValuesModel values)
    {
        // A model without barcodes leaves values untouched and reports false.
        if( model.containsBarcode() )
        {
            final List<String> names = source.getAllNames();
            // Names are set on every populating call, so the mate call sets the same source names
            // again.
            values.setNames( names );
            for (int i = 0; i < model.getBarcodesCount(); i++)
            {
                // Source column and values index are the same, so the source must expose columns
                // for both models under these combined indices.
                final int index = startBarcodeIndex + i;
                final List<String> barcodes = source.getAllBarcodes(index);
                values.setBarcodes(index, barcodes);
            }
            return true;
        }
        return false;
    }


}
