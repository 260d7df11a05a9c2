/*
 * Stacks a DoubleSlider2 above a ColorGradientComponent and ties both to one ColorGradientModel.
 * The slider takes its numeric range from the model's start and end strings through a Source, and
 * its initial start and end from the model. Slider drags write both limits back to the model.
 * Model events update only the gradient component, so the slider follows the model only through
 * setStart and setEnd.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.graphics.components.SmoothColorGradient;

import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JComponent;

import org.slf4j.Logger;

public class GradientSlider extends JComponent {

	/**
	 * statics
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "GradientSlider");
	private static final long serialVersionUID = 3498563135645896078L;

	/**
	 * fields
	 */
	private DoubleSlider2 slider;
	private ColorGradientComponent gradientComp;

	/**
	 * Construction
	 */
	public GradientSlider(final ColorGradientModel model) {
		// Maps the model's labels to the slider range: "min" with "max" gives 0..1; otherwise both
		// are parsed with a default-locale DecimalFormat and each one containing "%" is divided by
		// 100, so "25%" and "75%" give 0.25 and 0.75.
		slider = new DoubleSlider2(new Source<DoubleDouble>() {

			@Override
			public DoubleDouble get() {
				double a = 0;
				double b = 1;
				try {
					if (model.getStartString().contentEquals("min") && (model.getEndString().contentEquals("max"))) {
						// min and max strings
						a = 0;
						b = 1;
					} else {
						DecimalFormat decimalFormat = new DecimalFormat();
						Number tmp = decimalFormat.parse(model.getStartString());
						a = tmp.doubleValue();
						tmp = decimalFormat.parse(model.getEndString());
						b = tmp.doubleValue();
						if (model.getStartString().contains("%")) {
							a /= 100;
						}
						if (model.getEndString().contains("%")) {
							b /= 100;
						}
					}
				} catch (ParseException e) {
					// A parse failure is only logged and the values assigned so far are kept: a
					// start of "5" with an unparsable end yields (5, 1), with no percent division.
					LOGGER.error("", e);
				}

				return new DoubleDouble(a, b);

			}
		});
		slider.setStart(model.getStart());
		slider.setEnd(model.getEnd());

		// The second argument is the slider's half width, which getMargin also returns; start and
		// end are copied from the slider after the model values were set on it.
		gradientComp = new ColorGradientComponent(model.getSelected(), slider.getHalfWidth());
		gradientComp.setStart(slider.getStart());
		gradientComp.setEnd(slider.getEnd());

		model.addListener(new GradientModelAdapter() {

			@Override
			public void gradientChanged() {
				gradientComp.setGradient(model.getSelected());
			}

			@Override
			public void limitChanged() {
				gradientComp.setStart(model.getStart());
				gradientComp.setEnd(model.getEnd());
			}
		});

		// Every slider change writes both limits to the model and ignores the float argument; the
		// start and end of a drag go to the model as changeStarting and changeEnding.
		slider.addListener(new DoubleSliderListener() {

			@Override
			public void limitChanged(float randomValue) {
				model.setStart(slider.getStart());
				model.setEnd(slider.getEnd());
			}

			@Override
			public void changeStarting() {
				model.changeStarting();
			}

			@Override
			public void changeEnding() {
				model.changeEnding();
			}
		});

		// A single column with as many rows as needed puts the slider above the gradient, each at
		// equal height.
		this.setLayout(new GridLayout(0, 1));
		add(slider);
		add(gradientComp);
	}

	public void setGradient(SmoothColorGradient gradient) {
		gradientComp.setGradient(gradient);
	}

	public int getMargin() {
		return slider.getHalfWidth();
	}

	public ColorGradientComponent getGradientComp() {
		return gradientComp;
	}

	public void setStart(float start) {
		slider.setStart(start);
	}

	public void setEnd(float end) {
		slider.setEnd(end);
	}

	public void showSpecifyValuesDialog() {
		slider.showSpecifyValuesDialog();
	}

}
