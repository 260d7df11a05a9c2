package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.base.process.Activity;

/**
 * TableModel interface for allowing contents of the table to be asynchronously initialized in the background, so as not
 * to block the gui-thread in waiting for the io-operations that may be associated with getting the data.
 * <p>
 * Flow should be the following:<br>
 * <br>
 * After construction and the table-view has been set up, a message should be shown in all rows in all columns.<br>
 * This message should say something like "still loading".<br>
 * After setting up the view, call initialize(Process). Initialization can then proceed in the background. The
 * initialize method will be called from outside of the gui-thread, i.e. from a Process, so the initialize method should
 * not call any gui-methods directly and should eventually begin it's exit with a call to willInitializeLater(). When
 * the initialization is finished, the initialize method should check for false==isInitialized() and if so call
 * setInitialized(true) from inside the gui-thread. Using SwingUtil.doOrInvokeAndWait() can be convenient for that - see
 * that method for more details.<br>
 * That will notify any observers that the contents have changed.
 * <p>
 * When the table is up to date. i.e. when any changes have been propagated to the underlying table, it should put up a
 * message in all cells saying something like "Loading complete".
 * <p>
 * The completion message will stay until the user selects some way to continue, by editing any cell, selecting any cell
 * or perhaps simply navigating through the cells with the arrow keys.
 * <p>
 * After that the completion message changes into a message that says something like "done".
 */
public interface AsynchronousClcTableModel extends ClcTableModel {

    /**
     * The actual initialization of the table. Will be called from outside the gui-thread.
     * <p>
     * This method should not call any gui-methods directly. When completing the initialization, any changes to the
     * table should be propagated to the gui-thread, which can be done by calling SwingUtil.doOrInvokeAndWait().
     * <p>
     * It is safe to call initialize multiple times, but if the table is already initialized, no action should be taken.
     * <p>
     * If any messages are put in the table in the initialization, the setInitialized() method must be used for setting
     * the initialized state. In that way, the observers of the table will be notified when the state changes, making it
     * a two-step process, first putting up messages about the process, then resetting all messages. If the initializing
     * method puts up messages and then later removes them without changing the initialized flag, there is no way for an
     * observer to discover that an initialization has taken place.
     */
    void initialize(Activity process) throws InterruptedException;

    /**
     * Returns whether this table has been internally initialized. Will let other parties decide the correct action - be
     * it for instance waiting for the initialized state to arrive or starting the initialization process. This implies
     * that the rowCount method must be clever enough to duly report the rowCount of the placeholder rows - else the
     * table will not be rendered correctly before the initialization step takes place.
     */
    boolean isInitialized();

    /**
     * Method to tell the table model that the initialization has not yet been done, but it will happen at a later time.
     */
    void willInitializeLater();

}
