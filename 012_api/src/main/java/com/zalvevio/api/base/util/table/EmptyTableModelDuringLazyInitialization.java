/*
 * Wraps another asynchronous table model, reports it as empty while it is being initialized and
 * delegates to it once it is ready. Two synchronized flags drive this. willInitializeLater or
 * initialize set isInitializing, endInitialize sets isInitialized, and beginReinitialize returns
 * the model to the initializing state. A getter called before any initialization runs initialize
 * itself, synchronously, through ensureInitialized.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;

/**
 * <p>A table model that is empty while initializing lazily.</p>
 *
 * <p>This table model can be used to ensure that views can access the table model and get a response while it is being initialized.</p>
 *
 * <p>While initializing, no rows or columns are reported and cell values and column names are null.</p>
 */
public class EmptyTableModelDuringLazyInitialization implements AsynchronousClcTableModel {
    private final AsynchronousClcTableModel wrap;
    protected boolean isInitialized = false;
    private boolean isInitializing = false;

    public EmptyTableModelDuringLazyInitialization(final AsynchronousClcTableModel cm) {
        this.wrap = cm;
    }

    public final synchronized boolean isInitialized() {
        return isInitialized;
    }
    
    @Override
    public final synchronized void willInitializeLater() {
        isInitializing = true;
    }

    /**
     * While initializing, this answers null without touching the wrapped model; otherwise the
     * first call triggers initialization before delegating.
     */
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        if (isInitializing()) {
            return null;
        }
        ensureInitialized();
        return wrap.getValueAt(rowIndex, columnIndex);
    }

    public final String getColumnName(final int column) {
        if (isInitializing()) {
            return null;
        }
        ensureInitialized();
        return wrap.getColumnName(column);
    }


    /**
     * Reporting zero rows while initializing keeps views from reaching ensureInitialized, which
     * would throw in that state.
     */
    public int getRowCount() {
        if (isInitializing()) {
            return 0;
        }
        ensureInitialized();
        return wrap.getRowCount();
    }

    public final int getColumnCount() {
        if (isInitializing()) {
            return 0;
        }
        ensureInitialized();
        return wrap.getColumnCount();
    }

    /**
     * Delegates without the initialization checks, so the header is read from the wrapped model
     * even while it initializes.
     */
    public final String getHeaderText() {
        return wrap.getHeaderText();
    }
    
    /**
     * If wrap.initialize throws, endInitialize is skipped and isInitializing stays true, so the
     * getters keep reporting an empty model. A second call after a successful one throws from
     * beginInitialize unless beginReinitialize ran first.
     */
    public void initialize(final Activity activity) throws InterruptedException {
        beginInitialize();
        wrap.initialize(activity);
        endInitialize();
    }

    protected final synchronized boolean isInitializing() {
        return isInitializing;
    }
    
    protected final synchronized void ensureInitialized() {
        if (isInitialized()) {
            return;
        }

        if (isInitializing()) {
            throw new IllegalStateException("Tried to access table model while it was being initialized. " +
                "It is the clients responsibility to ensure that the table model is not accessed while it is initializing.");
        }
        try {

            // This runs inside the synchronized method, so this object's lock is held for the
            // whole wrapped initialization and its other synchronized members wait until it ends.
            initialize(NullActivity.INSTANCE);

        } catch (final InterruptedException ignored) {
        }
    }
    

    private synchronized void beginInitialize() {
        if (isInitialized()) {
            throw new IllegalStateException("Already initialized");
        }
        isInitializing = true;
    }

    protected final synchronized void endInitialize() {
        isInitialized = true;
        isInitializing = false;
    }

    /**
     * Clearing isInitialized lets the next initialize pass the check in beginInitialize.
     */
    protected final synchronized void beginReinitialize() {
        isInitializing = true;
        isInitialized = false;
    }
    
}
