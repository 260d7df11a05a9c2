/*
 * Per-series model that holds a dot type and a dot color. Both are saved to and loaded from a
 * State under this series' index, and both are reset to factory values for that index. Values are
 * copied from another model only when a multi-data-series event, given directly or wrapped in a
 * MultiSeriesSidePanelEvent, reports a change.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graph.series.SeriesColorProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesDotTypeProperty;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

import java.awt.Color;

/**
 * Adds dot-style (color and dot type) properties on top of the behaviour in {@link SingleSeriesSidePanelModel}.
 */
public class DotSingleSeriesSidePanelModel
		extends SingleSeriesSidePanelModel {

	/**
	 * Both properties are built with the inherited seriesPropertyChangeEventReceiver. Field
	 * initializers run after the superclass constructor, so that receiver is already set by then.
	 */
	protected final SeriesDotTypeProperty dotTypeProperty = SeriesDotTypeProperty.create(seriesPropertyChangeEventReceiver);
	protected final SeriesColorProperty colorProperty = SeriesColorProperty.create(seriesPropertyChangeEventReceiver);

	public DotSingleSeriesSidePanelModel(final int index) {
		super("Dot properties", index);
	}

	@Override
	protected void loadFromOtherModelInternal(
			final SingleSeriesSidePanelModel model,
			final SidePanelEvent dotEvent) {
		final DotSingleSeriesSidePanelModel other = (DotSingleSeriesSidePanelModel) model;
		SidePanelMultiDataSeriesEvent seriesEvent = null;
		if (dotEvent instanceof SidePanelMultiDataSeriesEvent) {
			seriesEvent = (SidePanelMultiDataSeriesEvent) dotEvent;
		}
		// When a MultiSeriesSidePanelEvent wraps a multi-data-series event, the wrapped event is
		// used instead of the outer one.
		if (dotEvent instanceof MultiSeriesSidePanelModel.MultiSeriesSidePanelEvent) {
			final SidePanelEvent originalEvent =
					((MultiSeriesSidePanelModel.MultiSeriesSidePanelEvent) dotEvent).getOriginalEvent();
			if (originalEvent instanceof SidePanelMultiDataSeriesEvent) {
				seriesEvent = (SidePanelMultiDataSeriesEvent) originalEvent;
			}
		}
		// Any other kind of event copies nothing from the other model.
		if (seriesEvent != null) {
			dotTypeProperty.loadFromIfChanged(other.dotTypeProperty, seriesEvent);
			colorProperty.loadFromIfChanged(other.colorProperty, seriesEvent);
		}
	}

	/**
	 * Loads the dot properties and fires an event for the dot type and color.
	 */
	@Override
	public final void loadModel(final State model) {
		// loadModel is final, so subclasses add their own loading through loadModelInternal. A
		// single event naming DOT_TYPE and COLOR is fired only after both properties are loaded.
		loadModelInternal(model);
		fireModelChanged(new SidePanelMultiDataSeriesEvent(new SidePanelMultiDataSeriesEvent.EventType[]{
			SidePanelMultiDataSeriesEvent.EventType.DOT_TYPE,
			SidePanelMultiDataSeriesEvent.EventType.COLOR
		}));
	}

	protected void loadModelInternal(final State model) {
		// The inherited index picks out this series' entries, so several series can share one
		// State.
		this.dotTypeProperty.loadState(model, index);
		this.colorProperty.loadState(model, index);
	}

	@Override
	public State saveModel() {
		final State map = new State();

		dotTypeProperty.saveState(map, index);
		colorProperty.saveState(map, index);

		return map;
	}

	public SeriesDotTypeProperty getDotTypeProperty() {
		return dotTypeProperty;
	}

	public SeriesColorProperty getColorProperty() {
		return colorProperty;
	}

	public DotType getDotType() {
		return dotTypeProperty.getValue();
	}

	public void setDotType(final DotType dotType) {
		dotTypeProperty.setValue(dotType);
	}

	public Color getDotColor() {
		return colorProperty.getValue();
	}

	public void setDotColor(final Color dotColor) {
		colorProperty.setValue(dotColor);
	}

	/**
	 * A generic color set through the superclass goes to the dot color, exactly as setDotColor
	 * does.
	 */
	@Override
	public void setColor(final Color color) {
		colorProperty.setValue(color);
	}

	@Override
	protected void setToFactoryInternal() {
		dotTypeProperty.setToFactory(index);
		colorProperty.setToFactory(index);
	}
}
