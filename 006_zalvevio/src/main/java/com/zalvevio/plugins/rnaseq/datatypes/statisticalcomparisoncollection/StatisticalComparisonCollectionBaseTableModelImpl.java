/*
 * Presents a statistical comparison collection as a table, with rows taken from the collection's
 * name column and one movable iterator per column. The constructor copies the collection's columns
 * and sorts the common-column and comparison names. It then builds the short and long header lists
 * and calls recreateStructure. recreateStructure fills the shared iterator list in a fixed order:
 * name, then chromosome and region when track based, then the extra common columns by sorted name,
 * then one column per comparison and value tag. getValueAt indexes that list directly, so every
 * column index depends on this order.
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

final class StatisticalComparisonCollectionBaseTableModelImpl implements StatisticalComparisonCollectionBaseTableModel {

    private static final String REGION_COL_HEADER = "Region";
    private static final String CHROMOSOME_COL_HEADER = "Chromosome";
    private static final String NAME_COL_HEADER = "Name";
    /**
     * Holds one iterator per table column, in the order createRows builds them; getColumnCount
     * reports its size and getValueAt repositions one entry per cell.
     */
    private final List<MovableObjectIterator<?>> rowIterators = Collections.synchronizedList(CreateList.<MovableObjectIterator<?>>of());
    /**
     * Set by createRows from the name column length, so it stays 0 until the constructor's call to
     * recreateStructure.
     */
    private int rowCount = 0;
    private final Column<String> nameColumn;
    private final Column<Chromosome> chrColumn;
    private final Column<Region> regionColumn;
    private final Map<String, Map<TagPropertyEnum<Double>, Column<Double>>> dataColumns;
    private final Map<String, Column<?>> extraCommonColumns;
    private final List<String> extraCommonColumnNames;
    private final List<String> comparisonNames;
    private final List<String> columnNames;
    private final List<String> longColumnNames;
    /**
     * These headers follow "Name" only when the collection is track based; getAllCommonColumnNames
     * reuses them as well.
     */
    private final List<String> trackBasedColumnsNames = CreateList.<String>of(CHROMOSOME_COL_HEADER, REGION_COL_HEADER);
    private final List<String> rowNames;
    private final boolean trackBased;
    private final List<TagPropertyEnum<Double>> valueTagPropertyEnums;

    public StatisticalComparisonCollectionBaseTableModelImpl(StatisticalComparisonCollection statisticalComparisonCollection) {
        this.nameColumn = statisticalComparisonCollection.getRowNames();
        this.chrColumn = statisticalComparisonCollection.getChromosomes();
        this.regionColumn = statisticalComparisonCollection.getRegions();
        this.extraCommonColumns = statisticalComparisonCollection.getCommonColumns();
        // Sorting gives the extra common columns a fixed position in the iterator list whatever
        // order the collection returns them in.
        this.extraCommonColumnNames = statisticalComparisonCollection.getNamesOfCommonColumns().stream()
                .sorted().collect(Collectors.toList());
        this.dataColumns = statisticalComparisonCollection.getDataColumns();
        // Kept in the collection's iteration order, unsorted; the header loop and the
        // data-iterator loop both walk this same list, so headers and data columns line up.
        this.valueTagPropertyEnums = statisticalComparisonCollection.getValueTagProperties().stream().collect(Collectors.toList());
        // Sorted, and both header building and createRows loop over this list, so comparison
        // blocks appear in alphabetical order.
        this.comparisonNames = statisticalComparisonCollection.getStatisticalComparisonNames().stream().sorted().collect(Collectors.toList());
        this.columnNames = CreateList.<String>of(NAME_COL_HEADER);
        this.trackBased = statisticalComparisonCollection.trackBased();

        if (trackBased) {
            columnNames.addAll(trackBasedColumnsNames);
        }

        // With comparisons A and B and tags t1 and t2 on a track-based collection, columnNames
        // becomes [Name, Chromosome, Region, t1, t2, t1, t2] and longColumnNames becomes [Name,
        // Chromosome, Region, A - t1, A - t2, B - t1, B - t2]; only the long names tell repeated
        // tag headers apart.
        this.longColumnNames = CreateList.<String>of();
        longColumnNames.addAll(columnNames);
        for (int i = 0; i < comparisonNames.size(); i++) {
            for (TagPropertyEnum<Double> t : valueTagPropertyEnums) {
                String name = t.getName();
                columnNames.add(name);
                longColumnNames.add(comparisonNames.get(i) + " - " + name);
            }
        }
        // Row names are kept in name-column order, so index i here names row i of getValueAt.
        this.rowNames = Arrays.stream((String[]) nameColumn.toArray(new String[0])).collect(Collectors.toList());
        recreateStructure();
    }

    private List<MovableObjectIterator<?>> getRowIteratorsForThread() {
        if (rowIterators == null) {
            createRows();
        }
        return rowIterators;
    }

    /**
     * Synchronized so that two rebuilds cannot interleave their clear and add steps on the shared
     * list.
     */
    public synchronized void recreateStructure() {
        rowIterators.clear();
        createRows();
    }

    private void createRows() {
        // The list must be cleared because every step below appends to it.
        rowIterators.clear();
        rowIterators.add(nameColumn.getMovableObjectIterator());
        if (trackBased) {
            rowIterators.add(chrColumn.getMovableObjectIterator());
            rowIterators.add(regionColumn.getMovableObjectIterator());
        }
        for (String x : extraCommonColumnNames) {
            rowIterators.add(extraCommonColumns.get(x).getMovableObjectIterator());
        }
        for (String compName : comparisonNames) {
            for (TagPropertyEnum<Double> t : valueTagPropertyEnums) {
                // Every comparison and tag pair needs an entry in dataColumns; a missing key makes
                // get return null and this call throw NullPointerException.
                rowIterators.add(dataColumns.get(compName).get(t).getMovableObjectIterator());
            }
        }
        rowCount = nameColumn.getLength();
    }

    public List<String> getLongColumnNames() {
        return Collections.unmodifiableList(longColumnNames);
    }

    @Override
    public int getColumnCount() {
        // Counted from the iterator list, which includes the extra common columns, while
        // getColumnName reads columnNames instead.
        return getRowIteratorsForThread().size();
    }

    @Override
    public String getColumnName(int i) {
        return columnNames.get(i);
    }

    public String getLongColumnName(int i) {
        return longColumnNames.get(i);
    }

    @Override
    public String getHeaderText() {
        return "Venn diagram table";
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        MovableObjectIterator<?> it = rowIterators.get(columnIndex);
        // Each call moves the column's shared iterator to rowIndex and reads one element, so the
        // value returned is the one at that row.
        it.moveTo(rowIndex);
        // In track-based tables, index 1 is the chromosome column and index 2 the region column.
        // They are returned as the chromosome name and the region's user string, or null when the
        // iterator has no element at that row; all other columns return the raw object.
        if (trackBased) {
            if (columnIndex == 2) {
                return it.hasNext() ? ((Region) it.next()).toUserString() : null;
            } else if (columnIndex == 1) {
                return it.hasNext() ? ((Chromosome) it.next()).getName() : null;
            }
        }
        return it.next();
    }

    @Override
    public List<String> getColumnNames() {
        return Collections.unmodifiableList(columnNames);
    }

    public final List<String> getValueColumnNames() {
        return Collections.unmodifiableList(valueTagPropertyEnums.stream()
                .map(x -> x.getName()).collect(Collectors.toList()));
    }

    /**
     * Unlike getColumnNames, this adds the sorted extra common column names after Name and the
     * track headers.
     */
    public final List<String> getAllCommonColumnNames() {
        List<String> colNames = new ArrayList<>();
        colNames.add(NAME_COL_HEADER);
        if (trackBased) {
            colNames.addAll(trackBasedColumnsNames);
        }
        colNames.addAll(extraCommonColumnNames);
        return Collections.unmodifiableList(colNames);
    }

    public final List<String> getComparisonColumnNames() {
        return Collections.unmodifiableList(comparisonNames);
    }

    public List<String> getRowNames() {
        return Collections.unmodifiableList(rowNames);
    }

}
