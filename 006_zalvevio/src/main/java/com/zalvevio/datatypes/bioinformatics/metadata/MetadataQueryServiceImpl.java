/*
 * Turns metadata references into materialised tables by finding the backing table object through
 * the bridge with the stored application context. Each resolve returns null when the table object,
 * column or row cannot be found. A table reference yields every column and no rows, a column
 * reference yields that one column, and a row reference yields every column plus that one row.
 * select resolves the requested columns and hands the query to the bridge.
 */
package com.zalvevio.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MetadataQueryServiceImpl implements MetadataQueryService {

	private final ApplicationContext applicationContext ;
	private final MetadataBridge bridge ;

	MetadataQueryServiceImpl( final ApplicationContext applicationContext ) {
		this.applicationContext = applicationContext ;
		// The bridge singleton is fetched once at construction and reused for every lookup.
		bridge = MetadataBridge.instance() ;
	}

	@Override
	public MetadataTable resolve( final MetadataTableReference tableReference )
	{
		final MetadataTableObject tableObject =
			bridge.tableObjectFrom( tableReference, applicationContext ) ;
		if( tableObject == null ) {
			return null ;
		}

		return MetadataTable.build( tableObject.getName(),
			bridge.columnsOf( tableObject ) ).done() ;
	}

	@Override
	public MetadataTable resolve( final MetadataColumnReference columnReference )
	{
		final MetadataTableObject tableObject = bridge.tableObjectFrom(
			columnReference.tableReference(), applicationContext ) ;
		if( tableObject == null ) {
			return null ;
		}

		// A column missing from an existing table also yields null rather than an empty table.
		final MetadataColumn<?> column = resolve( tableObject, columnReference ) ;
		if( column == null ) {
			return null ;
		}

		return MetadataTable.build( tableObject.getName(),
			Collections.<MetadataColumn<?>>singletonList(
				column ) ).done() ;
	}

	@Override
	public MetadataTable resolve( final MetadataRowReference rowReference ) {
		final MetadataTableReference tableReference =
			rowReference.tableReference() ;
		final MetadataTableObject tableObject =
			bridge.tableObjectFrom( tableReference, applicationContext ) ;
		if( tableObject == null ) {
			return null ;
		}

		final long rowId = rowReference.rowId() ;
		final MetadataRow row = bridge.row( tableObject, rowId ) ;
		if( row == null ) {
			return null ;
		}

		return MetadataTable.build( tableObject.getName(),
			bridge.columnsOf( tableObject ) ).add( row ).done() ;
	}

	@Override
	public MetadataTable select( final MetadataColumnReference firstColumn,
		final MetadataColumnReference... additionalColumns
	) {
		final MetadataTableObject tableObject = bridge.tableObjectFrom(
			firstColumn.tableReference(), applicationContext ) ;

		final List<MetadataColumn<?>> columns =
			new ArrayList<MetadataColumn<?>>( 1 + additionalColumns.length ) ;
		// Columns keep the argument order: the first column, then the additional ones as given.
		columns.add( resolve( tableObject, firstColumn ) ) ;
		for( final MetadataColumnReference additionalColumn :
			additionalColumns )
		{
			columns.add( resolve( tableObject, additionalColumn ) ) ;
		}

		return bridge.select( tableObject, columns ) ;
	}

	private MetadataColumn<?> resolve( final MetadataTableObject tableObject,
		final MetadataColumnReference columnReference )
	{
		// A reference whose id matches the surrogate id gets the shared surrogate column without a
		// table lookup. Any other id is looked up by the bridge and may come back null.
		if( columnReference.columnId().equals(
			MetadataColumn.surrogateId().id() )
		) {
			return MetadataColumn.surrogateId() ;
		} else {
			return bridge.column( tableObject, columnReference.columnId() ) ;
		}
	}

	/**
	 * Delegates straight to the bridge; no table lookup is involved.
	 */
	@Override
	public MetadataAssociations associationsFor( final ClcObject dataObject ) {
		return bridge.associationsFor( dataObject ) ;
	}

}
