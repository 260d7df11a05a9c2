/*
 * Presents a tabular file, read through TabularLoader, as an ImportableTable whose columns carry
 * metadata types inferred from the data. The first call to getColumns or getRows parses the whole
 * file once: it determines the columns and their types, then reads every cell into a parsed value,
 * a display string and an optional error, and caches everything in a State. Date columns come
 * either from the loader's own date cells or from string cells that fit the date or date-time
 * formats in the settings. When the settings mark the first column as key, blank and repeated key
 * values are stored as cell errors rather than thrown.
 */
package com.zalvevio.progene.base.metadata.importsource;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.util.tabular.TabularColumnType;
import com.zalvevio.api.clc.util.tabular.TabularImport;
import com.zalvevio.api.clc.util.tabular.TabularImportException;
import com.zalvevio.api.clc.util.tabular.TabularImportSettings;
import com.zalvevio.api.clc.util.tabular.TabularInterpreter;
import com.zalvevio.progene.base.tabular.TabularLoader;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

public class TabularFileAsImportableTable implements ImportableTable {
    /**
     * Only the first column can be a key, and only when the settings enable it.
     */
    private static final int KEY_COLUMN_INDEX = 0;
    /**
     * These messages are attached to individual cells, so loading continues past a bad key.
     */
    public static final String BLANK_KEY_ERROR = "The key column cannot contain blank values";
    public static final String DUPLICATE_KEY_ERROR_PREFIX = "The key column contains the same value multiple times: ";
    private final File file;
    private final TabularFileMetadataSettings settings;
    /**
     * Null until the first access, then holds all columns and rows together.
     */
    private State state;

    public TabularFileAsImportableTable(File file, TabularFileMetadataSettings settings) {
        this.file = file;
        this.settings = settings;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public List<? extends ImportableTableColumn> getColumns() throws ImportableTableException {
        return getOrCreateState().getColumns();
    }

    @Override
    public List<? extends ImportableTableRow> getRows() throws ImportableTableException {
        return getOrCreateState().getRows();
    }

    @Override
    public boolean isSameAs(ImportableTable that) {
        if (that instanceof TabularFileAsImportableTable importable) {
            return file.equals(importable.getFile());
        }
        return false;
    }

    /**
     * If createState throws, state stays null and the next call parses the file again.
     */
    private State getOrCreateState() throws ImportableTableException {
        if (state == null) {
            state = createState();
        }
        return state;
    }

    /**
     * The import is closed by try-with-resources before the State is returned. Only
     * TabularImportException is converted into ImportableTableException; other runtime exceptions
     * pass through unchanged.
     */
    private State createState() throws ImportableTableException {
        TabularImportSettings tabularSettings = TabularImportSettings.begin()
                .preserveDates(true)
                .finish();
        try {
            try (TabularImport tabularImport = TabularLoader.importTabular(file, tabularSettings)) {
                List<TabularFileImportableColumn> columns = determineColumns(tabularImport);
                // Types are kept in column order so that readRows can look them up by column
                // index.
                List<MetadataColumnType<?>> types = new ArrayList<>(columns.size());
                for (TabularFileImportableColumn column : columns) {
                    types.add(column.getColumnType());
                }
                List<TabularFileImportableRow> rows = readRows(tabularImport, types);
                return new State(columns, rows);
            }
        } catch (TabularImportException e) {
            throw new ImportableTableException("Error parsing file: " + e.getMessage(), e);
        }
    }

    /**
     * Column i gets index i. That index later selects the cell in each row and also forms the
     * column's equality key.
     */
    private List<TabularFileImportableColumn> determineColumns(TabularImport tabularImport) {
        TabularInterpreter interpreter = tabularImport.getInterpreter();
        int columnCount = interpreter.getColumnCount();
        List<TabularFileImportableColumn> columns = new ArrayList<>(columnCount);
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            String name = tabularImport.getHeader(columnIndex);
            MetadataColumnType<?> columnType = determineColumnType(interpreter, columnIndex);
            TabularFileImportableColumn column = new TabularFileImportableColumn(columnIndex, name, columnType);
            columns.add(column);
        }
        return columns;
    }

