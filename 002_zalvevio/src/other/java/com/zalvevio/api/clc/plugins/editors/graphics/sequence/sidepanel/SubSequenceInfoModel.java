package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelExpandedEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to wrap SequenceInfoModel to show a subset of it's data
 */
public class SubSequenceInfoModel extends SidePanelModel {

  /**
   * The parent model.
   */
  private SequenceInfoModel model;

  /**
   * The name (used in the id).
   */
  private String name;

  /**
   * Index map.
   */
  private int[] dpMap;

  /**
   * Expansion.
   */
  private boolean[] isExpanded;

  /**
   * Key for expanded set in model.
   */
  private static final String KEY_EXPANDED = "Expanded Set";

  /**
   * Key for minimized set in model.
   */
  private static final String KEY_MINIMIZED = "Minimized Set";

  /**
   * Key for main model.
   */
  private static final String KEY_MAIN_MODEL = "MainModel";

  /**
   * Key for providers.
   */
  private static final String KEY_INFO_PROVIDERS = "Info Providers";

  /**
   * The constructor.
   * @param model the model
   * @param name this name
   * @param list the providers of the main model to show
   */
  public SubSequenceInfoModel(SequenceInfoModel model, String name, List<InfoProvider> list) {
    // Entries in dpMap follow the parent's provider order, not the order of list. Example: parent
    // providers [A, B, C] and list [C, A] give dpMap [0, 2].
    super(name);
    this.model = model;
    this.name = name;
    InfoProvider[] dataProviders = model.getDataProviders();
    dpMap = new int[list.size()];
    int i2 = 0;
    for (int i = 0; i < dataProviders.length; i++) {
      if (list.contains(dataProviders[i])) {
        dpMap[i2] = i;
        i2++;
      }
    }
    // One expansion flag per shown provider, indexed like dpMap. All start collapsed.
    isExpanded = new boolean[list.size()];
  }


  //start from factory settings
  public void setToFactory() {
    // All flags are cleared first; only graph providers are switched back on, to their default.
    Arrays.fill(isExpanded, false);
    for (int i = 0; i < dpMap.length; i++) {
      InfoProvider dp = getDataProvider(i);
      //Set expansion state to default for graph info providers
      if (dp instanceof GraphInfoProvider) {
        boolean b = ((GraphInfoProvider) dp).showGraphByDefault();
        setExpanded(dp.getId(), b);
        // dpMap[i] is the parent's index, so graph visibility is set on the main model.
        model.setShowGraph(dpMap[i], b);
      }
      //cannot store special case data in model, so simply remove it
      if (model.getBgColorProvider() == dp) {
        model.setBgColorProvider(null);
      }
      if (model.getFgColorProvider() == dp) {
        model.setFgColorProvider(null);
      }
      if (model.getLineColorProvider() == dp) {
        model.setLineColorProvider(null);
      }
      dp.setToFactory();
    }
    // One change event after every provider has been reset.
    fireModelChanged();
  }


  /**
   * Loads the model.
   * @param state state
   */
  public void loadModel(State state) {
    Set expanded = (Set) state.get(KEY_EXPANDED, Set.class);
    Set minimized = (Set) state.get(KEY_MINIMIZED, Set.class);
    //positions in neither set keep their current state
    boolean ex, min;
    for (int i = 0; i < isExpanded.length; i++) {
      String id = getDataProvider(i).getId();
      // If an id is in both sets, the expanded set wins.
      ex = (expanded != null && expanded.contains(id));
      min = (minimized != null && minimized.contains(id));
      if (ex) {
        isExpanded[i] = true;
      } else if (min) {
        isExpanded[i] = false;
      }
    }
    //load main model
    model.loadModel(state.getChild(KEY_MAIN_MODEL));
    //load info providers model data
    State child = state.getChild(KEY_INFO_PROVIDERS);
    // A provider with no saved entry is reset to factory settings instead of keeping its current
    // data.
    for (int i = 0; i < dpMap.length; i++) {
      String id = getDataProvider(i).getId();
      if (child.containsKey(id)) {
        getDataProvider(i).loadModel(child.getChild(id));
      } else {
        getDataProvider(i).setToFactory();
      }
    }
  }


