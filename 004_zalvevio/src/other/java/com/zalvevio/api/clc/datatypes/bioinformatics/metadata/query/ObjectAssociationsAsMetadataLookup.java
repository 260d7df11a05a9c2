package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link MetadataLookup} that
 * 
 *  - uses only the first row of each associated table
 *  - fails if an object doesn't have any row
 *  - fails if a column is not found in a row
 * 
 *  Usage pattern:
 * <pre>
 * <code>
 * try {
 *     MetadataLookup metaLookup = new ObjectAssociationsAsMetadataLookup(appContext, originalItems);
 *     List<String> metaColumnNames = metaLookup.getColumnNames();
 *     for (ClcObject createdObj : createdObjects) {
 *         for (String metaColumnName : metaColumnNames) {
 *             try {
 *                 MetadataValue value = metaLookup.getValueOrFail(createdObj, metaColumnName);
 *                 // if you get here you have found the text
 *                 String text = value.getStringValue();
 *             } catch (NoMetadataForObjectException e) {
 *                 // the object doesn't have any value for any columns, so move on to the next object
 *                 break;
 *             } catch (NoMetadataForColumnException e) {
 *                 // only continue in developing situations where you KNOW the lookup will say that a column is not part of 
 *                 // the columns you already queried getColumnsNames for
 *                 continue;
 *             } catch (MetadataLookupException e) {
 *                // only continue in developing situations where you KNOW the lookup will only ever fail if there is an internal bug
 *                 continue;
 *             }
 *         }
 *     }
 * } catch (MetadataLookupException e) {
 *      // here be dragons
 * }
 * </code>
 * </pre>
 */
public class ObjectAssociationsAsMetadataLookup implements MetadataLookup {

    private final MetadataQueryService metadataQueryService ;

    /**
     * Kept by reference and first iterated in fetch(), so the collection's contents at the first
     * getColumnNames call are what gets looked up.
     */
    private final Collection<? extends ClcObject> inputs ;

    private List<String> columnNames ;

    /**
     * Per input, column name to value. A column whose associations disagree maps to CONFLICT
     * (null), and an input with no usable data maps to an empty map.
     */
    private Map<ClcObject, Map<String, MetadataValue>> inputToColumnToValue ;

    private Set<ClcObject> inputsWithAssociations ;

    private Set<ClcObject> inputsWithDeletedRows ;

    /**
     * Constructor, creates a ObjectAssociationsAsMetadataLookup for a bunch of ClcObjects
     * @param context   a malo application context
     * @param inputs    the inputs
     */
    public ObjectAssociationsAsMetadataLookup(ApplicationContext context,
                                              ClcObject... inputs) {
        // Arrays.asList wraps the array without copying it, so the array is read when fetch()
        // runs.
        this(context, Arrays.asList(inputs)) ;
    }

    /**
     * Constructor, creates a ObjectAssociationsAsMetadataLookup for a bunch of ClcObjects
     * @param context   a malo application context
     * @param inputs    the inputs
     */
    public ObjectAssociationsAsMetadataLookup(ApplicationContext context,
                                              Collection<? extends ClcObject> inputs) {
        this(MetadataServiceProvider.instance().queryService(context), inputs) ;
    }

    /**
     * Constructor, creating a lookup from a MetadataQueryService and a collection of ClcObjects
     * @param metadataQueryService  the metadata service
     * @param inputs                the inputs
     */
    public ObjectAssociationsAsMetadataLookup(MetadataQueryService metadataQueryService, Collection<? extends ClcObject> inputs) {

        // Nothing is queried here; the service is first used in fetch().
        this.metadataQueryService = metadataQueryService ;

        this.inputs = inputs ;
    }

    @Override
    public List<String> getColumnNames() throws MetadataLookupException {

        fetchIfNotDone() ;

        return columnNames ;
    }

    /**
     * Does not fetch by itself. inputToColumnToValue and columnNames are only set through
     * getColumnNames, so that must run first. A conflicting column returns null here.
     */
    @Override
    public MetadataValue getValueOrFail(ClcObject input,
                                        String columnName)
        throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {

        // The lookup uses ClcObject equals and hashCode; an object not among the inputs gives
        // null.
        Map<String, MetadataValue> columnToValue = inputToColumnToValue.get(input) ;
        // did you ask for a value for an object that wasn't given in the first place?
        if (columnToValue == null) {

            String message = "The object " + input.getName() + " was not among the originally given inputs" ;

            throw new NoMetadataForObjectException(message, input) ;
        }

        // did you ask for a column that is not part of the column containing the result of this lookup?
        if (!columnNames.contains(columnName)) {

            String message = "The column " + columnName + " is not available for any of the inputs" ;

            throw new NoMetadataForColumnException(message, input, columnName) ;
        }

        // from here on out any "details" are just technicalities specific for fetching the data from the service

        try {

        // An empty map has three causes, told apart by the sets recorded in fetch(): deleted rows,
        // associations without columns, or no association at all.
        if (columnToValue.isEmpty()) {

            // the input didn't provide any data
            if (inputsWithAssociations.contains(input)) {
                // probably because it had an association with a row that has since been deleted
                if (inputsWithDeletedRows.contains(input)) {

                    String message = "The metadata row for " + input.getName() + " has been deleted" ;

                    throw new NoMetadataForObjectException(message, input) ;
                }
                // weird, shouldn't be possible
                String message = "The object " + input.getName() + " was associated with tables with no columns (!?)" ;

                throw new NoMetadataForObjectException(message, input) ;

            } else {
                // no association to table, so no data, that makes sense
                String message = "The object " + input.getName() + " is not associated with any metadata" ;

                throw new NoMetadataForObjectException(message, input) ;
            }
        }

        // This uses containsKey, not get. A conflicting column is present with a null value and is
        // returned as null, while an absent key means this input's tables lacked the column.
        if (!columnToValue.containsKey(columnName)) {
            // we got stuff but didn't get the specific info asked for
            // probably because asked for column has been deleted on the one row that could have filled inn the
            // value, or because there were duplicate columns with the same identity (can this happen?)
            throw new NoMetadataForColumnException(input, columnName) ;
        }

        return columnToValue.get(columnName) ;
        }
        catch (NoMetadataForObjectException e) {
        	throw passThrough(e) ;
        }
    }



