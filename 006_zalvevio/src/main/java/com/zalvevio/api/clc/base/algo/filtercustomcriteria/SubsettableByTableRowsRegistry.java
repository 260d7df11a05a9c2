package com.zalvevio.api.clc.base.algo.filtercustomcriteria;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A central registry of how {@link com.zalvevio.api.free.datatypes.ClcObject ClcObjects} can be <i>subsetted</i> by the
 * rows of their table models.
 * <p>
 * Each supported object type registers an implementation of the
 * {@link com.zalvevio.api.clc.base.algo.filtercustomcriteria.SubsettableByTableRowsRegistry.SubsettableByTableRow}
 * interface here, keyed by the name of the class it handles.
 */
public final class SubsettableByTableRowsRegistry
{
    /**
     * Keyed by the name of the handled class, in registration order. Lookups scan every value, so
     * the order only shows in getSubsettables, getKnownClasses and the error message.
     */
    private static final Map<String, SubsettableByTableRow<? extends ClcObject>> SUBSETTABLES = new LinkedHashMap<String, SubsettableByTableRow<? extends ClcObject>>();

    /**
     * Returns the one registered subsettable whose class is the given type or a supertype of it,
     * or null if none matches. If handlers are registered for both a class and one of its
     * subclasses, looking up that subclass throws instead of picking the closer match.
     */
    public static <T extends ClcObject> SubsettableByTableRowsRegistry.SubsettableByTableRow<T>  getSubsettableByTableRow( final Class<? extends T> type )
    {
        final List<SubsettableByTableRowsRegistry.SubsettableByTableRow<T>> possibleTableRowSubsettables = new ArrayList<SubsettableByTableRowsRegistry.SubsettableByTableRow<T>>( );
        for ( final SubsettableByTableRowsRegistry.SubsettableByTableRow<? extends ClcObject> subsettableByTableRow : SUBSETTABLES.values( ) )
        {
            if ( subsettableByTableRow.getObjectClass( ).isAssignableFrom( type ) )
            {
                @SuppressWarnings("unchecked")
                final SubsettableByTableRowsRegistry.SubsettableByTableRow<T> possibleTableRowSubsettable = (SubsettableByTableRowsRegistry.SubsettableByTableRow<T>) subsettableByTableRow;
                possibleTableRowSubsettables.add( possibleTableRowSubsettable );
            }
        }

        if ( possibleTableRowSubsettables.isEmpty( ) )
        {
            return null;
        }
        else if ( possibleTableRowSubsettables.size( ) == 1 )
        {
            return possibleTableRowSubsettables.get( 0 );
        }
        else
        {
            throw new IllegalStateException( "Found multiple ways of subsetting " + type.getName( ) + ". Registered subsettables: " + possibleTableRowSubsettables.stream( ).map( x -> x.getObjectClass( ).getName( ) ).collect( Collectors.joining( ", " ) ) );
        }
    }

    /**
     * Adds the passed subsettable representation of the specified type, replacing any earlier one for that type.
     *
     * @param subsettable an implementation of {@code SubsettableByTableRow} for a specific type of ClcObject
     * @param <T>  actual type of objects we can
     *             subset with the provided subsettable
     */
    public static <T extends ClcObject> void register( final SubsettableByTableRow<T> subsettable )
    {
        final Class<T> type = subsettable.getObjectClass();
        final String typeName = type.getName();
        // Removing before putting moves a replaced entry to the end of the order. A plain put on
        // an existing key would keep its old position in the LinkedHashMap.
        final boolean isKnown = SUBSETTABLES.containsKey(typeName);
        if (isKnown) {
            SUBSETTABLES.remove(typeName);
        }
        SUBSETTABLES.put(typeName, subsettable);
    }

    /**
     * Removes the subsettable representation of the specified type.
     *
     * @param subsettable an implementation of {@code SubsettableByTableRow} for a specific type of ClcObject
     * @param <T>  actual type of objects for which we have a
     *             subsettable to remove
     */
    public static <T extends ClcObject> void deregister( final SubsettableByTableRowsRegistry.SubsettableByTableRow<T> subsettable )
    {
        final Class<T> type = subsettable.getObjectClass();
        final String typeName = type.getName( );
        // Removes by class name, so whichever subsettable is registered for this type is dropped,
        // even if it is not the instance passed in.
        SUBSETTABLES.remove( typeName );
    }

    public static List<SubsettableByTableRowsRegistry.SubsettableByTableRow<? extends ClcObject>> getSubsettables( )
    {
        // This is a snapshot, so later register or deregister calls do not change the returned
        // list.
        return Collections.unmodifiableList( new ArrayList<>( SUBSETTABLES.values( ) ) );
    }

    public static Collection<? extends Class<?>> getKnownClasses( )
    {
        // A new, modifiable list in registration order. Changing it leaves the registry untouched.
        final List<Class<?>> knownClasses = new ArrayList<>( );
        for ( final SubsettableByTableRow<?> subsettable : SubsettableByTableRowsRegistry.getSubsettables( ) )
        {
            knownClasses.add( subsettable.getObjectClass( ) );
        }
        return knownClasses;
    }


    /**
     * Any implementation of this interface is a way of doing subsets of a specific type of {@code ClcObject} by the
     * rows of its table model. Implementations are made known through
     * {@link com.zalvevio.api.clc.base.algo.filtercustomcriteria.SubsettableByTableRowsRegistry#register(SubsettableByTableRow)}.
     *
     * @param <R>  base type of the objects handled by this subsettable
     */
    public interface SubsettableByTableRow<R extends ClcObject>
    {
        /**
         * Creates a subset of the passed object.
         *
         * @param original object to get a subset from
         * @param allowedRows the rows to keep
         *
         * @return a new object with the allowed rows
         */
        R createSubsetFrom (
                R original, int[] allowedRows );

        /**
         * Returns a table model suitable for specifying the row selection for the resulting subset.
         *
         * @return table model for the object passed in
         */
        TypedClcTableModel getTableModel ( R object );

        /**
         * Returns the user facing description of the type this subsettable handles. Like,
         * "sequence", "region" or "variant".
         *
         * @return the type description
         */
        String getUserFacingTypeDescription ( );

        /**
         * The class that this subsettable can handle.
         *
         * @return the object class this object can subset
         */
        Class<R> getObjectClass ( );
    }

}
