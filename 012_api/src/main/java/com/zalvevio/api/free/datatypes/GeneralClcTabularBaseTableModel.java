package com.zalvevio.api.free.datatypes;

/**
 * {@code GeneralClcTabularBaseTableModel} is a model representing a
 * {@code GeneralClcTabular}.
 */
@SuppressWarnings("deprecation")
public class GeneralClcTabularBaseTableModel implements ClcTableModel {

    /**
     * Every call delegates to the tabular, so the model reflects its current rows. getRowCount and
     * getValueAt check the rows out each time.
     */
    private final GeneralClcTabular tabular;

    /**
     * Create a new {@code GeneralClcTabularBaseTableModel} representing the
     * {@code tabular}.
     * 
     * @param tabular
     *            - the {@code tabular} the returned
     *            {@code GeneralClcTabularBaseTableModel} represents.
     */
    public GeneralClcTabularBaseTableModel(
            GeneralClcTabular tabular) {
        super();

        this.tabular = tabular;
    }

    @Override
    public String getColumnName(int column) {
        return tabular.getColumnName(column);
    }

    @Override
    public int getColumnCount() {
        return tabular.getColumnCount();
    }

    @Override
    public int getRowCount() {
        return tabular.getRowCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return tabular.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public String getHeaderText() {
        return tabular.getHeaderText();
    }
}
