/*
 * Holds the editable style properties for one series of a composite plot. The constructor creates
 * only the properties the series setting's type supports, seeding each factory value from the
 * setting when that value is set, and leaves the rest null. Has-methods, load, save and reset
 * check that null, so a series without lines skips line width and line type; the value getters
 * throw IllegalStateException instead. Every property shares the change receiver and is stored
 * under this model's index.
 */
package com.zalvevio.api.clc.editors.graph.composite;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotSeriesSetting;
import com.zalvevio.api.clc.datatypes.graph.composite.SeriesSettingWithColor;
import com.zalvevio.api.clc.datatypes.graph.composite.SeriesSettingWithDot;
import com.zalvevio.api.clc.datatypes.graph.composite.SeriesSettingWithLine;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.editors.graph.SingleSeriesSidePanelModel;
import com.zalvevio.api.clc.editors.graph.series.SeriesColorProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesDotTypeProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineTypeProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineWidthProperty;

import java.awt.Color;

public class CompositePlotSingleSeriesSidePanelModel extends SingleSeriesSidePanelModel
{
	//--------------------
	// Fields
	//--------------------
	private final CompositePlotSeriesSetting seriesSetting;
	/**
	 * Each property field below is null when the series setting does not support that style, and
	 * that null is what the has-methods test.
	 */
	private final SeriesColorProperty colorProperty;
	private final SeriesDotTypeProperty dotTypeProperty;
	private final SeriesLineWidthProperty lineWidthProperty;
	private final SeriesLineTypeProperty lineTypeProperty;

	public CompositePlotSingleSeriesSidePanelModel(String title, int index, CompositePlotSeriesSetting seriesSetting)
	{
		super(title, index);
		this.seriesSetting = seriesSetting;

		// initialize the color property
		if(seriesSetting instanceof SeriesSettingWithColor)
		{
			SeriesColorProperty.Builder colorPropertyBuilder = SeriesColorProperty.begin(seriesPropertyChangeEventReceiver);
			// Color set-ness is read from the base setting type; when no color is set, no factory
			// color is passed to the builder.
			if(seriesSetting.isColorSet())
				colorPropertyBuilder.factoryColor(seriesSetting.getColor());
			this.colorProperty = colorPropertyBuilder.finish();
		}
		else
			this.colorProperty = null;

		// initialize the dot type property
		if(seriesSetting instanceof SeriesSettingWithDot)
		{
			SeriesSettingWithDot withDotType = (SeriesSettingWithDot) seriesSetting;
			SeriesDotTypeProperty.Builder dotTypePropertyBuilder = SeriesDotTypeProperty.begin(seriesPropertyChangeEventReceiver);
			if(withDotType.isDotTypeSet())
				dotTypePropertyBuilder.factoryDotType(withDotType.getDotType());
			this.dotTypeProperty = dotTypePropertyBuilder.finish();
		}
		else
			this.dotTypeProperty = null;

		// initialize the line width and line type property
		if(seriesSetting instanceof SeriesSettingWithLine)
		{
			SeriesSettingWithLine withLine = (SeriesSettingWithLine)seriesSetting;

			SeriesLineWidthProperty.Builder lineWidthPropertyBuilder = SeriesLineWidthProperty.begin(seriesPropertyChangeEventReceiver);
			if(withLine.isLineWidthSet())
				lineWidthPropertyBuilder.factoryLineWidth(withLine.getLineWidth());
			this.lineWidthProperty = lineWidthPropertyBuilder.finish();

			SeriesLineTypeProperty.Builder lineTypePropertyBuilder = SeriesLineTypeProperty.begin(seriesPropertyChangeEventReceiver);
			if(withLine.isLineTypeSet())
				lineTypePropertyBuilder.factoryLineType(withLine.getLineType());
			this.lineTypeProperty = lineTypePropertyBuilder.finish();
		}
		else
		{
			this.lineWidthProperty = null;
			this.lineTypeProperty = null;
		}
	}

	//--------------------
	// Public methods
	//--------------------
	// color
	public boolean hasColor()
	{
		return this.colorProperty != null;
	}

	public Color getColor()
	{
		if(this.colorProperty == null)
			throw new IllegalStateException("Series settings "+this.seriesSetting+" has no color");
		return colorProperty.getValue();
	}

	// dot type
	public boolean hasDotType()
	{
		return this.dotTypeProperty != null;
	}

	public DotType getDotType()
	{
		if(dotTypeProperty == null)
			throw new IllegalStateException("Series settings "+this.seriesSetting+" has no dot type");
		return dotTypeProperty.getValue();
	}

	// line width
	public boolean hasLineWidth()
	{
		return this.lineWidthProperty != null;
	}

	public LineWidth getLineWidth()
	{
		if(lineWidthProperty == null)
			throw new IllegalStateException("Series settings "+this.seriesSetting+" has no line width");
		return lineWidthProperty.getValue();
	}

	// line type
	public boolean hasLineType()
	{
		return this.lineTypeProperty != null;
	}

	public LineType getLineType()
	{
		if(lineTypeProperty == null)
			throw new IllegalStateException("Series settings "+this.seriesSetting+" has no line type");
		return lineTypeProperty.getValue();
	}

	// properties
	public SeriesColorProperty getColorProperty() {
		return colorProperty;
	}

	public SeriesDotTypeProperty getDotTypeProperty() {
		return dotTypeProperty;
	}

	public SeriesLineWidthProperty getLineWidthProperty() {
		return lineWidthProperty;
	}

	public SeriesLineTypeProperty getLineTypeProperty() {
		return lineTypeProperty;
	}

	//--------------------
	// Overrides
	//--------------------
	@Override
	public void loadModel(State state)
	{
		// Each existing property reads its own entry for this index; missing properties are
		// skipped, so a state saved by a series with more styles loads without error.
		if(colorProperty != null)
			colorProperty.loadState(state, index);
		if(dotTypeProperty != null)
			dotTypeProperty.loadState(state, index);
		if(lineWidthProperty != null)
			lineWidthProperty.loadState(state, index);
		if(lineTypeProperty != null)
			lineTypeProperty.loadState(state, index);
	}

	@Override
	public State saveModel()
	{
		// A series whose setting supports no style returns an empty state.
		State state = new State();
		if(colorProperty != null)
			colorProperty.saveState(state, index);
		if(dotTypeProperty != null)
			dotTypeProperty.saveState(state, index);
		if(lineWidthProperty != null)
			lineWidthProperty.saveState(state, index);
		if(lineTypeProperty != null)
			lineTypeProperty.saveState(state, index);
		return state;
	}

	@Override
	protected void setToFactoryInternal()
	{
		// The base reset runs first, then each existing property returns to its factory value,
		// which is the setting's value when one was set.
		super.setToFactoryInternal();
		if(colorProperty != null)
			colorProperty.setToFactory(index);
		if(dotTypeProperty != null)
			dotTypeProperty.setToFactory(index);
		if(lineWidthProperty != null)
			lineWidthProperty.setToFactory(index);
		if(lineTypeProperty != null)
			lineTypeProperty.setToFactory(index);
	}

	//--------------------
	// Public methods
	//--------------------
	@Override
	public void setColor(Color color) {
		// There is no null check here, so on a series without color getColorProperty returns null
		// and this throws NullPointerException rather than getColor's IllegalStateException.
		this.getColorProperty().setValue(color);
	}
}
