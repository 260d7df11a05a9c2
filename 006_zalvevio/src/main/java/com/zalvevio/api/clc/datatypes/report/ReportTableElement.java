/*
 * Holds a ClcReportTableModel together with a caption, a flag that fixes the left column, and a
 * maximum column count. Every constructor that takes arguments ends in the four-argument one, with
 * a null identifier, an empty caption, false and MAX_COLS as the defaults. For a ClcReportVisitor,
 * acceptInner sends one header call with the column names, row count and caption, then one
 * visitTableRow call per row in order; a ReportElementVisitor gets only the element. writeReplace
 * and restoreState round-trip the fields through ReportTableElementValue.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportTableElementValue;

import java.io.ObjectStreamException;
import java.util.Objects;

public class ReportTableElement extends AbstractReportElement {
    private static final long serialVersionUID = -4981440316816002824L;
    /**
     * Default maximum column count, used by constructors without a maxColumns argument and by
     * restoreState when the stored value is 0.
     */
    static final int MAX_COLS = 5;

    private int maxColumns;
    private String caption;

    
	/**
	 * acceptInner reads table.table.length, so both the model and its row array must be non-null
	 * before the element is visited.
	 */
	private ClcReportTableModel table;
    private boolean fixedLeftCol;

    public ReportTableElement(ClcReportTableModel table) {
        this(table, "", false);
    }

    public ReportTableElement(ClcReportTableModel table, boolean fixedLeftCol) {
        this(table, "", fixedLeftCol);
    }

    public ReportTableElement(ClcReportTableModel table, String caption) {
        this(table, caption, false);
    }

    public ReportTableElement(ClcReportTableModel table, String caption, boolean fixedLeftCol) {
        this(table, caption, fixedLeftCol, MAX_COLS);
    }

    public ReportTableElement(ClcReportTableModel table, boolean fixedLeftCol, int maxColumns) {
        this(table, "", fixedLeftCol, maxColumns);
    }

    public ReportTableElement(ClcReportTableModel table, String caption, boolean fixedLeftCol, int maxColumns) {
        super(null);

        this.table = table;
        this.caption = caption;
        this.fixedLeftCol = fixedLeftCol;
        this.maxColumns = maxColumns;
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        // The header comes before the rows, and its row count is the array length. For example, 3
        // rows give a header with 3, followed by three visitTableRow calls.
        visitor.visitTableElement(this, table.columnNames, table.table.length, caption);
        for (int i = 0; i < table.table.length; i++) {
            visitor.visitTableRow(table.table[i]);
        }

    }

    @Override
    protected void acceptInner(ReportElementVisitor visitor) {
        visitor.visitTableElement(this);
    }

    @Override
    public ReportTableElement createObject() {
        // copyFieldsInto copies the base-class fields. The flag is set afterwards because the
        // two-argument constructor always starts it as false. The table model is shared, not
        // copied.
        ReportTableElement clone = new ReportTableElement(table, caption);
        super.copyFieldsInto(clone);
        clone.setLeftColumnFixed(fixedLeftCol);
        return clone;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement o) {
        // maxColumns is not compared. Caption and table go through Objects.equals, so two null
        // values count as equal.
        ReportTableElement other = (ReportTableElement) o;

        if (fixedLeftCol != other.fixedLeftCol) {
            return false;
        }
        if (!Objects.equals(caption, other.caption)) {
            return false;
        }
        if (!Objects.equals(table, other.table)) return false;

        return true;
    }


    public boolean isLeftColumnFixed() {
        return fixedLeftCol;
    }

    /**
     * Also called by SimpleReport.patchFixedLeftTableColumns, which sets the flag on tables read
     * from the comparative statistics values.
     */
    public void setLeftColumnFixed(boolean b) {
        fixedLeftCol = b;
    }

    public String getCaption() {
        return caption;
    }

    public ClcReportTableModel getTable() {
        return table;
    }

    public int getMaxColumns() {
        return maxColumns;
    }

    /**
     * All fields keep their Java defaults, so maxColumns is 0 until restoreState replaces it.
     */
    public ReportTableElement() {
        super(null);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportTableElementValue rv = new ReportTableElementValue();
        rv.identifier = identifierToString(identifier);
        rv.caption = caption;
        rv.originLink = this.getOriginLink();
        rv.table = table;
        rv.fixedLeftCol = fixedLeftCol;
        rv.maxColumns = maxColumns;

        return rv;
    }

    @Override
    public void restoreState(Object value) {
        ReportTableElementValue rv = (ReportTableElementValue) value;
        identifier = stringToIdentifier(rv.identifier);
        caption = rv.caption;
        setOriginLink((ClcObject) rv.originLink);
        table = (ClcReportTableModel) rv.table;
        fixedLeftCol = rv.fixedLeftCol;
        maxColumns = rv.maxColumns;
        // A stored value of 0 falls back to the default column count.
        if (maxColumns == 0) maxColumns = MAX_COLS;
    }
}