    /**
     * No suggestion from the loader falls back to the default metadata type. Date and string
     * suggestions need a scan of the column's values to choose between DATE, DATE_TIME and STRING.
     */
    private MetadataColumnType<?> determineColumnType(TabularInterpreter interpreter, int columnIndex) {
        TabularColumnType suggestedColumnType = interpreter.getSuggestedColumnType(columnIndex);
        if (suggestedColumnType == null) {
            return MetadataColumnType.getDefault();
        }
        switch (suggestedColumnType) {
            case BOOLEAN:
                return MetadataColumnType.BOOLEAN;
            case DECIMAL:
                return MetadataColumnType.DOUBLE;
            case INTEGER:
                return MetadataColumnType.LONG;
            case DATE:
                return determineDateColumnType(interpreter, columnIndex);
            case STRING:
                return determineStringColumnType(interpreter, columnIndex);
            default:
                throw new IllegalArgumentException("Unexpected column type " + suggestedColumnType);
        }
    }

    /**
     * Truncating a value to the day exposes any time part: a value at 14:30 differs from its
     * truncation at 00:00, which makes the column DATE_TIME at once. If every non-blank value sits
     * at midnight, or every value is blank, the column stays DATE.
     */
    private static MetadataColumnType<?> determineDateColumnType(TabularInterpreter interpreter, int columnIndex) {
        int rowCount = interpreter.getRowCount();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            if (!interpreter.isBlank(rowIndex, columnIndex)) {
                Date dateValue = interpreter.getDateValue(rowIndex, columnIndex);
                Date dateOnly = DateUtils.truncate(dateValue, Calendar.DAY_OF_MONTH);
                if (!dateOnly.equals(dateValue)) {
                    return MetadataColumnType.DATE_TIME;
                }
            }
        }
        return MetadataColumnType.DATE;
    }

    /**
     * Every non-blank value must parse as a date-time or, failing that, as a date, using the
     * formats from settings. The first value that fits neither returns STRING immediately. A mix
     * of dates and date-times gives DATE_TIME, only dates gives DATE, and an all-blank column
     * gives STRING.
     */
    private MetadataColumnType<?> determineStringColumnType(TabularInterpreter interpreter, int columnIndex) {
        boolean anyDateTime = false;
        boolean anyDate = false;
        int rowCount = interpreter.getRowCount();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            if (!interpreter.isBlank(rowIndex, columnIndex)) {
                String stringValue = interpreter.getStringValue(rowIndex, columnIndex);
                try {
                    // The parsed result is discarded; only whether parsing succeeds matters here.
                    parseDateTime(stringValue);
                    anyDateTime = true;
                } catch (DateTimeParseException e) {
                    try {
                        parseDate(stringValue);
                        anyDate = true;
                    } catch (DateTimeParseException e1) {
                        return MetadataColumnType.STRING;
                    }
                }
            }
        }
        if (anyDateTime) {
            return MetadataColumnType.DATE_TIME;
        }
        if (anyDate) {
            return MetadataColumnType.DATE;
        }
        return MetadataColumnType.STRING;
    }

    /**
     * Every cell of every row is read. seenKeys is shared by all rows, so duplicate keys are
     * detected across the whole file.
     */
    private List<TabularFileImportableRow> readRows(TabularImport tabularImport, List<MetadataColumnType<?>> types) {
        TabularInterpreter interpreter = tabularImport.getInterpreter();
        int rowCount = interpreter.getRowCount();
        List<TabularFileImportableRow> rows = new ArrayList<>(rowCount);
        int columnCount = interpreter.getColumnCount();
        // Holds parsed key values rather than display strings, so duplicates are judged by
        // equality of the parsed objects.
        Set<Object> seenKeys = new HashSet<>();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            List<TabularFileImportableCell> cells = new ArrayList<>(columnCount);
            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                MetadataColumnType<?> metadataColumnType = types.get(columnIndex);
                TabularFileImportableCell cell = readCell(interpreter, rowIndex, columnIndex, metadataColumnType, seenKeys);
                cells.add(cell);
            }
            rows.add(new TabularFileImportableRow(cells));
        }
        return rows;
    }

    private TabularFileImportableCell readCell(TabularInterpreter interpreter,
                                               int rowIndex,
                                               int columnIndex,
                                               MetadataColumnType<?> metadataColumnType,
                                               Set<Object> seenKeys) {
        // A blank cell gets a null value and a null display value. It carries an error only in the
        // key column.
        if (interpreter.isBlank(rowIndex, columnIndex)) {
            if (settings.isFirstColumnIsKey() && KEY_COLUMN_INDEX == columnIndex) {
                return new TabularFileImportableCell(null, null, BLANK_KEY_ERROR);
            }
            return new TabularFileImportableCell(null, null, null);
        }

        // The parsed value is read first because date display strings are rebuilt from it.
        Object cellValue = readCellValue(interpreter, rowIndex, columnIndex, metadataColumnType, settings);
        String displayValue;
        // Dates and date-times are rendered with the default metadata formatters, so their display
        // text has one format regardless of how the file spelled them. Other types keep the
        // interpreter's formatted text.
        if (cellValue instanceof LocalDateTime) {
            LocalDateTime dateTime = (LocalDateTime) cellValue;
            displayValue = MetadataColumnType.DateTimeParseFormat.getDefault().getFormatter().format(dateTime);
        } else if (cellValue instanceof LocalDate) {
            LocalDate date = (LocalDate) cellValue;
            displayValue = MetadataColumnType.DateParseFormat.getDefault().getFormatter().format(date);
        } else {
            displayValue = interpreter.getFormattedValue(rowIndex, columnIndex);
        }

        // Set.add returns false for a repeat, so the first occurrence stays valid and only later
        // ones are flagged. For keys A, B, A only the third row gets the error, and it still keeps
        // its value.
        if (settings.isFirstColumnIsKey() && KEY_COLUMN_INDEX == columnIndex) {
            if (!seenKeys.add(cellValue)) {
                return new TabularFileImportableCell(cellValue, displayValue, DUPLICATE_KEY_ERROR_PREFIX + cellValue);
            }
        }
        return new TabularFileImportableCell(cellValue, displayValue, null);
    }

    /**
     * Dispatches on the loader's suggestion. The metadata type decided earlier matters only for
     * DATE and STRING suggestions, where it selects the date form.
     */
    private Object readCellValue(TabularInterpreter interpreter,
                                 int rowIndex,
                                 int columnIndex,
                                 MetadataColumnType<?> metadataColumnType,
                                 TabularFileMetadataSettings settings) {
        TabularColumnType suggestedColumnType = interpreter.getSuggestedColumnType(columnIndex);
        switch (suggestedColumnType) {
            case BOOLEAN:
                return interpreter.getBooleanValue(rowIndex, columnIndex);
            case DECIMAL:
                return interpreter.getDecimalValue(rowIndex, columnIndex);
            case INTEGER:
                return interpreter.getIntegerValue(rowIndex, columnIndex);
            case DATE:
                return readDateCellValue(interpreter, rowIndex, columnIndex, metadataColumnType);
            case STRING:
                return readStringCellValue(interpreter, rowIndex, columnIndex, metadataColumnType);
            default:
                throw new IllegalArgumentException("Unexpected column type " + suggestedColumnType);
        }
    }

    /**
     * Converts the loader's Date through the JVM default time zone, so the resulting local date or
     * time depends on that zone. Only DATE and DATE_TIME are accepted, which are the two types
     * determineDateColumnType can return.
     */
    private static Object readDateCellValue(TabularInterpreter interpreter, int rowIndex, int columnIndex, MetadataColumnType<?> metadataColumnType) {
        Date dateValue = interpreter.getDateValue(rowIndex, columnIndex);
        ZonedDateTime instant = dateValue.toInstant().atZone(ZoneId.systemDefault());
        if (MetadataColumnType.DATE_TIME == metadataColumnType) {
            return instant.toLocalDateTime();
        } else if (MetadataColumnType.DATE == metadataColumnType) {
            return instant.toLocalDate();
        } else {
            throw new IllegalStateException("Unexpected column type for date: " + metadataColumnType);
        }
    }

    /**
     * A STRING column keeps the raw text. In DATE and DATE_TIME columns every value already parsed
     * during type detection with the same settings formats.
     */
    private Object readStringCellValue(TabularInterpreter interpreter, int rowIndex, int columnIndex, MetadataColumnType<?> metadataColumnType) {
        String stringValue = interpreter.getStringValue(rowIndex, columnIndex);
        if (MetadataColumnType.DATE_TIME == metadataColumnType) {
            try {
                return parseDateTime(stringValue);
            } catch (DateTimeParseException e) {
                // A date-only value in a DATE_TIME column becomes that day at 00:00, matching the
                // type detection, which accepts mixed dates and date-times.
                LocalDate localDate = parseDate(stringValue);
                return localDate.atStartOfDay();
            }
        } else if (MetadataColumnType.DATE == metadataColumnType) {
            return parseDate(stringValue);
        } else {
            return stringValue;
        }
    }

    /**
     * The format comes from the settings. DateTimeParseException propagates, and callers use it as
     * the signal that a value does not match.
     */
    private LocalDateTime parseDateTime(String stringValue) throws DateTimeParseException {
        String dateTimeFormat = settings.getDateTimeFormat();
        return MetadataColumnType.DateTimeParseFormat.parseDateTime(stringValue, dateTimeFormat);
    }

    private LocalDate parseDate(String stringValue) throws DateTimeParseException {
        String dateFormat = settings.getDateFormat();
        return MetadataColumnType.DateParseFormat.parseDate(stringValue, dateFormat);
    }

    /**
     * Snapshot of one successful parse. It is only created once both the columns and the rows have
     * been read.
     */
    private static class State {
        private final List<TabularFileImportableColumn> columns;
        private final List<TabularFileImportableRow> rows;

        public State(List<TabularFileImportableColumn> columns, List<TabularFileImportableRow> rows) {
            this.columns = columns;
            this.rows = rows;
        }

        public List<TabularFileImportableColumn> getColumns() {
            return columns;
        }

        public List<TabularFileImportableRow> getRows() {
            return rows;
        }
    }

    /**
     * Non-static inner class so that isKeyColumn can read the enclosing table's settings.
     */
    private class TabularFileImportableColumn implements ImportableTableColumn {
        private final int columnIndex;
        private final String name;
        private final MetadataColumnType<?> columnType;
        private final EqualityKey equalityKey = new TabularFileColumnEqualityKey();

        public TabularFileImportableColumn(int columnIndex, String name, MetadataColumnType<?> columnType) {
            this.columnIndex = columnIndex;
            this.name = name;
            this.columnType = columnType;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public MetadataColumnType<?> getColumnType() {
            return columnType;
        }

        /**
         * Derived from the settings on every call rather than stored in the column.
         */
        @Override
        public boolean isKeyColumn() {
            return settings.isFirstColumnIsKey() && KEY_COLUMN_INDEX == columnIndex;
        }

        @Override
        public EqualityKey getEqualityKey() {
            return equalityKey;
        }

        /**
         * Equality rests on the column index alone, so the columns at the same position in two
         * different files have equal keys.
         */
        private class TabularFileColumnEqualityKey implements EqualityKey {
            private int getColumnIndex() {
                return TabularFileImportableColumn.this.getColumnIndex();
            }

            @Override
            public int hashCode() {
                return Integer.hashCode(columnIndex);
            }

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof TabularFileColumnEqualityKey) {
                    TabularFileColumnEqualityKey that = (TabularFileColumnEqualityKey) obj;
                    return columnIndex == that.getColumnIndex();
                }
                return false;
            }
        }
    }

    private static class TabularFileImportableRow implements ImportableTableRow {
        private final List<TabularFileImportableCell> cells;

        public TabularFileImportableRow(List<TabularFileImportableCell> cells) {
            this.cells = cells;
        }

        @Override
        public Object getValue(ImportableTableColumn column) {
            return getCell(column).getParsedValue();
        }

        @Override
        public String getDisplayValue(ImportableTableColumn column) {
            return getCell(column).getDisplayValue();
        }

        @Override
        public String getErrorMessage(ImportableTableColumn column) {
            return getCell(column).getErrorMessage();
        }

        /**
         * The column's index is the position in the cell list. A column of another implementation
         * causes a ClassCastException.
         */
        private TabularFileImportableCell getCell(ImportableTableColumn column) {
            int columnIndex = ((TabularFileImportableColumn) column).getColumnIndex();
            return cells.get(columnIndex);
        }
    }

    /**
     * Value, display text and error message of one cell. All three are null for a blank cell
     * outside the key column.
     */
    private static class TabularFileImportableCell {
        private final Object parsedValue;
        private final String displayValue;
        private final String errorMessage;

        public TabularFileImportableCell(Object parsedValue, String displayValue, String errorMessage) {
            this.parsedValue = parsedValue;
            this.displayValue = displayValue;
            this.errorMessage = errorMessage;
        }

        public Object getParsedValue() {
            return parsedValue;
        }

        public String getDisplayValue() {
            return displayValue;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
