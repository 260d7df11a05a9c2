/*
 * Helpers for typing Swing table columns: merging two column classes by rank and guessing whether
 * a column holds numbers. isNumberColumn shares two static regex Matchers across calls. Both of
 * its overloads are synchronized on the class, so only one thread resets and uses those matchers
 * at a time.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.tools.HtmlString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class TableUtilBase {

    /**
     * Accept signed digit groups split by one kind of mark, an optional single other mark with
     * trailing digits, and a trailing percent; e.g. "1,234%" and "12%" match.
     */
    private static final Pattern COMMA_DOT_PATTERN = Pattern.compile(("(-?)((\\d+)\\.?)*(\\,?)\\d*%?"));// "1,234.5%"
    private static final Pattern DOT_COMMA_PATTERN = Pattern.compile(("(-?)((\\d+)\\,?)*(\\.?)\\d*%?"));// "1.234,5%"
    private static final Matcher COMMA_DOT_MATCHER = COMMA_DOT_PATTERN.matcher("");
    private static final Matcher DOT_COMMA_MATCHER = DOT_COMMA_PATTERN.matcher("");


    private TableUtilBase() {
    }


    /**
     * Ranks HtmlString above Double above Long; a null side yields the other side, and a pair with
     * none of these, e.g. (String, Integer), yields null.
     */
    public static Class<?> determineHighestRankClass(Class<?> class1, Class<?> class2) {
        if (class1 == null && class2 == null)
            return null;
        else if (class1 == null)
            return class2;
        else if (class2 == null)
            return class1;
        else if (HtmlString.class.isAssignableFrom(class1) || HtmlString.class.isAssignableFrom(class2))
            return HtmlString.class;
        else if (Double.class.isAssignableFrom(class1) || Double.class.isAssignableFrom(class2))
            return Double.class;
        else if (Long.class.isAssignableFrom(class1) || Long.class.isAssignableFrom(class2))
            return Long.class;
        else
            return null;
    }


    public static synchronized boolean isNumberColumn(int modelColumnIndex, TableModel model) {
        int numberVotes = 0;
        int otherThanNumberVotes = 0;

        // Votes per row: nulls, empty strings and "?" are skipped, while Number instances and
        // strings that Double.valueOf or either pattern accepts count as numbers.
        for (int row = 0; row < model.getRowCount(); row++) {
            Object object = model.getValueAt(row, modelColumnIndex);
            if (object == null)
                continue;

            if (object instanceof Number) {
                numberVotes++;
                continue;
            }

            String s = String.valueOf(object);
            if (StringTools.isEmptyOrNull(s))
                continue;
            if (s.equals("?"))
                continue;

            try {
                Double.valueOf(s);
                numberVotes++;
            } catch (NumberFormatException nfe) {
                COMMA_DOT_MATCHER.reset(s);
                DOT_COMMA_MATCHER.reset(s);
                // eg "1,234%"
                if (COMMA_DOT_MATCHER.matches() || DOT_COMMA_MATCHER.matches()) {
                    numberVotes++;
                } else {
                    otherThanNumberVotes++;
                    // Stops early on the fifth non-number, whatever the number count is.
                    if (4 < otherThanNumberVotes)
                        return false;
                }
            }
        }

        // Needs strictly more number votes than others; e.g. ["1,234%", "abc", 5] gives 2 to 1 and
        // counts as numeric, while a column of only skipped values gives 0 to 0 and does not.
        return otherThanNumberVotes < numberVotes;
    }

    /**
     * Converts the view index to the model index first, so reordered columns still test the right
     * data.
     */
    public static synchronized boolean isNumberColumn(int viewColumnIndex, JTable table) {
        return isNumberColumn(table.convertColumnIndexToModel(viewColumnIndex), table.getModel());
    }
}//END class
