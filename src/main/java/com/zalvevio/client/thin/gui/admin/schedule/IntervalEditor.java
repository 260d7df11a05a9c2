/*
 * Shows one table row per Interval, with a date box for the first run and an amount with a unit
 * for the period, and writes every valid edit straight into that Interval. The list constructor
 * only builds the rows. The ScheduledCommand constructor builds them from the command's intervals
 * and adds a Save button that sends the whole command to the server's update call. The period is
 * stored in milliseconds and shown in the largest unit that divides it exactly.
 */
package com.zalvevio.client.thin.gui.admin.schedule;

import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.schedule.Interval;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.datepicker.client.DateBox;

import java.util.Date;
import java.util.List;

/**
 * Edits the intervals at which a command runs: for each, the time of the first run and the time
 * between runs, as a number of minutes, hours, days or weeks. The intervals are changed in place;
 * for a command already scheduled, a button saves them on the server.
 */
public class IntervalEditor extends VerticalPanel {

    /**
     * Milliseconds per unit, index for index with UNIT_NAMES: a minute is 60000, an hour 3600000,
     * a day 86400000 and a week 604800000.
     */
    private static final long[] UNIT_MILLISECONDS = { 60L * 1000, 60L * 60 * 1000, 24L * 60 * 60 * 1000,
            7L * 24 * 60 * 60 * 1000 };
    private static final String[] UNIT_NAMES = { "minutes", "hours", "days", "weeks" };
    private static final String ERROR_STYLE = "intervalEditor-error";

    private final FlexTable table = new FlexTable();

    /**
     * Edits the intervals of a command to be scheduled.
     */
    public IntervalEditor(List<Interval> intervals) {
        super();
        add(table);
        if (intervals != null) {
            for (Interval interval : intervals) {
                addRow(interval);
            }
        }
    }

    /**
     * Edits the intervals of a scheduled command, and saves them with the command.
     */
    public IntervalEditor(final ScheduledCommand scheduledCommand) {
        this(scheduledCommand.getIntervals());
        final Button save = new Button("Save");
        final Label status = new Label();
        save.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // The button is disabled during the call and re-enabled on both outcomes; on
                // failure, the status is emptied so that an earlier "Saved" does not remain.
                save.setEnabled(false);
                // The rows edit the Interval objects returned by getIntervals(), and the update
                // sends scheduledCommand as it stands at the click.
                ServiceLocator.getProcessService().updateScheduledCommand(LoginManager.getManager().getSessionID(),
                        scheduledCommand, new AsyncCallback() {

                            @Override
                            public void onSuccess(Object result) {
                                save.setEnabled(true);
                                status.setText("Saved");
                            }

                            @Override
                            public void onFailure(Throwable caught) {
                                save.setEnabled(true);
                                status.setText("");
                                ExceptionHelper.dealWithThrowable(caught);
                            }
                        });
            }
        });
        add(save);
        add(status);
    }

    private void addRow(final Interval interval) {
        int row = table.getRowCount();
        final DateBox firstRun = new DateBox();
        // The stored value is shown as a date, so it is read as milliseconds since the epoch.
        firstRun.setValue(new Date(interval.getMilisecondsToFirstExecution()));
        firstRun.addValueChangeHandler(new ValueChangeHandler<Date>() {
            @Override
            public void onValueChange(ValueChangeEvent<Date> event) {
                // A cleared or unreadable date gives null and leaves the stored time unchanged.
                if (event.getValue() != null) {
                    interval.setMilisecondsToFirstExecution(event.getValue().getTime());
                }
            }
        });

        final TextBox amount = new TextBox();
        amount.setVisibleLength(5);
        final ListBox unit = new ListBox();
        for (String name : UNIT_NAMES) {
            unit.addItem(name);
        }
        long between = interval.getMilisecondsBetweenExecutions();
        int unitIndex = 0;
        // Searches from weeks down and keeps the largest unit that divides the period exactly. For
        // example, 172800000 ms is not a whole number of weeks but is 2 days, and 5400000 ms is 90
        // minutes. A period of zero or less stays in minutes.
        for (int i = UNIT_MILLISECONDS.length - 1; i >= 0; i--) {
            if (between > 0 && between % UNIT_MILLISECONDS[i] == 0) {
                unitIndex = i;
                break;
            }
        }
        unit.setSelectedIndex(unitIndex);
        // Integer division gives the amount in the chosen unit.
        amount.setText(String.valueOf(between / UNIT_MILLISECONDS[unitIndex]));
        ChangeHandler periodHandler = new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                try {
                    // The amount box and the unit box share this handler, so changing either one
                    // recomputes the period; for example, 3 hours gives 10800000 ms.
                    long count = Long.parseLong(amount.getText().trim());
                    // Zero and negative amounts are handled like text that is not a number: the
                    // box gets the error style, and the interval keeps its old period.
                    if (count <= 0) {
                        throw new NumberFormatException();
                    }
                    amount.removeStyleName(ERROR_STYLE);
                    interval.setMilisecondsBetweenExecutions(count * UNIT_MILLISECONDS[unit.getSelectedIndex()]);
                } catch (NumberFormatException e) {
                    amount.addStyleName(ERROR_STYLE);
                }
            }
        };
        amount.addChangeHandler(periodHandler);
        unit.addChangeHandler(periodHandler);

        table.setWidget(row, 0, new Label("First run"));
        table.setWidget(row, 1, firstRun);
        table.setWidget(row, 2, new Label("then every"));
        table.setWidget(row, 3, amount);
        table.setWidget(row, 4, unit);
    }
}
