/*
 * Builds a "Table filters" submenu for one clicked table cell, with one menu action for each
 * operator that suits both the column's type and that cell's value. createTableFiltersActionGroup
 * works out the operator set through TableFilterTools, then creates, initializes and adds one
 * action per operator. Each action reads the cell from the model again when it builds its label
 * and when it runs. The label shows the user-formatted value. execute hands the data-formatted
 * value, the column and the operator to the TableFilterer callback. Both formats go through one
 * converter that handles null, numbers, HTML strings and booleans.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.BooleanFormatTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.table.ClcTableModelTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.text.StringEscapeUtils;

final class TableFilterAction extends ClcAction {

	private static final long serialVersionUID = 1L;

	private final RepaintableTableModel tableModel;
	private final int row;
	private final int column;
	private final String columnName;
	private final SearchTableModel.SearchCriteria.Operator operator;
	private final TableFilterer tableFilterer;

	public TableFilterAction(RepaintableTableModel tableModel, int row, int column, String columnName, SearchTableModel.SearchCriteria.Operator operator, TableFilterer tableFilterer) {
		this.tableModel = tableModel;
		this.row = row;
		this.column = column;
		this.columnName = columnName;
		this.operator = operator;
		this.tableFilterer = tableFilterer;
	}

	@Override
	public String getClassKey() {
		// The operator suffix gives each per-operator action for the same cell its own class key.
		return "com.zalvevio.api.clc.plugins.editors.table.TableFilterAction.OperatorFilterAction_" + operator.toString();
	}

	protected ClcIcon createIcon() {
		return new DefaultClcIcon("restrictors/filter");
	}

    @Override
    public String getName() {
        // Column name, operator and value are each HTML-escaped before being wrapped in html tags,
        // so markup inside a cell shows as text. The value is cut to 50 characters before
        // escaping, so escaping can lengthen it again after the cut.
        String shownColumnName = StringEscapeUtils.escapeHtml4(columnName);
        String userValue = getTableModelValueAtAsUserString(tableModel.getValueAt(row, column));
        String value = StringEscapeUtils.escapeHtml4(StringTools.truncate(userValue, 50));
        String operatorString = StringEscapeUtils.escapeHtml4(operator.toString());
        return "<html>" + shownColumnName + " <i>" + operatorString + "</i> " + value + "</html>";
    }

	protected void execute(ActionEvent e) throws Exception {
        // The filter gets the data string, not the user string shown in the label, so a number is
        // passed in the form produced by getValueAsDataString.
        String dataValue = getTableModelValueAtAsDataString(tableModel.getValueAt(row, column));
		tableFilterer.addFilter(column, operator, dataValue);
	}

	public double getVersion() {
		return 1.0;
	}

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
		return true;
	}

	@Override
	public int getPreferredMenuLocation() {
        // Menu order follows the declaration order of the operator enum.
        return operator.ordinal();
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	public static ActionGroup createTableFiltersActionGroup(
            WorkbenchManager manager,
            RepaintableTableModel tableModel,
            int row,
            int column,
            String columnName,
            TableFilterer tableFilterer) {
        Object value = tableModel.getValueAt(row, column);
        // The cell is converted with the same data formatter that execute uses, so operators are
        // checked against the exact string that will be filtered on.
        String cellValue = getTableModelValueAtAsDataString(value);

        // Only offer operators that suit both the column type and the clicked cell's value
        EnumSet<SearchTableModel.SearchCriteria.Operator> validOperators = TableFilterTools.getOperatorsForColumn(tableModel, column);
        // Intersects the column's operators with those that accept the cell string.
        // getOperatorsForColumn builds a new set on each call, so narrowing it in place changes
        // nothing shared. If the intersection is empty, the group is returned with no actions.
        validOperators.retainAll(TableFilterTools.getOperatorsForSearchString(cellValue));

        ActionGroup tableFilterGroup = new ActionGroup(manager, "", "Table filters", ActionGroup.SUBMENUTYPE, null, new DefaultClcIcon("restrictors/filter"), new DefaultClcIcon("restrictors/filter"));
        tableFilterGroup.setPreferredMenuLocation(-10);
        for (SearchTableModel.SearchCriteria.Operator operator : validOperators) {
            TableFilterAction action = new TableFilterAction(tableModel, row, column, columnName, operator, tableFilterer);
            action.init(manager);
            tableFilterGroup.addAction(action);
        }
        return tableFilterGroup;
    }

    private static String getTableModelValueAtAsUserString(Object valueAt) {
        return getTableModelValueAtAsString(valueAt, ClcTableModelTools::getValueAsUserString);
    }

    private static String getTableModelValueAtAsDataString(Object valueAt) {
        return getTableModelValueAtAsString(valueAt, ClcTableModelTools::getValueAsDataString);
    }

    /**
     * Converts a cell value to text. Null becomes "". The number check comes first, so any value
     * from which ClcTableModelTools extracts at least one number takes the formatter branch,
     * whatever its type. Otherwise an HtmlString is stripped of tags, a Boolean goes through
     * BooleanFormatTools, and anything else uses toString.
     */
    private static String getTableModelValueAtAsString(Object valueAt, Function<Object, String> numberFormatter) {
        if (valueAt == null) {
            return "";
        }
        List<? extends Number> numbersInObj = ClcTableModelTools.getValueAsNumbers(valueAt);
        if (!numbersInObj.isEmpty()) {
            // Infinite doubles bypass the number formatter
            if (valueAt instanceof Double && ((Double) valueAt).isInfinite()) {
                // An infinite Double gives Double.toString output, "Infinity" or "-Infinity",
                // instead of formatter output.
                return valueAt.toString();
            } else {
                return numberFormatter.apply(valueAt);
            }
        } else if (valueAt instanceof HtmlString) {
            HtmlString htmlValueAt = (HtmlString) valueAt;
            return StringTools.stripHtml(htmlValueAt.getString());
        } else if (valueAt instanceof Boolean) {
            Boolean b = (Boolean) valueAt;
            return BooleanFormatTools.formatBoolean(b);
        }
        return valueAt.toString();
    }

    /**
     * Callback that receives the column, the operator and the data-formatted cell string when the
     * user picks a filter.
     */
    public interface TableFilterer {

        void addFilter(int column, SearchTableModel.SearchCriteria.Operator operator, String searchString);
    }
}
