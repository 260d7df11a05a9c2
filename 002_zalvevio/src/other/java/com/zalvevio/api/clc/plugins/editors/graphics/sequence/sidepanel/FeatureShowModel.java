/*
 * Keeps, for each annotation type name, whether it is shown and in what colour, as a side-panel
 * model that can be saved to and loaded from a State. setTypes builds the map from type to
 * ShowInfo, the setters change entries in it and call fireModelChanged, and the lookups answer
 * false or DEFAULT_COLOR for any type not in the map.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeatureShowModel extends SidePanelModel implements FeatureShowModelIF {

	private Map<String, ShowInfo> showMap = null;

	public static final Color DEFAULT_COLOR = Color.CYAN;

	private static final String KEY_SHOW_LIST = "showList2";


	public FeatureShowModel(Collection<String> initialTypes) {
		super("Annotation types");
		setTypes(initialTypes);
	}

	/**
	 * Builds a fresh map, so types absent from feats are dropped. On the first call every type is
	 * shown with its default colour; later calls keep the flag and colour of types already known
	 * and show new ones. For example, with CDS known and hidden, feats [CDS, Gene] gives CDS
	 * hidden and Gene shown.
	 */
	public void setTypes(Collection<String> feats) {
		Map<String, ShowInfo> newMap = new HashMap<String, ShowInfo>();
		for(String featName : feats) {
			Color defaultColor = null;
			boolean shouldShow = false;
			if(showMap == null) {
				shouldShow = true;
				defaultColor = getDefaultColor(featName);
			} else {
				ShowInfo old = showMap.get(featName);
				if(old == null) {
					defaultColor = getDefaultColor(featName);
					if(defaultColor == null) {
						defaultColor = DEFAULT_COLOR;
					}
					shouldShow = true;
				} else  {
					shouldShow = old.shouldShow;
					defaultColor = old.color;
				}
			}
			newMap.put(featName, new ShowInfo(shouldShow, defaultColor));
		}
		this.showMap = newMap;
		fireModelChanged();
	}

	/**
	 * Copies saved flags and colours into existing entries only, so the current set of types stays
	 * as it is and saved types no longer present are ignored.
	 */
	protected void loadModel(State state) {
		@SuppressWarnings("unchecked")
		Map<String, ShowInfo> newMap = (Map<String, ShowInfo>)state.get(KEY_SHOW_LIST, Map.class);
		if(newMap == null) return;
		for(Map.Entry<String, ShowInfo> entry : showMap.entrySet()) {
			String featName = entry.getKey();
			ShowInfo si = entry.getValue();
			ShowInfo otherSi = newMap.get(featName);
			if(si != null && otherSi != null) {
				si.shouldShow = otherSi.shouldShow;
				si.color = otherSi.color;
			}
		}
		fireModelChanged();
	}

	protected State saveModel() {
		State state = new State();
		state.put(KEY_SHOW_LIST, showMap);
		return state;
	}

	public Set<String> getTypes() {
		return showMap.keySet();
	}

	private void setShowStatusForAll(boolean show) {
		Collection<ShowInfo> vals = showMap.values();
		for(ShowInfo si : vals) {
			si.shouldShow = show;
		}
		fireModelChanged();
	}

	public void setShowAll() {
		setShowStatusForAll(true);
	}

	public void setShowNone() {
		setShowStatusForAll(false);
	}

	public void setShouldShow(String featName, boolean shouldShow) {
		ShowInfo si = showMap.get(featName);
		boolean changed = false;
		if(si == null) {
			Color color = getDefaultColor(featName);
			if(color == null) {
				color = DEFAULT_COLOR;
			}
			si = new ShowInfo(shouldShow, color);
			changed = true;
		}
		// fireModelChanged runs only when the flag differs from the stored one or the type had no
		// entry.
		if(si.shouldShow != shouldShow) {
			changed = true;
			si.shouldShow = shouldShow;
		}
		if(changed) {
			fireModelChanged();
		}
	}

	/**
	 * Never returns null: a type for which FeatureColorMap has no colour gets DEFAULT_COLOR.
	 */
	public Color getDefaultColor(String tp) {
		Color c = FeatureColorMap.getColor(tp);
		if(c == null) {
			c = DEFAULT_COLOR;
		}
		return c;
	}

	public boolean shouldShow(String tp) {
		if(showMap == null) {
			return false;
		}
		ShowInfo show = showMap.get(tp);
		if(show == null) {
			return false;
		}
		return show.shouldShow;
	}

	public void setColor(String featName, Color c) {
		ShowInfo show = showMap.get(featName);
		if(show == null) {
			boolean shouldShow = FeatureTypes.isShownByDefault(featName);
			show = new ShowInfo(shouldShow, c);
		}
		show.color = c;
		fireModelChanged();
	}

	public Color getColor(String featType) {
		if(showMap == null) {
			return DEFAULT_COLOR;
		}
		ShowInfo show = showMap.get(featType);
		if(show == null) {
			return DEFAULT_COLOR;
		}
		return show.color;
	}

	public String getId() {
		return "FeatureShowModel";
	}

	public void setToFactory() {
		// Putting a value under an existing key while iterating keySet replaces values without
		// changing the map's structure. The colour comes straight from FeatureColorMap.getColor,
		// without the DEFAULT_COLOR fallback that getDefaultColor applies.
		for(String type : showMap.keySet()) {
			boolean sh = FeatureTypes.isShownByDefault(type);
			Color col = FeatureColorMap.getColor(type);
			showMap.put(type, new ShowInfo(sh, col));
		}
		fireModelChanged();
	}
}
