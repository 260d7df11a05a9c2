/*
 * Builds a DemultiplexTable from MultiPlexTags, with one row per name in the values model. Columns
 * are laid out in this order: the first model's barcodes, the second model's barcodes, the name
 * column, then any auxiliary columns. Barcode values for the second model are read at value
 * indices offset by the first model's barcode count. A mismatch in barcode column count or
 * auxiliary column layout aborts with a DemultiplexTableException.
 */
package com.zalvevio.genomics.base.algo.multiplex.table;

import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagListModel;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagValuesModel;
import com.zalvevio.genomics.base.algo.multiplex.MultiPlexTags;
import com.zalvevio.genomics.base.workflow.multiplex.MultiPlexAuxiliaryValue;
import com.zalvevio.genomics.base.workflow.multiplex.MultiPlexAuxiliaryValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Factory for demultiplexed table
 */
public class DemultiplexTableFactory
{
    public static DemultiplexTable createTable(MultiPlexTags source) throws DemultiplexTableException
    {
        final MultiPlexingTagListModel tagListModel1 = source.getModel1();
        final MultiPlexingTagListModel tagListModel2 = source.getModel2();
        final MultiPlexingTagValuesModel valuesModel = source.getValuesModel();
        final int barcodesCount1 = tagListModel1.getBarcodesCount();
        final int barcodesCount2 = tagListModel2.getBarcodesCount();
        final int barcodesCount = barcodesCount1 + barcodesCount2;
        final List<String> barcodeColumnNames = source.getBarcodeColumns();
        // The column names must cover both models' barcodes: with 2 and 1 barcodes there must be
        // exactly 3 names, otherwise no table is built.
        if( barcodeColumnNames.size() != barcodesCount )
        {
            // Integrity check
            throw new DemultiplexTableException("Barcode column names should match expected number of barcodes, got " + barcodeColumnNames.size() + " vs " + barcodesCount);
        }
        final List<String> columns = new ArrayList<String>(barcodesCount + 1); // +1 for name column

        // Barcode columns take positions 0 to barcodesCount-1, so each barcode index maps to
        // itself, and the name column comes right after them, e.g. at index 3 with 3 barcodes.
        final int barcodeColumnIndices[] = new int[barcodesCount];
        for (int j = 0; j < barcodesCount; j++)
        {
            final String barcodeColumnName = barcodeColumnNames.get(j);
            columns.add(barcodeColumnName);
            barcodeColumnIndices[j] = j;
        }
        columns.add(source.getNameColumn());
        final int nameColumnIndex = barcodesCount;

        List<String> auxColumnNames;
        final MultiPlexAuxiliaryValues auxValues = source.getAuxValues();
        if( auxValues !=null )
        {
            // Add all the column names (retrieved by any name index)
            final List<MultiPlexAuxiliaryValue> forAny = auxValues.getByNameIndex(0);
            // The first name's auxiliary values set the auxiliary column names and their order for
            // the whole table, and every row is checked against them below.
            auxColumnNames = new ArrayList<String>(forAny.size());
            for( MultiPlexAuxiliaryValue each : forAny )
            {
                auxColumnNames.add(each.getColumnName());
            }
            columns.addAll(auxColumnNames);
        }
        else
        {
            // Without auxiliary values this list is empty, so isAuxiliary on the built table
            // returns false for every column.
            auxColumnNames = Collections.emptyList();
        }

        final List<String> names = valuesModel.getNames();
        final List<DemultiplexTableRow> rows = new ArrayList<DemultiplexTableRow>(names.size());
        // Each row holds values in the same order as the columns, and barcodes.get(i) requires
        // every barcode list to have at least as many entries as there are names.
        for (int i = 0; i < names.size(); i++)
        {
            final List<String>  values = new ArrayList<String>(barcodesCount+1); // + name column
            for (int j = 0; j < barcodesCount1; j++)
            {
                final List<String> barcodes = valuesModel.getBarcodes(j);
                String barcode = barcodes.get(i);
                values.add(barcode);
            }
            // Second-model barcodes are read after the first model's: with 2 first-model barcodes,
            // the second model's first barcode is at value index 2.
            for (int j = 0; j < barcodesCount2; j++)
            {
                // Offsets!
                final List<String> barcodes  = valuesModel.getBarcodes(barcodesCount1 + j);
                String barcode = barcodes.get(i);
                values.add(barcode);
            }
            final String name  = names.get(i);
            values.add(name);

            // Add auxiliary values if present.
            if( auxValues != null )
            {
                final List<MultiPlexAuxiliaryValue> forThis = auxValues.getByNameIndex(i);
                // Each row must carry as many auxiliary values as the first row, and the message
                // numbers rows starting from one.
                if(  forThis.size()!= auxColumnNames.size() )
                {
                    // Integrity check
                    throw new DemultiplexTableException("Different number of auxiliary columns: " + auxColumnNames.size() + " for first and then " + forThis.size() + " for " + (i + 1));
                }
                for (int j = 0; j < forThis.size(); j++)
                {
                    final MultiPlexAuxiliaryValue auxValue = forThis.get(j);
                    final String expectColumnName = auxColumnNames.get(j);
                    final String actualColumnName = auxValue.getColumnName();
                    // Auxiliary columns must match by name at each position, not just in count, so
                    // every value lands under its own header.
                    if( !expectColumnName.equals(actualColumnName))
                    {
                        throw new DemultiplexTableException("Disagreement in auxiliary columns at " + j + ": " + expectColumnName + " vs " + actualColumnName);
                    }
                    values.add(auxValue.getColumnValue());
                }
            }

            rows.add(new DemultiplexTableRow(values));
        }
        return new DemultiplexTable(columns, rows, barcodeColumnIndices, nameColumnIndex, auxColumnNames);
    }
}
