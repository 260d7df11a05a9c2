/*
 * Holds a named table of rows with per-column names, tooltips, classes and optional default
 * visibility, where the rows live in a lazily loaded list behind an inner lazy reference. New
 * tables are filled through a Builder: it checks and copies each row, tracks a class per column
 * and widens mixed columns to Double or String, then hands the finished rows and classes to the
 * table. Every read checks the row list out of the reference. Serialization writes a lazy value
 * holding column data plus the reference ids. restoreState also reads two older value shapes that
 * embed the whole table, which the reference turns into rows when it first creates its list.
 */
package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.AbstractLazyIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.AbstractValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.ResolverFactory;
import com.zalvevio.data.framework.GeneralClcTabularLazyValue;
import com.zalvevio.data.framework.GeneralClcTabularRowValue;
import com.zalvevio.data.framework.GeneralClcTabularValue;
import com.zalvevio.data.framework.GeneralClcTabularWithPathsValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public final class GeneralClcTabular
        extends
            AbstractClcObject
        implements
            Replaceable,
            LazyReferenceClcObjectContainer,
            Tabular, SizeEstimateable {

    /**
     * Target size of one storage block of rows. The builder divides it by the first row's
     * estimated size to get rows per block; for example, a first row estimated at 1000 bytes gives
     * 3145728 / 1000 = 3145 rows per block.
     */
    static final int PREFERRED_BLOCK_SIZE_IN_BYTES = 3 * 1024 * 1024;

    private static final Logger LOGGER = ClcLogger.getLogger(
            ClcLogger.Datatype,
            GeneralClcTabular.class);

    private static final long serialVersionUID = -4836034007978744942L;

    /**
     * Same length as columnNames. The constructor enforces this, and restoreState falls back to
     * columnNames when no tooltips are stored.
     */
    private String[] columnNames;
    private String[] tooltipNames;

    /**
     * Runtime class of each column, set by Builder.finish or restoreState and copied by
     * createObjectInner.
     */
    private Class<?>[] columnClasses;
    /**
     * Class actually written for each column: the writeReplace result class for Replaceable cells.
     * restoreState maps it back to a runtime class.
     */
    private Class<?>[] serializedColumnClasses;

    /**
     * Every row read or write goes through checkOut on this reference, and every change is stored
     * by checkIn.
     */
    private RowsLazyReference rowsReference;

    private String headerText;

    /**
     * May be null, which getDefaultColumns treats as every column being shown.
     */
    private boolean[] defaultColumns;

    /**
     * Tooltips default to the column names, and a null defaultColumns shows every column.
     */
    public static Builder createBuilder(
            String name,
            String headerText,
            String[] columnNames) {
        return new Builder(name, headerText, columnNames, null, columnNames);
    }

    public static Builder createBuilder(
            String name,
            String headerText,
            String[] columnNames,
            boolean[] defaultColumns) {
        return new Builder(name, headerText, columnNames, defaultColumns,
                columnNames);
    }

    public static Builder createBuilder(
            String name,
            String headerText,
            String[] columnNames,
            boolean[] defaultColumns,
            String[] tooltipNames) {
        return new Builder(name, headerText, columnNames, defaultColumns,
                tooltipNames);
    }

    /**
     * Instantiates a new general clc tabular.
     * 
     * @param name
     *            the name
     * @param headerText
     *            the header text
     * @param columnNames
     *            the column names
     * @param defaultColumns
     *            the default columns. If the parameter is null all columns will
     *            be shown by default
     */
    private GeneralClcTabular(
            String name,
            String headerText,
            String[] columnNames,
            boolean[] defaultColumns,
            String[] tooltipNames) {
        super();
        if (columnNames == null) {
            throw new NullPointerException("columnNames cannot be null");
        }
        if (tooltipNames == null) {
            throw new NullPointerException("tooltipNames cannot be null");
        }
        // defaultColumns is optional, but when given it must have one flag per column.
        // tooltipNames must always match the column count.
        if (defaultColumns != null
                && columnNames.length != defaultColumns.length) {
            throw new IllegalArgumentException(
                    "columnNames and defaultColumns have unequal length");
        }
        if (columnNames.length != tooltipNames.length) {
            throw new IllegalArgumentException(
                    "columnNames and tooltipNames have unequal length");
        }
        // The arrays are stored as passed, so later changes the caller makes to them show through
        // in this object.
        this.columnNames = columnNames;
        this.headerText = headerText;
        this.tooltipNames = tooltipNames;
        this.defaultColumns = defaultColumns;
        // A new object always gets a fresh unique id for its row list. Only restoreState reuses
        // stored ids.
        this.rowsReference = new RowsLazyReference(
                this,
                LazyReference.getNewUniqueId());
        getObjectHolder().setName(name);
    }

    @Override
    protected ClcObject createObjectInner() {
        // The clone shares the same column, default and tooltip arrays as this object, and it gets
        // its own row reference.
        GeneralClcTabular clone = new GeneralClcTabular(
                getName(),
                headerText,
                columnNames,
                defaultColumns,
                tooltipNames);
        clone.columnClasses = this.columnClasses;
        clone.serializedColumnClasses = this.serializedColumnClasses;

        super.copyFields(clone);

        // Both lists are checked out. The original's rows are added to the clone's list, and only
        // the clone's list is checked back in to store them.
        IoList<Row> rows = rowsReference.checkOut();
        IoList<Row> clonedRows = clone.rowsReference.checkOut();

        clonedRows.addAll(rows);
        clone.rowsReference.checkIn(clonedRows);

        return clone;
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        return Collections.<LazyReference<?>> singletonList(rowsReference);
    }

    /**
     * Only the row reference is checked out. getEagerContainedObjects is empty, so there is
     * nothing else to convert.
     */
    @Override
    public void effectEagerToLazyTransition() {
        rowsReference.checkOut();
    }

    @Override
    public List<ClcObject> getEagerContainedObjects() {
        return Collections.emptyList();
    }

    /**
     * Counts only the metadata and the reference id. Rows sit behind the lazy reference and each
     * Row estimates its own size.
     */
    @Override
    public int getEstimatedSizeInBytes() {
        return EstimateSize.of(columnNames)
                + EstimateSize.of(serializedColumnClasses)
                + EstimateSize.of(defaultColumns)
                + EstimateSize.of(headerText)
                + EstimateSize.of(rowsReference.getUniqueId())
                + EstimateSize.of(tooltipNames)
                + SizeEstimateable.SizeUnit.INTS.toBytes(1);
    }

    /**
     * Get the IdPath of a ClcObject contained in this object.
     * 
     * @param object
     *            the object
     * @return the object path
     */
    public static List<String> getObjectPath(ClcObject object) {
        // Ids are listed from the outermost container down to the object itself. A null object
        // gives an empty list.
        List<String> path = new ArrayList<String>();
        collectObjectPath(object, path);
        return path;
    }

    private static void collectObjectPath(ClcObject object, List<String> path) {
        if (object == null) {
            return;
        }
        // Recursing before adding puts container ids first. For example, C inside B inside root A
        // gives [A, B, C].
        collectObjectPath(object.getContainerObject(), path);
        path.add(object.getId());
    }

    /**
     * Sets the link to a new object. This does not change the original object.
     * 
     * @param row
     *            the row
     * @param object
     *            the new object, must be contained in the same root object
     */
    public void changeObjectPath(int row, ClcObject object) {
        // Only the row's path changes; its cells and region stay. The row is set back and the list
        // checked in so the change is stored.
        IoList<Row> rows = rowsReference.checkOut();

        Row r = rows.get(row);
        r.idPath = getObjectPath(object);
        rows.set(row, r);

        rowsReference.checkIn(rows);
    }

    @Override
    public String getClassKey() {
        return "GeneralClcTabular";
    }

    public String getHeaderText() {
        return headerText;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return rowsReference.checkOut().size();
    }

    /**
     * Returns a read-only view, or null when the row was added without an object.
     */
    public List<String> getObjectIdPath(int row) {
        Row r = rowsReference.checkOut().get(row);
        List<String> result = r.idPath;
        if (result == null) {
            return null;
        } else {
            return Collections.unmodifiableList(result);
        }
    }

    public Region getRegion(int row) {
        return rowsReference.checkOut().get(row).region;
    }

    /**
     * The row index is checked by the list and the column by array indexing. An out-of-range
     * column throws ArrayIndexOutOfBoundsException.
     */
    public Serializable getValueAt(int row, int col) {
        Row r = rowsReference.checkOut().get(row);
        return r.cells[col];
    }

    public MovableObjectIterator<Row> iterator() {
        return rowsReference.checkOut().movableIterator(0);
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public String getToolTip(int col) {
        return tooltipNames[col];
    }

    public Class<?> getColumnClass(int col) {
        return columnClasses[col];
    }

    /**
     * With no stored flags, a new all-true array sized to the column count is built on each call.
     * Otherwise the stored array itself is returned, so changes to it affect this object.
     */
    public boolean[] getDefaultColumns() {
        if (defaultColumns == null) {
            boolean[] bs = new boolean[columnNames.length];
            Arrays.fill(bs, true);
            return bs;
        } else {
            return defaultColumns;
        }
    }

    @Override
    public String getTypeName() {
        return "Tabular";
    }

    /**
     * Used only by getResolvables. The fields are then filled by restoreState.
     */
    private GeneralClcTabular() {}

    /**
     * Rows are not written into the value. Only the row reference's unique id and id go in, and
     * restoreState uses them to point a new reference at the same rows. The serialized column
     * classes are written in place of the runtime ones.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        GeneralClcTabularLazyValue value = new GeneralClcTabularLazyValue();
        super.writeReplaceClcObject(value);
        value.columnNames = columnNames;
        value.columnClasses = serializedColumnClasses;
        value.defaultColumns = defaultColumns;
        value.headerText = headerText;
        value.rowsUniqueId = rowsReference.getUniqueId();
        value.rowsId = rowsReference.getId();
        value.tooltipNames = tooltipNames;
        return value;
    }

    @SuppressWarnings("unchecked")
    public void restoreState(Object obj) throws ObjectStreamException {
        // Current lazy format: column metadata plus reference ids. No row data is read here.
        if (obj instanceof GeneralClcTabularLazyValue) {
            GeneralClcTabularLazyValue value = (GeneralClcTabularLazyValue) obj;
            super.restoreStateClcObject(value);
            headerText = value.headerText;
            columnNames = value.columnNames;
            serializedColumnClasses = value.columnClasses;
            // Runtime classes are rebuilt from the stored ones. A null entry becomes String, and
            // stored value classes are mapped back through the resolver.
            if (serializedColumnClasses != null) {
                columnClasses = new Class[serializedColumnClasses.length];
                for (int i = 0; i < columnClasses.length; i++) {
                    if (serializedColumnClasses[i] != null) {
                        columnClasses[i] = getDeserializedClass(value.columnClasses[i]);
                    } else {
                        columnClasses[i] = String.class;
                    }
                }
            }
            defaultColumns = value.defaultColumns;
            // Values without tooltips fall back to the column names.
            if (value.tooltipNames != null) {
                tooltipNames = value.tooltipNames;
            } else {
                tooltipNames = columnNames;
            }
            // The reference reuses the stored ids and loads no rows now. The early return skips
            // the older-format handling below.
            rowsReference = new RowsLazyReference(
                    this,
                    value.rowsUniqueId,
                    value.rowsId);
            return;
        }

        // Older formats embed the whole table. A fresh reference is made, and the raw arrays are
        // parked on it for createObject to turn into rows.
        rowsReference = new RowsLazyReference(
                this,
                LazyReference.getNewUniqueId());

        Serializable[][] tableData;
        Region[] regions;
        List<List<String>> objectIdPaths;

        if (obj instanceof GeneralClcTabularValue) {
            GeneralClcTabularValue value = (GeneralClcTabularValue) obj;
            super.restoreStateClcObject(value);
            headerText = value.headerText;
            tableData = value.tableData;
            columnNames = value.columnNames;
            defaultColumns = value.defaultColumns;
            regions = (Region[]) value.regions;

            // This format stored one sequence id per row, and each becomes a one-element path; for
            // example, ids ["s1", "s2"] give [["s1"], ["s2"]].
            if (value.sequenceIds == null) {
                objectIdPaths = null;
            } else {
                String[] seqIds = value.sequenceIds;
                objectIdPaths = new ArrayList<List<String>>();
                for (String string : seqIds) {
                    objectIdPaths.add(CreateList.of(string));
                }
            }
        } else {
            // Any other value is cast to the with-paths format. An object of some other type
            // throws ClassCastException here.
            GeneralClcTabularWithPathsValue value = (GeneralClcTabularWithPathsValue) obj;
            super.restoreStateClcObject(value);
            headerText = value.headerText;
            tableData = value.tableData;
            columnNames = value.columnNames;
            defaultColumns = value.defaultColumns;
            regions = (Region[]) value.regions;
            objectIdPaths = value.objectIdPaths;
        }
        // Older formats carry no column classes, so they are inferred from the data.
        this.columnClasses = new Class<?>[columnNames.length];
        this.serializedColumnClasses = new Class<?>[columnNames.length];
        inferColumnClasses(tableData, columnClasses, serializedColumnClasses);

        rowsReference.tableData = tableData;
        rowsReference.regions = regions;
        rowsReference.objectIdPaths = objectIdPaths;

        // Older formats carry no tooltips, so the column names serve as tooltips.
        this.tooltipNames = columnNames;
    }

    /**
     * The first non-null value in each column decides that column's class, and scanning stops once
     * every column is set. For example, rows [null, 5] and ["a", 7] give String from the second
     * row and Integer from the first. A column holding only nulls ends up as Object.
     */
    private static void inferColumnClasses(
            Serializable[][] tableData,
            Class<?>[] inferredClasses,
            Class<?>[] inferredSerializedClasses) {
        // With no rows to inspect, every runtime column class becomes Object.
        if (tableData.length == 0) {
            Arrays.fill(inferredClasses, Object.class);
            return;
        }
        int columnsDone = 0;
        outer: for (int r = 0; r < tableData.length; r++) {
            for (int c = 0; c < inferredClasses.length; c++) {
                Serializable s = tableData[r][c];
                if (s != null && inferredClasses[c] == null) {
                    inferredClasses[c] = s.getClass();
                    inferredSerializedClasses[c] = getSerializedClass(s);
                    ++columnsDone;
                    if (columnsDone == inferredClasses.length) {
                        break outer;
                    }
                }
            }
        }
        for (int c = 0; c < inferredClasses.length; c++) {
            if (inferredClasses[c] == null) {
                inferredClasses[c] = Object.class;
            }
            if (inferredSerializedClasses[c] == null) {
                inferredSerializedClasses[c] = Object.class;
            }
        }
    }

    /**
     * Turns the parked arrays into rows through a buffer. The final flush writes rows still held
     * in the buffer. Without object paths the rows get no path and no region. With paths, regions
     * must have an entry for each row as well.
     */
    private void initIoListFrom(
            IoList<Row> result,
            Serializable[][] tableData,
            List<List<String>> objectIdPaths,
            Region[] regions) {
        final IoListBuffer<Row> buffer = new IoListBuffer<Row>(result);
        for (int i = 0; i < tableData.length; ++i) {
            Row row;
            if (objectIdPaths == null) {
                row = new Row(tableData[i]);
            } else {
                row = new Row(tableData[i], objectIdPaths.get(i), regions[i]);
            }
            buffer.add(row);
        }
        buffer.flush();
    }

    /**
     * Creates the row list on demand. The three non-transient fields carry older-format data only
     * until createObject copies it into the list. requestedBlockSize is transient, so a restored
     * reference sees 0.
     */
    private final class RowsLazyReference extends LazyReference<IoList<Row>> {
        private static final long serialVersionUID = -5969413804253161629L;
        List<List<String>> objectIdPaths;
        Region[] regions;
        Serializable[][] tableData;
        transient int requestedBlockSize;

        RowsLazyReference(
                LazyReferenceUser user,
                String uniqueId) {
            super(user, uniqueId);
        }

        RowsLazyReference(
                LazyReferenceUser user,
                String uniqueId, int id) {
            super(user, uniqueId);
            setId(id);
        }

        @Override
        protected IoList<Row> createObject() {
            // An unset size (0) gives 10000 rows per block. Any other value is raised to at least
            // 10; for example, a requested 3 gives 10.
            DefaultIoList<Row> result = new DefaultIoList<Row>(
                    requestedBlockSize == 0 ? 10000 : Math.max(
                            10,
                            requestedBlockSize));
            result.setLazyReferenceParent(this);
            if (tableData != null) {
                initIoListFrom(
                        result,
                        tableData,
                        objectIdPaths,
                        regions);
            }
            // Cleared after use so the arrays are not held next to the list and are not loaded
            // into rows again by a later createObject.
            objectIdPaths = null;
            regions = null;
            tableData = null;
            return result;
        }

        void setRequestedBlockSize(int size) {
            requestedBlockSize = size;
        }
    }

    /**
     * Cells, an optional object id path and an optional region. Rows are serialized on their own
     * through GeneralClcTabularRowValue.
     */
    public static final class Row implements Replaceable, SizeEstimateable {

        /**
         * A fixed base of 16 bytes plus one reference for each of the three fields.
         */
        private static final int BASE_SIZE = 16
                + SizeEstimateable.SizeUnit.REFERENCES.toBytes(3);

        Serializable[] cells;
        List<String> idPath;
        Region region;

        Row(Serializable[] cells) {
            this.cells = cells;
        }

        Row(Serializable[] cells, List<String> idPath, Region region) {
            this.cells = cells;
            this.idPath = idPath;
            this.region = region;
        }

        public List<String> getIdPath() {
            if (idPath == null) {
                return null;
            } else {
                return Collections.unmodifiableList(idPath);
            }
        }

        public Region getRegion() {
            return region;
        }

        /**
         * Returns a copy, so a caller cannot replace cells in the stored row. getCell returns the
         * element itself.
         */
        public Serializable[] getCells() {
            return cells.clone();
        }

        public Serializable getCell(int i) {
            return cells[i];
        }

        @Override
        public int getEstimatedSizeInBytes() {
            // One reference per cell plus each cell's own estimate, added to the base, path and
            // region estimates.
            int cellsSize = SizeEstimateable.SizeUnit.REFERENCES.toBytes(cells.length);
            for (int i = 0; i < cells.length; ++i) {
                cellsSize += EstimateSize.of(cells[i]);
            }
            return BASE_SIZE + EstimateSize.of(idPath)
                    + EstimateSize.of(region) + cellsSize;
        }

        /**
         * Used only by getResolvables, with the fields filled by restoreState.
         */
        private Row() {}

        public void restoreState(Object o) throws ObjectStreamException {
            GeneralClcTabularRowValue value = (GeneralClcTabularRowValue) o;
            cells = value.cells;
            region = (Region) value.region;
            idPath = value.idPath;
        }

        @Override
        public Object writeReplace() throws ObjectStreamException {
            GeneralClcTabularRowValue value = new GeneralClcTabularRowValue();
            value.cells = cells;
            value.region = region;
            value.idPath = idPath;
            return value;
        }
    }

    /**
     * Intended use: createBuilder, addRow for each row, then finish once, or cleanup if the table
     * is abandoned. finish hands the object over and clears the builder's reference to it.
     */
    public static final class Builder implements Cleanupable {
        private IoListBuffer<Row> buffer;

        private final int columnCount;
        private final Class<?>[] columnClasses;
        private final Class<?>[] serializedColumnClasses;
        /**
         * Per column, the widened class chosen once a value did not match the column's class. Null
         * means the column needs no conversion in finish.
         */
        private final Class<?>[] promoteClasses;
        private GeneralClcTabular tabular;

        private Builder(
                String name,
                String headerText,
                String[] columnNames,
                boolean[] defaultColumns,
                String[] tooltipNames) {
            tabular = new GeneralClcTabular(
                    name,
                    headerText,
                    columnNames,
                    defaultColumns,
                    tooltipNames);
            columnCount = columnNames.length;
            columnClasses = new Class<?>[columnCount];
            serializedColumnClasses = new Class<?>[columnCount];
            promoteClasses = new Class<?>[columnCount];
        }

        public Builder addRow(Serializable... cells) {
            return addRow((List<String>) null, null, cells);
        }

        public Builder addRow(
                ClcObject object,
                Region region,
                Serializable... cells) {
            return addRow(
                    object == null ? null : getObjectPath(object),
                    region,
                    cells);
        }

        public Builder addRow(Row row) {
            return addRow(row.idPath, row.region, row.cells);
        }

        public Builder addRow(Row row, Serializable[] newCells) {
            return addRow(row.idPath, row.region, newCells);
        }

        private Builder addRow(
                List<String> objectPath,
                Region region,
                Serializable... cells) {
            // Every row must have exactly one cell per column.
            if (columnCount != cells.length) {
                throw new IllegalArgumentException(
                        "Invalid row length. Was: " + cells.length
                                + ", expected: " + columnCount);
            }

            // Cells are copied so that a caller reusing its array cannot change stored rows.
            // finish writes promoted values into this copy.
            cells = cells.clone(); // Shallow copy of the caller's array

            for (int c = 0; c < columnCount; c++) {
                if (cells[c] != null) {
                    // Tabular data is basically unchecked
                    if (columnClasses[c] == null) {
                        // The first non-null value in a column fixes its class.
                        columnClasses[c] = cells[c].getClass();
                        serializedColumnClasses[c] = getSerializedClass(cells[c]);
                    } else if (!columnClasses[c].isInstance(cells[c])) {
                        if (promoteClasses[c] == null) {
                            // On the first mismatch, two numeric classes widen to Double and
                            // anything else to String; for example, Integer then Long gives
                            // Double, and Integer then "x" gives String.
                            promoteClasses[c] = getPromoteClass(
                                    cells[c],
                                    columnClasses[c]);
                            columnClasses[c] = promoteClasses[c];
                            serializedColumnClasses[c] = promoteClasses[c];
                        } else if (!promoteClasses[c].isInstance(cells[c])
                                && !isPromotable(
                                        cells[c],
                                        promoteClasses[c])) {
                            // A value that neither is nor can convert to the promoted class forces
                            // String. For example, Integer, then Long, then "x" gives Double and
                            // then String, and String then accepts every value.
                            promoteClasses[c] = String.class;
                            columnClasses[c] = String.class;
                            serializedColumnClasses[c] = String.class;
                        }
                    }
                }
            }

            Row row = new Row(cells, objectPath, region);

            // The first row sets the block size from its own estimate, and the buffer wraps the
            // checked-out list for all later rows.
            if (buffer == null) {
                tabular.rowsReference.setRequestedBlockSize(PREFERRED_BLOCK_SIZE_IN_BYTES
                        / row.getEstimatedSizeInBytes());
                buffer = new IoListBuffer<Row>(tabular.rowsReference.checkOut());
            }

            buffer.add(row);
            return this;
        }

        private static Class<?> getPromoteClass(Object o, Class<?> clazz) {
            // Double is chosen only when the column class's direct superclass is Number, such as
            // Integer or Long.
            if (o instanceof Number && clazz.getSuperclass() == Number.class) {
                return Double.class;
            }
            return String.class;
        }

        private static boolean isPromotable(Object o, Class<?> clazz) {
            if (clazz == String.class) {
                return true;
            }
            if (clazz == Double.class && o instanceof Number) {
                return true;
            }
            return false;
        }

        /**
         * Null values, columns with no target, and values already of the target class are left as
         * they are. For example, Integer 5 becomes 5.0 for Double and "5" for String.
         */
        private static Serializable promote(Serializable o, Class<?> clazz) {
            if (o == null || clazz == null || clazz.isInstance(o)) {
                return o;
            } else if (clazz == String.class) {
                return String.valueOf(o);
            }
            if (clazz == Double.class) {
                return ((Number) o).doubleValue();
            }
            return String.valueOf(o);
        }

        @Override
        public void cleanup() {
            // Only an unfinished object is touched: its usage count is raised and lowered once,
            // then the builder drops it. After finish this does nothing.
            if (tabular != null) {
                tabular.increaseUsage();
                tabular.decreaseUsage();
                tabular = null;
            }
        }

        public GeneralClcTabular finish() {
            // Flushing writes the buffered rows. With no rows added, the empty list is checked out
            // instead.
            IoList<Row> rows = buffer != null ? buffer.flush().getList()
                    : tabular.rowsReference.checkOut();

            // Columns that never held a non-null value get Object.
            for (int c = 0; c < columnCount; c++) {
                if (columnClasses[c] == null) {
                    columnClasses[c] = Object.class;
                    serializedColumnClasses[c] = Object.class;
                }
            }

            // Runs only if at least one column was widened. Every row is rewritten, including rows
            // added before the mismatch, so Integer 1 and Long 2 in a widened column become 1.0
            // and 2.0.
            if (ArrayTools.countOccurrences(promoteClasses, null) < promoteClasses.length) {
                try {
                    rows.modifyAll(new IoList.Modifier<Row, Row>() {

                        @Override
                        public Row modify(int index, Row currentEntry) {
                            Serializable[] cells = currentEntry.cells;
                            for (int c = 0; c < cells.length; c++) {
                                cells[c] = promote(cells[c], promoteClasses[c]);
                            }
                            return currentEntry;
                        }
                    }, 0, rows.size(), NullActivity.INSTANCE);
                } catch (InterruptedException e) {
                    throw new AssertionError(e); // Should never happen
                }
            }
            // Checking in stores the finished rows before the column classes are set.
            tabular.rowsReference.checkIn(rows);

            tabular.columnClasses = columnClasses;
            tabular.serializedColumnClasses = serializedColumnClasses;
            // The builder's reference is cleared, so the result is handed over once.
            GeneralClcTabular result = tabular;
            tabular = null;
            return result;
        }
    }

    /**
     * Maps each of the four value classes to an empty instance: the three table formats to
     * GeneralClcTabular and the row value to Row. restoreState then fills that instance.
     */
    public static List<Resolvable> getResolvables() {
        return CreateList.<Resolvable>with(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return GeneralClcTabularValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new GeneralClcTabular();
            }

        }).and(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return GeneralClcTabularLazyValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new GeneralClcTabular();
            }
        }).and(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return GeneralClcTabularRowValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new Row();
            }
        }).and(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return GeneralClcTabularWithPathsValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new GeneralClcTabular();
            }
        }).done();
    }

    @SuppressWarnings("deprecation")
    @Override
    public ClcTableModel getTableModel() {
        return new GeneralClcTabularBaseTableModel(this);
    }

    /**
     * Replaceable cells are recorded by the class of their written form. If writeReplace fails,
     * the error is logged and Object is used.
     */
    private static Class<?> getSerializedClass(Serializable s) {
        if (s instanceof Replaceable) {
            try {
                return ((Replaceable) s).writeReplace().getClass();
            } catch (IOException e) {
                LOGGER.warn("", e);
                return Object.class;
            }
        } else {
            return s.getClass();
        }
    }

    /**
     * Reverses getSerializedClass: value classes are mapped to their replacement class by the
     * resolver, and other classes pass through unchanged.
     */
    private static Class<?> getDeserializedClass(Class<?> serializedClass) {
        if (AbstractValue.class.isAssignableFrom(serializedClass)) {
            return ResolverFactory.getResolver().getReplacementClassFor(
                    serializedClass.asSubclass(AbstractValue.class));
        } else {
            return serializedClass;
        }
    }

    AbstractLazyIoList<?> getRows() {
        return (AbstractLazyIoList<?>) rowsReference.checkOut();
    }
}
