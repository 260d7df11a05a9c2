/*
 * Shows a read-only table of an external application's user arguments, and rebuilds it from the
 * shared parameters object each time modelChanged is called. The header goes in row 0.
 * Command-line arguments follow, then the post-processing-only ones. Each row is tagged with where
 * the argument is used.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand;

import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBoolean;
import com.zalvevio.client.thin.model.command.clexe.types.TypeCsvEnum;
import com.zalvevio.client.thin.model.command.clexe.types.TypeDouble;
import com.zalvevio.client.thin.model.command.clexe.types.TypeInteger;
import com.zalvevio.client.thin.model.command.clexe.types.TypeString;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.List;

/**
 * An overview of the arguments of an external application: for each argument of the command
 * line, then each one for post-processing only, its id, name, type and default value. It is
 * built again on {@link #modelChanged()}.
 */
public class ParameterChart extends VerticalPanel {

    private final CommandLineExecuterParameters clexeparams;
    private final FlexTable table = new FlexTable();

    public ParameterChart(CommandLineExecuterParameters clexeparams) {
        super();
        this.clexeparams = clexeparams;
        add(table);
        modelChanged();
    }

    /**
     * Clears every row first, so repeated calls never duplicate entries; the two addRows calls run
     * in this order, which puts command-line arguments above post-processing ones.
     */
    public void modelChanged() {
        table.removeAllRows();
        table.setText(0, 0, "Id");
        table.setText(0, 1, "Name");
        table.setText(0, 2, "Type");
        table.setText(0, 3, "Default");
        table.setText(0, 4, "Used in");
        addRows(clexeparams.getUserArguments(), "Command line");
        addRows(clexeparams.getUserArgumentsForPostProcessingOnly(), "Post-processing");
    }

    /**
     * A null list adds nothing. Each argument is appended at getRowCount(), so after the header
     * and two arguments the next one lands in row 3.
     */
    private void addRows(List<UserClArg> args, String usedIn) {
        if (args == null) {
            return;
        }
        for (UserClArg arg : args) {
            int row = table.getRowCount();
            table.setText(row, 0, text(arg.getId()));
            table.setText(row, 1, text(arg.getDisplayName()));
            // A null type shows as an empty cell instead of failing on name().
            table.setText(row, 2, arg.getArgumentType() == null ? "" : arg.getArgumentType().name());
            table.setText(row, 3, defaultValueOf(arg));
            table.setText(row, 4, usedIn);
        }
    }

    private static String text(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Picks the getter that matches the concrete argument subtype. A boolean shows as "true" or
     * "false", and a null value shows as "". Any subtype not tested here gets an empty cell.
     */
    private static String defaultValueOf(UserClArg arg) {
        if (arg instanceof TypeString) {
            return text(((TypeString) arg).getValue());
        } else if (arg instanceof TypeInteger) {
            return text(((TypeInteger) arg).getIntegerValue());
        } else if (arg instanceof TypeDouble) {
            return text(((TypeDouble) arg).getDoubleValue());
        } else if (arg instanceof TypeBoolean) {
            return String.valueOf(((TypeBoolean) arg).isEnabled());
        } else if (arg instanceof TypeCsvEnum) {
            return text(((TypeCsvEnum) arg).getValue());
        }
        return "";
    }
}
