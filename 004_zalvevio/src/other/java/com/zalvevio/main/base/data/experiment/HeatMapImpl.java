package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.util.EnumMapTools;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.clc.util.model.ListSelectionTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapMetaData;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapSourceMetaData;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.HeatMapImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;

/**
 * Implementation class for a HeatMap.
 * 
 * The class stores all data of a heat map.
 * 
 * The cluster info is represented in the format
 * used by a hierarchical cluster result.
 * 
 * @see HeatMap
 */
public class HeatMapImpl extends AbstractClcObject implements HeatMap,Replaceable
{

	/*Instance variables*/

	private transient ListSelectionModel selectionModel;

	private List<Object> rowObjects;		//One for each row
	private int[] rowTree;									//Cluster info for clustering of rows
	private List<Object> colObjects;		//One for each column
	private int[] colTree;									//Cluster info for clustering of columns

	//If the columns are just a grouped version of source columns,
	//then colGrouping should be a PartialFunction from each new
	//col object to the corresponding column objects in the source experiment
	private PartialFunction<Object,Object> colGrouping;

	private double minValue, maxValue;
	private double[][] values;  //Values by [row][column]
	private Map<HeatMapMetaData,String> metadata;
	private MetadataTable metadataTable;

	private void initSelectionModel() {
		// Rows start in identity order, so selection index i is row i. This needs rowObjects to be
		// set, so it runs last in both the constructor and restoreState.
		selectionModel = ListSelectionTools.createPermutationProxy(new BulkListSelectionModel(), PermutationTools.getIdentityPermutation(rowObjects.size()));
	}

	@Override
	public String getMetadata(HeatMapMetaData metaData) {
	  return metadata.get(metaData);
  }

  public MetadataTable getMetadataTable()
  {
    return metadataTable;
  }

	public Map<Object, HeatMap> getHeatMaps() {
		// Single-entry map keyed by the DESCRIPTION metadata, with this heat map as its only
		// value.
		return CreateMap.of(metadata.get(HeatMapMetaData.DESCRIPTION), this);
	}

	public String getHeatMapSourceMetaData(HeatMapSourceMetaData metaData) {
		return null;
	}

	public PartialFunction<Object,Object> getColGrouping() {
		return colGrouping;
	}
	
	@Override
	public String getSizeDescription() {
    // %,d adds grouping separators, for example "Columns: 1,200. Rows: 35". The separator depends
    // on the default locale.
    return String.format("Columns: %,d. Rows: %,d", colObjects.size(), rowObjects.size());
	}
	
	@Override
	public ListSelectionModel getSelectionModel() {
		return selectionModel;
	}

	@Override
	public void setSelectionModel(ListSelectionModel lsm) {
		selectionModel = lsm;
	}
	
	public int[] getRowTree() {
		// Returns a copy, so callers cannot alter the stored tree.
		return rowTree == null ? null : rowTree.clone();
	}
	
	public int[] getColTree() {
		return colTree == null ? null : colTree.clone();
	}
	
	public List<Object> getRowObjects()
	{
	  return rowObjects;
	}
	
	public List<Object> getColObjects()
	{
	  return colObjects;
	}
	
	public double getMinValue()
	{
		return minValue;
	} 
	
	public double getMaxValue() 
	{
		return maxValue;
	}
	
	public double getValue(int row, int col)
	{
	  return values[row][col];
	}

