package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.bioinformatics.report.ReportTableElementValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Report element over a ClcReportTableModel with a caption, a locked-left-column flag and a
 * per-slice column limit. Every constructor ends in the four-argument one, with defaults of an
 * empty caption, no locked column and 5 columns.
 */
public class ReportTableElement extends AbstractReportElement {
	private static final long serialVersionUID = -4981440316816002824L;

    /**
     *
     * @param table A model holding the data. cf. {@link ClcReportTableModel}
     */
    public ReportTableElement(ClcReportTableModel table) {
        this(table, "", false);
    }

    /**
     *
     * @param table A model holding the data. cf. {@link ClcReportTableModel}
     * @param lockFirstColumn is the left column fixed when scrolling
     * horizontally?
     */
    public ReportTableElement(ClcReportTableModel table, boolean lockFirstColumn) {
        this(table, "", lockFirstColumn);
    }

    /**
     * @param table A model holding the data. cf. {@link ClcReportTableModel}
     * @param caption a string with the table caption. May be for instance
     * a HTML snippet.
     */
    public ReportTableElement(ClcReportTableModel table, String caption) {
        this(table, caption, false);
    }

    /**
     * @param table A model holding the data. cf. {@link ClcReportTableModel}
     * @param caption a string with the table caption. May be for instance
     * a HTML snippet.
     */
    public ReportTableElement(ClcReportTableModel table, String caption, boolean lockFirstColumn) {
        this(table, caption, lockFirstColumn, 5);
    }

    /**
     *
     * @param table A model holding the data. cf. {@link ClcReportTableModel}
     * @param lockFirstColumn is the left column fixed when scrolling
     * horizontally?
     * @param maxColumns how many columns should be printed per 'slice'?
     */
    public ReportTableElement(ClcReportTableModel table, boolean lockFirstColumn, int maxColumns) {
        this(table, "", lockFirstColumn, maxColumns);
    }

    /**
     * @param table A model holding the data. cf. {@link ClcReportTableModel}
     * @param caption a string with the table caption. May be for instance
     * a HTML snippet.
     * @param maxColumns how many columns should be printed per 'slice'?
     */
    public ReportTableElement(ClcReportTableModel table, String caption, boolean lockFirstColumn, int maxColumns) {
        super(null);
        this.table = table;
        this.caption = caption;
        this.fixedLeftCol = lockFirstColumn;
        this.maxColumns = maxColumns;
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        // Sends the header once with the column names, the row count and the caption, then every
        // row in array order. A null table throws NullPointerException.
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
    	// maxColumns comes from this constructor, so the copy has 5. copyFieldsInto and
    	// setLeftColumnFixed follow, and the table model is shared, not copied.
    	ReportTableElement result = new ReportTableElement(table, caption);

        super.copyFieldsInto(result);
        result.setLeftColumnFixed(fixedLeftCol);

        return result;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement objectInner) {
        // maxColumns is not compared, and table equality is whatever ClcReportTableModel.equals
        // defines.
        ReportTableElement other = (ReportTableElement)objectInner;
        if (fixedLeftCol != other.fixedLeftCol) {
            return false;
        }

        if (!Objects.equals(caption, other.caption)) {
            return false;
        }

        if (!Objects.equals(table, other.table)) {
            return false;
        }

        return true;
    }

    public boolean isLeftColumnFixed() {
        return fixedLeftCol;
    }

    public void setLeftColumnFixed(boolean fixedLeftCol) {
        this.fixedLeftCol = fixedLeftCol;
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

    // ++++++++ Private stuff
    private String caption;
    private ClcReportTableModel table;
    private boolean fixedLeftCol;
    private int maxColumns;

    /**
     * Leaves caption and table null and maxColumns 0.
     */
    public ReportTableElement() {
        super(null);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportTableElementValue v = new ReportTableElementValue();

        v.identifier = identifierToString(identifier);

        v.caption = caption;
        v.originLink = getOriginLink();
        v.table = table;
        v.fixedLeftCol = fixedLeftCol;
        v.maxColumns = maxColumns;
        return v;
    }

    @Override
    public void restoreState(Object anObject) {
        ReportTableElementValue v = (ReportTableElementValue)anObject;

        this.identifier = stringToIdentifier(v.identifier);

        this.caption = v.caption;
        this.setOriginLink((ClcObject) v.originLink);
        this.table = (ClcReportTableModel) v.table;

        this.fixedLeftCol = v.fixedLeftCol;
        this.maxColumns = v.maxColumns;
        // older stored elements carry no column limit
        if (maxColumns == 0) {
            // This is the same limit the constructors use by default.
            maxColumns = 5;
        }
    }
}
