/*
 * Holds what every info provider shares: the workbench manager, an optional info panel and a
 * listener list that the fire methods notify. Each fire method returns early while suppressEvents
 * is set. setToFactory sets that flag around the subclass reset and then sends one graph change
 * and one color change. Model loading does nothing by default, and saving returns an empty State.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractInfoProvider implements InfoProvider {

    private final WorkbenchManager manager;
    private boolean suppressEvents;
    /**
     * A copy-on-write list lets listeners be added or removed while an event is being delivered
     * without disturbing the loop in progress.
     */
    private List<InfoListener> listeners;
    /**
     * Null until a subclass assigns it, so getComponent returns null by default.
     */
    protected ParameterPanel infoPanel;
    
    
    public AbstractInfoProvider(WorkbenchManager manager) {
        suppressEvents = false;
        infoPanel = null;
        this.manager = manager;
        this.listeners = new CopyOnWriteArrayList<InfoListener>();
    }

    public WorkbenchManager getManager() {
        return manager;
    }
    
    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Component getComponent() {
        return infoPanel;
    }
    
    
    @Override
    public void loadModel(State state) {
    }

    @Override
    public State saveModel() {
        return new State();
    }  
    

    @Override
    public final void addInfoListener(InfoListener listener) {
        listeners.add(listener);
    }
    
    @Override
    public final void removeInfoListener(InfoListener listener) {
        listeners.remove(listener);
    }
    
    protected void fireColorChange() {
        if (suppressEvents)
            return;
        for (InfoListener listener : listeners) {
            listener.colorsChanged();
        }
    }

    public void fireGraphChange() {
        if (suppressEvents)
            return;
        for (InfoListener listener : listeners) {
            // Passing true marks the change as involving user state;
            // fireGraphChangeNotInvolvingUserState passes false.
            listener.graphChanged(true);
        }
    }
    
    public void fireGraphChangeNotInvolvingUserState() {
        if (suppressEvents)
            return;
        for (InfoListener listener : listeners) {
            listener.graphChanged(false);
        }
    }
    
    protected void fireChangeStarting() {
        if (suppressEvents)
            return;
        for (InfoListener listener : listeners) {
            listener.changeStarting();
        }
        
    }
    
    protected void fireChangeEnding() {
        if (suppressEvents)
            return;
        for (InfoListener listener : listeners) {
            listener.changeEnding();
        }
    }

    public String getGraphLabel() {
        return "Show";
    }

    @Override
    public final void setToFactory() {
        // Suppression keeps the individual changes of a reset from reaching listeners. The flag is
        // cleared before firing, so the two summary events are delivered.
        suppressEvents = true;
        setToFactoryInternal();
        suppressEvents = false;
        fireGraphChange();
        fireColorChange();
    }
    
    public boolean showGraphByDefault() {
        return false;
    }
    
    
    protected abstract void setToFactoryInternal();

}
