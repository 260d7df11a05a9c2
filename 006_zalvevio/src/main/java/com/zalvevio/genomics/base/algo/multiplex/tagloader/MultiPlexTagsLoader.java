/*
 * Builds a MultiPlexTags (two tag lists, a barcode values model, barcode column names, a name
 * column and optional auxiliary values) from whichever barcode mapping source the interpreter
 * selects. Embedded settings are deserialized directly from strings. A header-less file is read by
 * column position, while a file with headers and a table object fetched through the application
 * context are both matched by column name in getFromClcTableModel. Both table routes first
 * validate the table through BarcodeTableValidator, and any violations become a
 * MultiPlexTagsLoaderException. Only after validation does BarcodePopulator fill the values model,
 * through a BarcodeSource adapter. Barcode indices run across both lists, first model1's barcodes
 * and then model2's.
 */
package com.zalvevio.genomics.base.algo.multiplex.tagloader;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algo.parameter.MultiPlexByTagInterpreter;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingBarcodeMappingColumns;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagListModel;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagValuesModel;
import com.zalvevio.api.clc.util.tabular.TabularImport;
import com.zalvevio.api.clc.util.tabular.TabularImportException;
import com.zalvevio.api.clc.util.tabular.TabularImportSettings;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.genomics.base.algo.multiplex.MultiPlexTags;
import com.zalvevio.genomics.base.algo.multiplex.populate.BarcodePopulator;
import com.zalvevio.genomics.base.algo.multiplex.populate.BarcodeSource;
import com.zalvevio.genomics.base.algo.multiplex.tabular.TabularValueUtils;
import com.zalvevio.genomics.base.algo.multiplex.validate.BarcodeTableValidator;
import com.zalvevio.genomics.base.workflow.multiplex.MultiPlexAuxiliaryValue;
import com.zalvevio.genomics.base.workflow.multiplex.MultiPlexAuxiliaryValues;
import com.zalvevio.genomics.base.workflow.multiplex.MultiPlexAuxiliaryValuesSerializeException;
import com.zalvevio.progene.base.tabular.TabularLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MultiPlexTagsLoader {

    /**
     * Returns a fully built MultiPlexTags or throws. Bad settings and bad tables raise the checked
     * loader exception, while IllegalArgumentException is reserved for a source type with no
     * branch.
     */
    public static MultiPlexTags get( MultiPlexByTagInterpreter interpreter, ApplicationContext applicationContext ) throws MultiPlexTagsLoaderException {
        MultiPlexByTagInterpreter.BarcodeMappingSourceType mappingSourceType = interpreter.mappingSourceType.get();
        switch ( mappingSourceType ) {
            case EMBEDDED:
                return getFromEmbedded( interpreter );
            case FILE_WITHOUT_HEADER:
                return getFromFileWithoutHeaders( interpreter );
            case FILE_WITH_HEADER:
                return getFromFileWithHeaders( interpreter );
            case ELEMENT:
                return getFromElement( interpreter, applicationContext );
            default:
                throw new IllegalArgumentException( "Unsupported mapping source type " + mappingSourceType );
        }
    }

    /**
     * No table is read or validated here: tag lists and barcode values all come from serialized
     * interpreter strings. Barcode column names are optional, but if any are given their count
     * must equal the barcodes of both lists combined. For example, lists with 2 and 1 barcodes
     * need exactly 3 names, and an empty list falls back to generated defaults.
     */
    private static MultiPlexTags getFromEmbedded( MultiPlexByTagInterpreter interpreter ) throws MultiPlexTagsLoaderException {
        MultiPlexingTagListModel model1 = MultiPlexingTagListModel.createInstanceFromString( interpreter.linkerList1 );
        MultiPlexingTagListModel model2 = MultiPlexingTagListModel.createInstanceFromString( interpreter.linkerList2 );
        MultiPlexingTagValuesModel valuesModel = MultiPlexingTagValuesModel.deserializeFromString( interpreter.linkerValues );
        List<String> explicitlySetBarcodeColumns = interpreter.barcodeColumns.getAll();
        List<String> barcodeColumns;
        if ( explicitlySetBarcodeColumns.size() > 0 ) {
            int barcodesCount = model1.getBarcodesCount() + model2.getBarcodesCount();
            if ( explicitlySetBarcodeColumns.size() != barcodesCount ) {
                String msg = "The number of barcode columns must be " + barcodesCount + ", got " + explicitlySetBarcodeColumns;
                throw new MultiPlexTagsLoaderException( msg );
            }
            barcodeColumns = explicitlySetBarcodeColumns;
        } else {
            barcodeColumns = getDefaultBarcodeColumnNames( model1, model2 );
        }
        // Only null falls back to "Name"; an empty or blank string is kept as given.
        String explicitSetNameColumn = interpreter.nameColumn.get();
        String nameColumn = explicitSetNameColumn != null ? explicitSetNameColumn : "Name";

        String aux = interpreter.auxiliaryValuesList.get();
        MultiPlexAuxiliaryValues auxValues;
        // A null or blank string yields null auxiliary values rather than an empty collection.
        // Deserialization failures are rewrapped so callers only see the loader exception.
        if ( StringUtils.isNotBlank( aux ) ) {
            try {
                auxValues = MultiPlexAuxiliaryValues.deserializeFromString( aux );
            } catch ( MultiPlexAuxiliaryValuesSerializeException e ) {
                throw new MultiPlexTagsLoaderException( "Failed to deserialize auxiliary values", e );
            }
        } else {
            auxValues = null;
        }

        return new MultiPlexTags( model1, model2, valuesModel, barcodeColumns, nameColumn, auxValues );
    }

    /**
     * Columns are identified purely by position: first the barcode columns in combined index
     * order, then the name column. Column names are always the generated defaults plus "Name", and
     * auxiliary values are always null on this route.
     */
    private static MultiPlexTags getFromFileWithoutHeaders( MultiPlexByTagInterpreter interpreter ) throws MultiPlexTagsLoaderException {
        MultiPlexingTagListModel model1 = MultiPlexingTagListModel.createInstanceFromString( interpreter.linkerList1.get() );
        MultiPlexingTagListModel model2 = MultiPlexingTagListModel.createInstanceFromString( interpreter.linkerList2.get() );
        MultiPlexingTagValuesModel valuesModel = MultiPlexingTagValuesModel.createEmpty();

        File tableFile = interpreter.barcodeTableFile.getFile();
        List<String> barcodeColumns = getDefaultBarcodeColumnNames( model1, model2 );
        String nameColumnName = "Name";

        // Unlike the header route, which passes false, this import sets ignoreHeaders to true.
        TabularImportSettings importSettings = TabularImportSettings.begin().ignoreHeaders( true ).finish();
        // try-with-resources closes the import even when validation throws, so the table model
        // must not be used after this block.
        try ( TabularImport tabularImport = TabularLoader.importTabular( tableFile, importSettings ) ) {
            int barcodesCount = model1.getBarcodesCount() + model2.getBarcodesCount();

            ClcTableModel tableModel = tabularImport.getTableModel();

            // A non-null result is a format error message. It is raised before any cell content is
            // checked, so content validation only sees tables whose shape passed.
            String validFormatMessage = BarcodeTableValidator.checkValidTabular( tableModel, barcodesCount );
            if ( validFormatMessage != null ) {
                throw new MultiPlexTagsLoaderException( validFormatMessage );
            }

            // Content validation checks each barcode cell against the length its tag list expects
            // for that combined index.
            BarcodeTableValidator.ExpectedLengthSource expectedLengthSource = new MultiPlexTagsLoaderExpectedLengthSource( model1, model2 );
            BarcodeTableValidator.ValidationResult validateResult = BarcodeTableValidator
                    .validateContents( tableModel, barcodesCount, expectedLengthSource );
            checkNoViolations( validateResult );

            // Population happens only after both checks pass, so valuesModel is filled solely from
            // a validated table.
            BarcodeSource barcodeSource = new SimpleTableModelAsBarcodeSource( tableModel, barcodesCount );
            BarcodePopulator.populate( barcodeSource, model1, model2, valuesModel );
        } catch ( TabularImportException e ) {
            // The file path is added to the message so the failing table can be identified.
            throw new MultiPlexTagsLoaderException( "Failed to load table from " + tableFile, e );
        }

        MultiPlexAuxiliaryValues auxValues = null;

        return new MultiPlexTags( model1, model2, valuesModel, barcodeColumns, nameColumnName, auxValues );
    }

    /**
     * Headers are kept so that column names can be matched; all parsing after import is shared
     * with the element route.
     */
    private static MultiPlexTags getFromFileWithHeaders( MultiPlexByTagInterpreter interpreter ) throws MultiPlexTagsLoaderException {
        File tableFile = interpreter.barcodeTableFile.getFile();
        TabularImportSettings importSettings = TabularImportSettings.begin().ignoreHeaders( false ).finish();
        try ( TabularImport tabularImport = TabularLoader.importTabular( tableFile, importSettings ) ) {
            ClcTableModel tableModel = tabularImport.getTableModel();

            return getFromClcTableModel( tableModel, interpreter );
        } catch ( TabularImportException e ) {
            throw new MultiPlexTagsLoaderException( "Failed to load table from " + tableFile, e );
        }
    }

    private static MultiPlexTags getFromElement( MultiPlexByTagInterpreter interpreter, ApplicationContext applicationContext ) throws MultiPlexTagsLoaderException {
        // The cast means a non-tabular object fails with ClassCastException rather than the loader
        // exception.
        ClcTableModel tableModel = ( (GeneralClcTabular) interpreter.barcodeTableElement.getClcObject( applicationContext ) ).getTableModel();
        return getFromClcTableModel( tableModel, interpreter );
    }

    /**
     * Resolves the chosen barcode and name columns by header name. Unlike the embedded route,
     * explicit columns are mandatory here: the count must equal model1's plus model2's barcodes,
     * and the name column must be non-blank.
     */
    private static MultiPlexTags getFromClcTableModel( ClcTableModel tableModel, MultiPlexByTagInterpreter interpreter ) throws MultiPlexTagsLoaderException {
        MultiPlexingTagListModel model1 = MultiPlexingTagListModel.createInstanceFromString( interpreter.linkerList1.get() );
        MultiPlexingTagListModel model2 = MultiPlexingTagListModel.createInstanceFromString( interpreter.linkerList2.get() );
        MultiPlexingTagValuesModel valuesModel = MultiPlexingTagValuesModel.createEmpty();

        int barcodesCount = model1.getBarcodesCount() + model2.getBarcodesCount();

        List<String> barcodeColumns = interpreter.barcodeColumns.getAll();
        if ( barcodeColumns.size() != barcodesCount ) {
            String msg = "The number of barcode columns must be " + barcodesCount + ", got " + barcodeColumns;
            throw new MultiPlexTagsLoaderException( msg );
        }

        String nameColumn = interpreter.nameColumn.get();
        if ( StringUtils.isBlank( nameColumn ) ) {
            throw new MultiPlexTagsLoaderException( "A column must be set for the name" );
        }

        List<String> columnNames = tableModel.getColumnNames();
        // Collects every column name claimed as a barcode or name, so the remaining columns can
        // become auxiliary values. Being a set, a name used for more than one role counts once.
        Set<String> visitedColumnNames = new LinkedHashSet<>();

        // barcodeColumnIndices[j] holds the table column of combined barcode j. For example,
        // headers ["Sample", "BC1", "BC2"] with barcode columns ["BC1", "BC2"] give {1, 2}, and
        // name column "Sample" gives index 0.
        int[] barcodeColumnIndices = new int[barcodeColumns.size()];
        for ( int j = 0; j < barcodeColumns.size(); j++ ) {
            String barcodeColumn = barcodeColumns.get( j );
            // Fails on the first unmatched name and lists the headers that were available.
            int barcodeColumnIndex = getIndexOfColumn( columnNames, barcodeColumn );
            barcodeColumnIndices[j] = barcodeColumnIndex;
            visitedColumnNames.add( barcodeColumn );
        }

        int nameColumnIndex = getIndexOfColumn( columnNames, nameColumn );
        visitedColumnNames.add( nameColumn );

        BarcodeTableValidator.ExpectedLengthSource expectedLengthSource = new MultiPlexTagsLoaderExpectedLengthSource( model1, model2 );
        // The accessor lets the validator reach cells through the resolved indices, so validation
        // sees exactly the columns that population will read.
        BarcodeTableValidator.BarcodeTableContentsAccessor contentsAccessor = new TableModelWithHeaderBarcodeTableContentsAccessor( tableModel, expectedLengthSource, barcodesCount, barcodeColumnIndices, nameColumnIndex );
        BarcodeTableValidator.ValidationResult validateResult = BarcodeTableValidator.validateContents( contentsAccessor );
        checkNoViolations( validateResult );

        BarcodeSource barcodeSource = new HeaderTableModelAsBarcodeSource( tableModel, barcodeColumnIndices, nameColumnIndex );
        BarcodePopulator.populate( barcodeSource, model1, model2, valuesModel );

        // Columns that are neither barcode nor name columns are kept as auxiliary values
        List<String> auxColumnNames = new ArrayList<>( columnNames );
        // removeAll drops every occurrence of the claimed names, and the leftover names keep their
        // table order.
        auxColumnNames.removeAll( visitedColumnNames );

        MultiPlexAuxiliaryValues auxValues;

        // No leftover columns means null auxiliary values, matching the other routes' use of null
        // for "none".
        if ( auxColumnNames.size() > 0 ) {
            int rowCount = tableModel.getRowCount();
            // One inner list per row, in row order, each holding one value per leftover column in
            // table order. For example, 4 rows and 2 leftover columns give 4 lists of 2 values.
            List<List<MultiPlexAuxiliaryValue>> allValues = new ArrayList<>( rowCount );
            for ( int rowIndex = 0; rowIndex < rowCount; rowIndex++ ) {
                List<MultiPlexAuxiliaryValue> forRow = new ArrayList<>( auxColumnNames.size() );
                for ( String auxColumnName : auxColumnNames ) {
                    int columnIndex = columnNames.indexOf( auxColumnName );
                    // Uses the same string conversion as the validator accessor's getValueAt.
                    String value = TabularValueUtils.getStringValue( tableModel, rowIndex, columnIndex );
                    forRow.add( new MultiPlexAuxiliaryValue( auxColumnName, value ) );
                }
                allValues.add( forRow );
            }
            auxValues = new MultiPlexAuxiliaryValues( allValues );
        } else {
            auxValues = null;
        }

        return new MultiPlexTags( model1, model2, valuesModel, barcodeColumns, nameColumn, auxValues );
    }

    /**
     * Generates one name per combined barcode index from 0 to count minus 1, and passes the total
     * as well, since the name may depend on it. With zero barcodes the result is empty.
     */
    private static List<String> getDefaultBarcodeColumnNames( MultiPlexingTagListModel model1, MultiPlexingTagListModel model2 ) {
        int barcodesCount = model1.getBarcodesCount() + model2.getBarcodesCount();
        List<String> result = new ArrayList<>( barcodesCount );
        for ( int barcodeIndex = 0; barcodeIndex < barcodesCount; barcodeIndex++ ) {
            String barcodeColumnName = MultiPlexingBarcodeMappingColumns.getBarcodeColumnName( barcodeIndex, barcodesCount );
            result.add( barcodeColumnName );
        }
        return result;
    }

    /**
     * Joins at most five violation messages with "; ", followed by a count of the rest. For
     * example, 7 violations give five messages plus "2 more errors", and 6 give "1 more errors".
     * Exactly 5 give no suffix because the loop ends before the counter check runs again.
     */
    private static void checkNoViolations( BarcodeTableValidator.ValidationResult validateResult ) throws MultiPlexTagsLoaderException {
        if ( validateResult.hasViolations() ) {
            List<BarcodeTableValidator.Violation> violations = validateResult.getViolations();
            int maxToShow = 5;
            int remainingCount = maxToShow;
            Collection<String> messages = new ArrayList<>();

            for ( BarcodeTableValidator.Violation violation : violations ) {
                if ( 0 == remainingCount ) {
                    messages.add( ( violations.size() - maxToShow ) + " more errors" );
                    break;
                }
                messages.add( violation.getMessage() );
                remainingCount--;
            }
            String msg = StringUtils.join( messages, "; " );

            throw new MultiPlexTagsLoaderException( msg );
        }
    }

    private static int getIndexOfColumn( List<String> columnNames, String column ) throws MultiPlexTagsLoaderException {
        // List.indexOf matches with equals, so the match is exact and case-sensitive, and with
        // duplicate headers it takes the first.
        int index = columnNames.indexOf( column );
        if ( index < 0 ) {
            throw new MultiPlexTagsLoaderException( "No such column " + column + ", had " + columnNames );
        }
        return index;
    }


    /**
     * Maps a combined barcode index onto the two lists: indices below model1's count go to model1,
     * and the rest are offset into model2. With counts 2 and 1, index 1 gives model1 barcode 1,
     * index 2 gives model2 barcode 0, and index 3 throws IllegalArgumentException.
     */
    private static class MultiPlexTagsLoaderExpectedLengthSource implements BarcodeTableValidator.ExpectedLengthSource {
        private final MultiPlexingTagListModel model1;
        private final MultiPlexingTagListModel model2;

        public MultiPlexTagsLoaderExpectedLengthSource( MultiPlexingTagListModel model1, MultiPlexingTagListModel model2 ) {
            this.model1 = model1;
            this.model2 = model2;
        }

        @Override
        public int getExpectedBarcodeLength( int barcodeIndex ) {
            if ( barcodeIndex < model1.getBarcodesCount() ) {
                return model1.getBarcodeLength( barcodeIndex );
            }
            int inMate = barcodeIndex - model1.getBarcodesCount();
            if ( inMate < model2.getBarcodesCount() ) {
                return model2.getBarcodeLength( inMate );
            }
            throw new IllegalArgumentException( "Got queried for unexpected barcode: " + barcodeIndex );
        }
    }

    private static abstract class TableModelAsBarcodeSource implements BarcodeSource {
        private final ClcTableModel tableModel;

        public TableModelAsBarcodeSource( ClcTableModel tableModel ) {
            this.tableModel = tableModel;
        }

        /**
         * Reads a whole column from top to bottom, turning each cell into a string with toString;
         * both barcode sources share this.
         */
        protected List<String> getValuesInColumn( int columnIndex ) {
            int rowCount = tableModel.getRowCount();
            List<String> result = new ArrayList<>( rowCount );
            for ( int row = 0; row < rowCount; row++ ) {
                Object value = tableModel.getValueAt( row, columnIndex );
                result.add( value.toString() );
            }
            return result;
        }
    }

    /**
     * Positional source for header-less tables: the combined barcode index is used directly as the
     * column index.
     */
    private static class SimpleTableModelAsBarcodeSource extends TableModelAsBarcodeSource {
        private final int barcodesCount;

        public SimpleTableModelAsBarcodeSource( ClcTableModel tableModel, int barcodesCount ) {
            super( tableModel );
            this.barcodesCount = barcodesCount;
        }

        @Override
        public List<String> getAllBarcodes( int barcodeIndex ) {
            return getValuesInColumn( barcodeIndex );
        }

        @Override
        public List<String> getAllNames() {
            // The name column follows directly after the barcode columns
            return getValuesInColumn( barcodesCount );
        }
    }

    /**
     * Indirect source: each barcode index goes through the resolved index array, so the table's
     * column order does not matter.
     */
    private static class HeaderTableModelAsBarcodeSource extends TableModelAsBarcodeSource {
        private final int[] barcodeColumnIndices;
        private final int nameColumnIndex;

        public HeaderTableModelAsBarcodeSource( ClcTableModel tableModel, int[] barcodeColumnIndices, int nameColumnIndex ) {
            super( tableModel );
            this.barcodeColumnIndices = barcodeColumnIndices;
            this.nameColumnIndex = nameColumnIndex;
        }

        @Override
        public List<String> getAllBarcodes( int barcodeIndex ) {
            int barcodeColumnIndex = barcodeColumnIndices[barcodeIndex];
            return getValuesInColumn( barcodeColumnIndex );
        }

        @Override
        public List<String> getAllNames() {
            return getValuesInColumn( nameColumnIndex );
        }
    }

    /**
     * Presents a header table to the validator through the resolved column indices, passing
     * expected lengths through from the length source.
     */
    private static class TableModelWithHeaderBarcodeTableContentsAccessor implements BarcodeTableValidator.BarcodeTableContentsAccessor {
        private final ClcTableModel tableModel;
        private final BarcodeTableValidator.ExpectedLengthSource expectedLengthSource;
        private final int barcodesCount;
        private final int[] barcodeColumnIndices;
        private final int nameColumnIndex;

        public TableModelWithHeaderBarcodeTableContentsAccessor( ClcTableModel tableModel, BarcodeTableValidator.ExpectedLengthSource expectedLengthSource, int barcodesCount, int[] barcodeColumnIndices, int nameColumnIndex ) {
            this.tableModel = tableModel;
            this.expectedLengthSource = expectedLengthSource;
            this.barcodesCount = barcodesCount;
            this.barcodeColumnIndices = barcodeColumnIndices;
            this.nameColumnIndex = nameColumnIndex;
        }

        @Override
        public int getRowCount() {
            return tableModel.getRowCount();
        }

        @Override
        public String getValueAt( int rowIndex, int columnIndex ) {
            return TabularValueUtils.getStringValue( tableModel, rowIndex, columnIndex );
        }

        @Override
        public int getNumberOfBarcodes() {
            return barcodesCount;
        }

        @Override
        public int getBarcodeColumnIndex( int barcodeIndex ) {
            // barcodeIndex must be below the array length, which equals barcodesCount after the
            // count check; otherwise the array access throws.
            return barcodeColumnIndices[barcodeIndex];
        }

        @Override
        public int getNameColumnIndex() {
            return nameColumnIndex;
        }

        @Override
        public int getExpectedBarcodeLength( int barcodeIndex ) {
            return expectedLengthSource.getExpectedBarcodeLength( barcodeIndex );
        }
    }
}
