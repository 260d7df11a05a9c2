/*
 * Side panel model for match coloring settings that wraps a MatchColorModel. On construction it
 * attaches one shared change listener to each property of that model. That listener turns any
 * property change into onColorsChanged calls on the registered listeners. cleanup detaches the
 * same listener before running the superclass cleanup. The color settings are persisted as a child
 * state under a fixed key, and subclasses supply setToFactory.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AssemblyMatchColorSidePanelModel extends SidePanelModel{
    
    public static final String ID = "AssemblyMatchColorSidePanelModel";
    public static final String TITLE = "Match coloring";
    private static final String MATCH_UKEY = "match";
    
    private final MatchColorModel matchColorModel;
    
    public interface Listener {
        void onColorsChanged();
    }
    private Collection<Listener> listeners = new ArrayList<Listener>();
    /**
     * The constructor attaches this same instance to every property, and cleanup must pass it
     * again to detach what was attached.
     */
    private final ListenersAsChangeListener changeListener = new ListenersAsChangeListener();
    
    private class ListenersAsChangeListener implements ChangeListener {
        
        @Override
        public void stateChanged(ChangeEvent e) {
            // Any property change notifies every listener, with no detail about which property
            // changed.
            for (Listener listener : listeners) {
                listener.onColorsChanged();
            }
        }
    }
    
    public AssemblyMatchColorSidePanelModel(MatchColorModel matchColorModel) {
        super(TITLE);
        this.matchColorModel = matchColorModel;
        
        Properties properties = matchColorModel.getProperties();
        for (Property<?> property : properties) {
            property.addChangeListener(changeListener);
        }
    }

    public MatchColorModel getMatchColorModel() {
        return matchColorModel;
    }

    @Override
    protected void loadModel(State state) {
        // Reads the child that saveModel writes under the same key, so the two must stay in step.
        matchColorModel.load(state.getChild(MATCH_UKEY));
    }

    @Override
    protected State saveModel() {
        State state = new State();
        state.putChild(MATCH_UKEY, matchColorModel.save());
        return state;
    }

    @Override
    public String getId() {
        return ID;
    }
    
    public abstract void setToFactory();
    
    @Override
    public void cleanup() {
        // Walks the same properties as the constructor, so each listener attached there is
        // removed.
        Properties properties = matchColorModel.getProperties();
        for (Property<?> property : properties) {
            property.removeChangeListener(changeListener);
        }
        super.cleanup();
    }
    
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
    
}
