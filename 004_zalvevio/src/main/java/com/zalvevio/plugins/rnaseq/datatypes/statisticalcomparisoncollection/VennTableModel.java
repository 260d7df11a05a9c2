/*
 * Presents a statistical comparison collection as a table of rows and columns for the Venn
 * intersection result. The constructor copies column references and names from the collection,
 * sorting common-column and comparison names. It then builds short and long header lists and calls
 * recreateStructure, which opens one movable iterator per column. getValueAt moves the chosen
 * column's iterator to the requested row and reads one value. For track-based data, chromosome and
 * region cells are turned into text.
 */
package com.zalvevio.plugins.rnaseq.datatypes.statisticalcomparisoncollection;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollection;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollectionBaseTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Table model that exposes the extra columns that we add in our intersection result.
 */
final class VennTableModel implements StatisticalComparisonCollectionBaseTableModel {
    /**
     * Holds one movable iterator per column, in column order. It is a synchronized list because
     * recreateStructure can clear and refill it while other methods read from it.
     */
    private final List<MovableObjectIterator<?>> activeIterators = Collections.synchronizedList(CreateList.of());
    /**
     * Set from the length of the row-name column each time the iterators are rebuilt. It is zero
     * only until the constructor's first refresh.
     */
    private int rowCount = 0;

    private final Column<String> rowNameColumn;
    private final Column<Chromosome> chromosomeColumn;
    private final Column<Region> regionColumn;
    /**
     * Keyed first by comparison name and then by value tag property, giving one Double column per
     * comparison and property pair.
     */
    private final Map<String, Map<TagPropertyEnum<Double>, Column<Double>>> dataColumns;
    private final Map<String, Column<?>> commonColumns;
    private final List<String> commonColumnNames;
    private final List<String> comparisonNames;
    private final List<String> columnNames;
    private final List<String> longColumnNames;
    private final List<String> trackColumnNames = CreateList.of("Chromosome", "Region");
    private final List<String> rowNameList;
    private final boolean trackBased;
    private final List<TagPropertyEnum<Double>> valueTagProperties;

    public VennTableModel(StatisticalComparisonCollection collection) {
        this.rowNameColumn = collection.getRowNames();
        this.chromosomeColumn = collection.getChromosomes();
        this.regionColumn = collection.getRegions();
        this.commonColumns = collection.getCommonColumns();
        // Sorted so that the order of common columns, and of their iterators, does not depend on
        // the order in which the collection returns their names.
        this.commonColumnNames = collection.getNamesOfCommonColumns().stream().sorted().collect(Collectors.toList());
        this.dataColumns = collection.getDataColumns();
        this.valueTagProperties = collection.getValueTagProperties().stream().collect(Collectors.toList());
        this.comparisonNames = collection.getStatisticalComparisonNames().stream().sorted().collect(Collectors.toList());
        this.columnNames = CreateList.of("Name");
        this.trackBased = collection.trackBased();
        if (trackBased) {
            this.columnNames.addAll(this.trackColumnNames);
        }
        this.longColumnNames = CreateList.of();
        this.longColumnNames.addAll(this.columnNames);
        // Appends one header per comparison and value property, in that nested order. Example:
        // track-based, comparisons A and B, properties fold and p. The long names become Name,
        // Chromosome, Region, A - fold, A - p, B - fold, B - p. The short list repeats fold and p
        // without the comparison prefix.
        for (int i = 0; i < this.comparisonNames.size(); i++) {
            for (TagPropertyEnum<Double> tpe : this.valueTagProperties) {
                final String name = tpe.getName();
                this.columnNames.add(name);
                this.longColumnNames.add(this.comparisonNames.get(i) + " - " + name);
            }
        }
        // The row names are copied into a list once, at construction, through an array.
        this.rowNameList = Arrays.stream(rowNameColumn.toArray(new String[0])).collect(Collectors.toList());
        this.recreateStructure();
    }
    
    private List<MovableObjectIterator<?>> getIterators() {
        if (activeIterators == null) {
            this.refreshIterators();
        }
        
        return this.activeIterators;
    }

    /**
     * Synchronized so that two rebuilds cannot mix their iterators in the shared list.
     */
    public synchronized void recreateStructure() {
        this.activeIterators.clear();
        this.refreshIterators();
    }
    
    /**
     * Iterator order sets the column indexes used by getValueAt: row names at 0, then chromosome
     * at 1 and region at 2 when track-based, then common columns, then comparison data columns.
     */
    private void refreshIterators() {
        this.activeIterators.clear();
        this.activeIterators.add(this.rowNameColumn.getMovableObjectIterator());
        if (this.trackBased) {
            this.activeIterators.add(this.chromosomeColumn.getMovableObjectIterator());
            this.activeIterators.add(this.regionColumn.getMovableObjectIterator());
        }
        for (String columnName : this.commonColumnNames) {
            this.activeIterators.add(this.commonColumns.get(columnName).getMovableObjectIterator());
        }
        for (String comparisonName : this.comparisonNames) {
            final Map<TagPropertyEnum<Double>, Column<Double>> map = this.dataColumns.get(comparisonName);
            for (TagPropertyEnum<Double> tpe : this.valueTagProperties) {
                final Column<Double> column = map.get(tpe);
                this.activeIterators.add(column.getMovableObjectIterator());
            }
        }
        
        this.rowCount = this.rowNameColumn.getLength();
    }

    public List<String> getLongColumnNames() {
        return Collections.unmodifiableList(longColumnNames);
    }

    @Override
    public int getColumnCount() {
        // Counts the open iterators. This includes the common columns, which the short and long
        // header lists do not hold.
        return this.getIterators().size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames.get(col);
    }

    public String getLongColumnName(int col) {
        return longColumnNames.get(col);
    }

    @Override
    public String getHeaderText() {
        return "Venn diagram table";
    }

    @Override
    public int getRowCount() {
        return this.rowCount;
    }

    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
        // Reads from the shared list without synchronizing on this model. With track-based data,
        // index 1 returns the chromosome's name and index 2 the region's user string, and any
        // other column returns the raw value. Without track data, index 1 and 2 fall through to
        // the raw value.
        final MovableObjectIterator iterator = this.activeIterators.get(colIndex);
        iterator.moveTo(rowIndex);
        if (trackBased) {
            if (colIndex == 2) {
                return ((Region)iterator.next()).toUserString();
            }
            else if (colIndex == 1) {
                return ((Chromosome)iterator.next()).getName();
            }
        }
        return iterator.next();
    }

    @Override
    public List<String> getColumnNames() {
        return Collections.unmodifiableList(this.columnNames);
    }

    final public List<String> getValueColumnNames() {
        return Collections.unmodifiableList(this.valueTagProperties.stream().map(tpe -> tpe.getName()).collect(Collectors.toList()));
    }

    /**
     * Builds a new list on each call. It starts with Name, adds Chromosome and Region only for
     * track-based data, then the sorted common-column names.
     */
    final public List<String> getAllCommonColumnNames() {
        List<String> list = new ArrayList<>();
        list.add("Name");
        if (this.trackBased) {
            list.addAll(trackColumnNames);
        }
        list.addAll(commonColumnNames);
        return Collections.unmodifiableList(list);
    }

    final public List<String> getComparisonColumnNames() {
        return Collections.unmodifiableList(this.comparisonNames);
    }

    public List<String> getRowNames() {
        return Collections.unmodifiableList(rowNameList);
    }
    
}