    private void fetchIfNotDone() {

        try {

        // columnNames is null until a fetch() has completed.
        if (columnNames == null) {

            fetch() ;
        }
        } catch (NoMetadataForObjectException e) {
        	throw passThrough(e) ;
        }
    }

    // CONFLICT is a signal there are multiple different values for a given column
    private static final MetadataValue CONFLICT = null ;

    /**
     * Builds everything in locals and assigns the fields only after all inputs are read, so a
     * fetch that throws leaves columnNames null and the next call tries again.
     */
    private void fetch() {

        List<String> originalColumnNames = new ArrayList<String>() ;
        Map<ClcObject, Map<String,MetadataValue>> originalInputToColumnToValue = new HashMap<ClcObject,Map<String,MetadataValue>>() ;
        Set<ClcObject> originalInputsWithAssociations = new HashSet<ClcObject>() ;
        Set<ClcObject> originalInputsWithDeletedRows = new HashSet<ClcObject>() ;

        // A duplicate input is queried again, and its later result replaces the earlier one.
        for (ClcObject input : inputs) {

            Map<String, MetadataValue> originalColumnToValue = new HashMap<String, MetadataValue>() ;
            Set<String> originalColumnsWithConflictingValues = new HashSet<String>() ;

            for (MetadataAssociation association : metadataQueryService.associationsFor(input)) {

                // Recorded before resolving, so an input whose only association points to a
                // deleted row still counts as associated.
                originalInputsWithAssociations.add(input) ;

                MetadataRowReference rowReference = association.rowReference() ;

                MetadataTable table = metadataQueryService.resolve(rowReference) ;

                try {

                // A null table means the association's row no longer resolves. The input is noted
                // for the error message, and this association contributes nothing.
                if (table == null) {

                    // deal with the association pointing to something that has been deleted
                    originalInputsWithDeletedRows.add(input) ;

                    continue ;
                }
                
                } catch (NoMetadataForObjectException e) {
                    throw passThrough(e) ;
                }

                // Only the first row is read; a table with no rows makes get(0) throw
                // IndexOutOfBoundsException.
                MetadataRow mdRow = table.rows().get(0) ;

                for (MetadataColumn metaColumn : table.columns()) {

                    String columnName = metaColumn.name() ;

                    try {

                        // add column if not seen already
                        if (!originalColumnNames.contains(columnName)) {

                            // Keeps first-encounter order across all inputs; contains is linear in
                            // the number of columns.
                            originalColumnNames.add(columnName) ;
                        }
                    } catch (NoMetadataForObjectException e) {

                       throw passThrough(e) ;
                    }

                    MetadataValue newValue = MetadataTableUtils.getForLookup(mdRow, metaColumn) ;

                    MetadataValue existingValue = originalColumnToValue.get(columnName) ;

                    try {

                    // check for conflicts
                    if (existingValue == null) {

                        // no conflict, because nothing
                        originalColumnToValue.put(columnName, newValue) ;

                        continue ;
                    }

                    // Equal values from several associations are not a conflict; only a differing
                    // value marks the column.
                    if (existingValue.equals(newValue)) {

                        // no conflict, because same, no change
                        continue ;
                    }
                    }
                    catch (NoMetadataForObjectException e) {

                        throw passThrough(e) ;
                    }

                    // account for conflict
                    originalColumnsWithConflictingValues.add(columnName) ;
                }
            }

            // replace conflicting values with the conflict marker
            if (originalColumnsWithConflictingValues.size() > 0) {

                // Markers are applied only after all associations are read. Because CONFLICT is
                // null, putting it in earlier would make the next value look unseen and overwrite
                // it. For example, values "A" then "B" leave the column mapped to null.
                for (String columnName : originalColumnsWithConflictingValues) {

                    originalColumnToValue.put(columnName, CONFLICT) ;
                }
            }

            // Stored even when empty, so getValueOrFail can tell an input given here from an
            // unknown one.
            originalInputToColumnToValue.put(input, originalColumnToValue) ;
        }

        // finalize
        this.columnNames = originalColumnNames ;
        this.inputToColumnToValue = originalInputToColumnToValue ;
        // record some info for nicer error reporting
        this.inputsWithAssociations = originalInputsWithAssociations ;
        this.inputsWithDeletedRows = originalInputsWithDeletedRows ;
    }
    
    /**
     * Returns its argument unchanged; the catch blocks using it rethrow the same exception.
     */
    private static NoMetadataForObjectException passThrough(NoMetadataForObjectException e) {
    	return e ; 
    }
}