	/**
	 * Creates a new HeatMapImpl
	 * @param rowObjectList         The object of each row
	 * @param rowTreeArray          Cluster info for the rows, or null
	 * @param colObjectList         The object of each column
	 * @param colTreeArray          Cluster info for the columns, or null
	 * @param colGrouping           Mapping from grouped columns to source columns
	 * @param values                The values of the heat map
	 * @param metadata              General metadata for the heat map
	 * @param metadataTable         The metadata table
	 */
	public HeatMapImpl(List<Object> rowObjectList,
	            int[] rowTreeArray,
	            List<Object> colObjectList,
	            int[] colTreeArray,
              PartialFunction<Object,Object> colGrouping,
	            double[][] values,
	            Map<HeatMapMetaData, String> metadata,
	            MetadataTable metadataTable) 
	{
		// The rows are copied into an unmodifiable list, so later changes to the caller's list do
		// not reach the heat map, and getRowObjects can return the list directly.
		rowObjects = (Collections.unmodifiableList(new ArrayList<Object>(rowObjectList)));
		rowTree = rowTreeArray == null ? null : rowTreeArray.clone();
		colObjects = Collections.unmodifiableList(new ArrayList<Object>(colObjectList));
    colTree = colTreeArray == null ? null : colTreeArray.clone();
    this.colGrouping = colGrouping;
		this.values = values;
		// Rejecting empty row and column lists keeps every heat map at least 1x1.
		if (rowObjects.isEmpty()) {
			throw new IllegalArgumentException("Cannot create heat map with no rows");
		}
		if (colObjects.isEmpty()) {
			throw new IllegalArgumentException("Cannot create heat map with no columns");
		}
		// A binary cluster tree over n leaves has 2n-1 nodes. For example, 4 rows need a tree of
		// length 7. A null tree means the rows are not clustered.
		if (rowTreeArray != null && rowTreeArray.length != 2 * rowObjectList.size() - 1) {
			throw new IllegalArgumentException("Row count/row tree mismatch");
		}
		if (colTreeArray != null && colTreeArray.length != 2 * colObjectList.size() - 1) {
			throw new IllegalArgumentException("Col count/col tree mismatch");
		}
		// The values must be rectangular: one array per row object, and each array as long as the
		// column list.
		if (values.length != rowObjectList.size()) {
			throw new IllegalArgumentException("Row count mismatch. Was " + values.length + ", expected " + rowObjectList.size());
		}
		int colCount = colObjectList.size();
		for (int row = 0; row < values.length; row++) {
			if (values[row].length != colCount) {
				throw new IllegalArgumentException("Col count mismatch at row " + row + ". Was " + values[row].length + ", expected " + colCount);
			}
			for (int col = 0; col < values[row].length; col++) {
				double value = values[row][col];
				if (value < minValue) {
					minValue = value;
				}
				if (maxValue < value) {
					maxValue = value;
				}
			}
		}
		this.metadata = metadata;
    this.metadataTable = metadataTable;

		initSelectionModel();
	}
		
	//Implementation of ClcObject
	@Override
	public String getClassKey() 
	{
		return HeatMapImpl.class.getSimpleName();
	}
	
	@Override
	public String getTypeName() {
		return "Heat Map";
	}

	//Implementation of Persistable
	public HeatMapImpl() {}
	
	@Override
	public void restoreState(Object val) throws ObjectStreamException 
	{
		HeatMapImplValue value = (HeatMapImplValue)val;
		super.restoreStateClcObject(value);
		rowObjects = value.rowObjects;
		rowTree = value.rowTree;
		colObjects = value.colObjects;
		colTree = value.colTree;
		values = value.values;
		minValue = value.minValue;
		maxValue = value.maxValue;
    // If the stored value has no metadata map, the map is derived from the construct entry of this
    // object's history instead.
    if(value.metadata == null) {
      metadata = HeatMapClusteringMetaData.metaDataFromHistory(getHistory().getConstructEntry());
    } else {
			metadata = EnumMapTools.createEnumMap(value.metadata, HeatMapMetaData.class, String.class);
		}
    // The metadata table is rebuilt only when both columns and rows were stored. Otherwise
    // metadataTable stays null and hasMetadata returns false.
    if(value.metadataColumns != null && value.metadataRows != null) {
      List metadataColumns = value.metadataColumns;
      String metadataName;
      if (value.metadataName != null) {
        metadataName = value.metadataName;
      }
      else {
        metadataName = "No name";
      }
      MetadataTable.Builder builder = MetadataTable.build(metadataName, metadataColumns);
      // The stored rows are untyped, so they are cast through a raw List before being added.
      for(MetadataRow row : (List<MetadataRow>) (List) value.metadataRows) {
        builder.add(row);
      }
      metadataTable = builder.done();

    }

		initSelectionModel();
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException 
	{
		HeatMapImplValue value = new HeatMapImplValue();
		super.writeReplaceClcObject(value);
		value.rowObjects = rowObjects;
		value.rowTree = rowTree;
		value.colObjects = colObjects;
		value.colTree = colTree;
		value.values = values;
		value.minValue = minValue;
		value.maxValue = maxValue;
		// The enum-keyed map is stored as a string map. restoreState turns it back with
		// createEnumMap.
		value.metadata = EnumMapTools.createStringMap(metadata);
    // With no table, the metadata fields of the value are left unset, and restoreState then skips
    // rebuilding a table.
    if (metadataTable != null) {
      value.metadataName = metadataTable.name();
      value.metadataRows = metadataTable.rows();
      value.metadataColumns = metadataTable.columns();
    }
		return value;
	}

  public boolean hasMetadata() {
    return metadataTable != null;
  }

}
