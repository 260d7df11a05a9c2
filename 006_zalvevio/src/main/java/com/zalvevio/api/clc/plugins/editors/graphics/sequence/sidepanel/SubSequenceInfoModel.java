/*
 * Side panel model that shows a chosen subset of the info providers held by a SequenceInfoModel.
 * dpMap translates subset positions into the main model's provider indexes, and isExpanded keeps
 * one expand flag per subset position. saveModel and loadModel store the expand flags, the main
 * model's state and each provider model's state in a State tree under fixed keys. Colour, graph
 * and id lookups are passed through to the main model.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelExpandedEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubSequenceInfoModel extends SidePanelModel {
    private SequenceInfoModel model;
    private String name;
    private int[] dpMap;
    private boolean[] isExpanded;

	private static final String KEY_EXPANDED = "Expanded Set";
	private static final String KEY_MINIMIZED = "Minimized Set";
	private static final String KEY_MAIN_MODEL = "MainModel";
	private static final String KEY_INFO_PROVIDERS = "Info Providers";
		
    public SubSequenceInfoModel(SequenceInfoModel model, String name, List<InfoProvider> subSet) {
    	super(name);
        this.model = model;
        this.name = name;
        // Scans the main model's providers in order and records the index of each one in subSet.
        // For example, main providers [A,B,C,D] with subset {D,B} give dpMap [1,3], so subset
        // order follows the main model, not the list.
        InfoProvider[] dp = model.getDataProviders();
        dpMap = new int[subSet.size()];
        int p = 0;
        for (int i = 0; i < dp.length; i++) {
           if (subSet.contains(dp[i])) {
               dpMap[p] = i;
               p++;
           }
        }
        // All providers start collapsed.
        isExpanded = new boolean[subSet.size()];        
    }
    
    /**
     * Collapses every flag, then reapplies the expand and graph defaults for graph providers only.
     * It clears any colour role this provider model holds in the main model and resets the
     * provider model. setExpanded fires its own expanded events along the way, and one general
     * change event follows at the end.
     */
    public void setToFactory() {
        Arrays.fill(isExpanded, false);
        for (int i = 0; i < dpMap.length; i++) {
            InfoProvider p = getDataProvider(i);
            InfoProviderModel infoProviderModel = p.getInfoProviderModel();
            if (infoProviderModel instanceof GraphInfoProviderModel) {
	            boolean showGraphByDefault = ((GraphInfoProviderModel)infoProviderModel).showGraphByDefault();
	            setExpanded(infoProviderModel.getId(), showGraphByDefault);
	            model.setShowGraph(dpMap[i], showGraphByDefault);
            }
            // Compared by identity with the provider model, so only a role held by this exact
            // model instance is cleared.
            if (model.getBgColorProvider() == infoProviderModel) {
                model.setBgColorProvider(null);
            }
            if (model.getFgColorProvider() == infoProviderModel) {
                model.setFgColorProvider(null);
            }
            if (model.getLineColorProvider() == infoProviderModel) {
                model.setLineColorProvider(null);
            }
            infoProviderModel.setToFactory();
        }
        fireModelChanged();
    }
    
    /**
     * If an id is in both sets, expanded wins; ids in neither set keep their current flag. The
     * main model is then loaded, and each provider model is loaded from its own entry or reset to
     * factory when the state has none.
     */
    public void loadModel(State state) {
        Set<?> expanded = (Set<?>)state.get(KEY_EXPANDED, Set.class);
        Set<?> minimized = (Set<?>)state.get(KEY_MINIMIZED, Set.class);
        for(int i = 0; i < isExpanded.length; i++) {
            String id = getDataProvider(i).getId();
            boolean explicitlyExpanded = expanded != null && expanded.contains(id);
            boolean explicitlyMinimized = minimized != null && minimized.contains(id);
            if(explicitlyExpanded) {
                isExpanded[i] = true;
            }
            else if(explicitlyMinimized) {
                isExpanded[i] = false;
            }
        }
		model.loadModel(state.getChild(KEY_MAIN_MODEL));
		
		State subModels = state.getChild(KEY_INFO_PROVIDERS);
		for(int i = 0; i < dpMap.length; i++) {
			String id = getDataProvider(i).getId();
			if(subModels.containsKey(id)) {
				getDataProvider(i).getInfoProviderModel().loadModel(subModels.getChild(id));
			} else {
				getDataProvider(i).getInfoProviderModel().setToFactory();
			}
		}
	}
    
    /**
     * Every provider id goes into exactly one of the two sets, so loadModel restores each flag
     * explicitly.
     */
    public State saveModel() {
        State map = new State();
        Set<String> expanded = new HashSet<String>();
        Set<String> minimized = new HashSet<String>();
        for(int i = 0; i < isExpanded.length; i++) {
            (isExpanded[i] ? expanded : minimized).add(getDataProvider(i).getId());
        }
        map.put(KEY_EXPANDED, expanded);
        map.put(KEY_MINIMIZED, minimized);
        
        map.put(KEY_MAIN_MODEL, model.saveModel());
        
        // Each provider's state is keyed by its id, which is the key loadModel looks up.
        State subModels = new State();
        for(int i = 0; i < dpMap.length; i++) {
            subModels.put(getDataProvider(i).getId(), getDataProvider(i).getInfoProviderModel().saveModel());
        }
        map.put(KEY_INFO_PROVIDERS, subModels);
        return map;
	}
		
    /**
     * Returns a new array in subset order, resolved through dpMap on each call.
     */
    public InfoProvider[] getDataProviders() {
        InfoProvider[] dataProviders = new InfoProvider[dpMap.length];
        for (int i = 0; i < dataProviders.length; i++) {
            dataProviders[i] = model.getDataProvider(dpMap[i]);
        }
	return dataProviders;
    }
    
    public InfoProvider getDataProvider(int index) {
	return model.getDataProvider(dpMap[index]);
    }
    
    /**
     * Not limited to the subset: any provider known to the main model can be found by id.
     */
    public InfoProvider getDataProvider(String id) {
	return model.getDataProvider(id);
    }
    
    public void setFgColorProvider(String id) {
        model.setFgColorProvider(id);
    }

    public void setBgColorProvider(String id) {
        model.setBgColorProvider(id);
    }

    public void setLineColorProvider(String id) {
        model.setLineColorProvider(id);
    }

    public void setShowGraph(String id, boolean show) {
        model.setShowGraph(id, show);
    }
    
    public SequenceInfoModel getMainModel() {
        return model;
    }

    /**
     * Includes the name so that several sub-models over one main model get distinct ids.
     */
    public String getId() {
        return "SubSequenceInfoModel" + name;
    }
    
    public boolean isExpanded(int index) {
        return isExpanded[index];
    }
    
    /**
     * Linear search over the subset; an id not in the subset reports false.
     */
    public boolean isExpanded(String id) {
        for(int i = 0; i < isExpanded.length; i++) {
            if(getDataProvider(i).getId().equals(id)) {
                return isExpanded[i];
            }
        }
        return false;
    }
    
    /**
     * An id outside the subset changes nothing and fires no event.
     */
    public void setExpanded(String id, boolean expanded) {
        for(int i = 0; i < isExpanded.length; i++) {
            if(getDataProvider(i).getId().equals(id)) {
                isExpanded[i] = expanded;
                fireModelChanged(new SidePanelExpandedEvent());
                return;
            }
        }
    }
}