  /**
   * Save model.
   * @return state
   */
  public State saveModel() {
    State res = new State();
    Set expanded = new HashSet();
    Set minimized = new HashSet();
    //store expansion
    for (int i = 0; i < isExpanded.length; i++) {
      if (isExpanded[i]) {
        expanded.add(getDataProvider(i).getId());
      } else {
        minimized.add(getDataProvider(i).getId());
      }
    }
    res.put(KEY_EXPANDED, expanded);
    res.put(KEY_MINIMIZED, minimized);
    // Stored as a child state; loadModel reads it back with getChild under the same key.
    res.put(KEY_MAIN_MODEL, model.saveModel());
    //save the info providers
    State subs = new State();
    for (int i = 0; i < dpMap.length; i++) {
      // Keyed by provider id, the same key loadModel looks up.
      subs.put(getDataProvider(i).getId(), getDataProvider(i).saveModel());
    }
    res.put(KEY_INFO_PROVIDERS, subs);
    return res;
  }

  /**
   * Returns the data providers.
   *
   * @return the data providers.
   */
  public InfoProvider[] getDataProviders() {
    InfoProvider[] res = new InfoProvider[dpMap.length];
    for (int i = 0; i < res.length; i++) {
      res[i] = model.getDataProvider(dpMap[i]);
    }
    return res;
  }


  /**
   * Returns the i'th data provider.
   *
   * @param i the i
   * @return the i'th data provider.
   */
  public InfoProvider getDataProvider(int i) {
    // i indexes this subset and is translated to the parent's index.
    return model.getDataProvider(dpMap[i]);
  }

  /**
   * Returns the data provider with the given id.
   *
   * @param s the s
   * @return the data provider with the given id.
   */
  public InfoProvider getDataProvider(String s) {
    // Looks up the whole main model, not just this subset.
    return model.getDataProvider(s);
  }

  /**
   * Sets the fg color provider.
   *
   * @param id the new fg color provider.
   */
  public void setFgColorProvider(String id) {
    model.setFgColorProvider(id);
  }

  /**
   * Sets the bg color provider.
   *
   * @param id the new bg color provider.
   */
  public void setBgColorProvider(String id) {
    model.setBgColorProvider(id);
  }

  /**
   * Sets the line color provider.
   *
   * @param id the new line color provider.
   */
  public void setLineColorProvider(String id) {
    model.setLineColorProvider(id);
  }

  /**
   * Sets the show graph.
   *
   * @param id        the new show graph.
   * @param showGraph the show graph
   */
  public void setShowGraph(String id, boolean showGraph) {
    model.setShowGraph(id, showGraph);
  }


  /**
   * Get the main model.
   *
   * @return the main model
   */
  public SequenceInfoModel getMainModel() {
    return model;
  }


  /**
   * Returns the id.
   *
   * @return the id
   */
  @Override
  public String getId() {
    // Distinct names give distinct ids.
    return ("SubSequenceInfoModel" + name);
  }

  /**
   * Checks if is expanded.
   *
   * @param i the index
   * @return true, if is expanded
   */
  public boolean isExpanded(int i) {
    return isExpanded[i];
  }

  /**
   * Checks if is expanded.
   *
   * @param s the info
   * @return true, if is expanded
   */
  public boolean isExpanded(String s) {
    for (int i = 0; i < isExpanded.length; i++) {
      if (getDataProvider(i).getId().equals(s)) {
        return isExpanded[i];
      }
    }
    // An id not shown in this subset reads as collapsed.
    return false;
  }

  /**
   * Sets the expanded.
   *
   * @param s        the info
   * @param expanded the expanded
   */
  public void setExpanded(String s, boolean expanded) {
    // An unknown id changes nothing and fires no event. A match fires an event even if the value
    // is unchanged.
    for (int i = 0; i < isExpanded.length; i++) {
      if (getDataProvider(i).getId().equals(s)) {
        isExpanded[i] = expanded;
        fireModelChanged(new SidePanelExpandedEvent());
        return;
      }
    }
  }
}
