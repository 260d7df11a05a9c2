/*
 * Declares the options of a graphics export on top of ExportAlgoParameters: format, width, height,
 * size unit, resolution and, when a view settings class key is given, view settings. Each key is
 * built with a default from an overridable getDefault method, placed in the "Format and size" or
 * "Settings" group under exportTopGroup, and registered with addExtraKey. Callers then read the
 * chosen values and convert the size to pixels with getWidthInPixels and getHeightInPixels.
 */
package com.zalvevio.baseimplementation.exportplugins.graphics;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKey;
import com.zalvevio.api.base.algorithm.parameter.keys.TokenKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ViewSettingsKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ViewSettingsKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ViewSettingsKeyUtils;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.State;

import java.util.Arrays;
import java.util.Objects;

/**
 * Parameters used for selecting a graphics export format and size
 */
public class GraphicsExportAlgoParameters extends ExportAlgoParameters {

	public static final int DEFAULT_WIDTH = 50;
	public static final int DEFAULT_HEIGHT = 20;
	public static final SizeUnits DEFAULT_SIZE_UNITS = SizeUnits.CM;
	public static final int DEFAULT_RESOLUTION = 300;

	/**
	 * Passing this as viewSettingsClassKey leaves viewSettingsKey null, so no view settings option
	 * is offered and getViewSettings returns null.
	 */
	public static final String NO_VIEW_SETTINGS_CLASS_KEY = null;

	/** Used to convert from inches to centimeters. */
	private static final double INCH_TO_CENTIMETER_FACTOR = 2.54d;

	private static final GraphicsExportFormat DEFAULT_GRAPHICS_FORMAT = GraphicsExportFormat.PNG;

	protected final ParameterGroup formatAndSizeGroup = ParameterGroup.childOf(exportTopGroup, "Format and size");
	protected final ParameterGroup settingsGroup = ParameterGroup.childOf(exportTopGroup, "Settings");

	/**
	 * Built in a field initializer, which runs after the superclass constructor and before the
	 * constructor body registers the key. Because getDefaultFormat runs during construction, a
	 * subclass override must not rely on the subclass's own fields, which are still unset. Tokens
	 * are the formats' display names, with their descriptions in matching order, and the default
	 * is PNG's display name.
	 */
	public final TokenKey formatKey = Keys.newTokenKey(this, "format").withOptionKey("format")
			.labelled("Graphics format")
			.describedAs("Formats")
			.defaultsTo(getDefaultFormat().getName())
			.withDescribedTokens(
					Arrays.stream(GraphicsExportFormat.values()).map(GraphicsExportFormat::getName).toArray(String[]::new),
					Arrays.stream(GraphicsExportFormat.values()).map(GraphicsExportFormat::getDescription).toArray(String[]::new)
			)
			.inGroup(formatAndSizeGroup)
			.done();
	public final IntegerKey widthKey;
	public final IntegerKey heightKey;
	public final EnumKey<SizeUnits> unitsKey;
	public final IntegerKey resolutionKey;
	public final ViewSettingsKey viewSettingsKey;

	public GraphicsExportAlgoParameters(AlgoParameters parameters, String viewSettingsClassKey) {
		super(parameters, false);

		addExtraKey(formatKey);

		widthKey = Keys.newIntegerKey(this, "width").withOptionKey("width")
				.labelled("Width")
				.describedAs("Width in specified units")
				.defaultsTo(getDefaultWidth())
				.inGroup(formatAndSizeGroup)
				.done();
		addExtraKey(widthKey);

		heightKey = Keys.newIntegerKey(this, "height").withOptionKey("height")
				.labelled("Height")
				.describedAs("Height in specified units")
				.defaultsTo(getDefaultHeight())
				.inGroup(formatAndSizeGroup)
				.done();
		addExtraKey(heightKey);

		unitsKey = Keys.newEnumKey(this, "unit", SizeUnits.class).withOptionKey("unit")
				.labelled("Unit")
				.describedAs("Size unit for width and height")
				.defaultsTo(getDefaultSizeUnits())
				.inGroup(formatAndSizeGroup)
				.done();
		addExtraKey(unitsKey);

		resolutionKey = Keys.newIntegerKey(this, "resolution").withOptionKey("resolution")
				.labelled("Resolution (DPI)")
				.describedAs("Resolution in DPI")
				.defaultsTo(getDefaultResolution())
				.inGroup(formatAndSizeGroup)
				.done();
		addExtraKey(resolutionKey);

		// Objects.equals lets the null constant be compared without a NullPointerException.
		if(!Objects.equals(viewSettingsClassKey, NO_VIEW_SETTINGS_CLASS_KEY)) {
			viewSettingsKey = Keys.newViewSettingsKey(this, "viewSettingsKey").withOptionKey("view-settings")
					.labelled("View settings")
					.describedAs("View settings to be applied")
					.viewSettingsClassKey(viewSettingsClassKey)
					.defaultsTo(ViewSettingsKeyUtils.stateToString(new State()))
					.inGroup(settingsGroup)
					.done();
			addExtraKey(viewSettingsKey);
		} else {
			viewSettingsKey = null;
		}
	}

	public State getViewSettings() {
		if (viewSettingsKey != null) {
			return viewSettingsKey.getViewSettings();
		} else {
			return null;
		}
	}

	protected GraphicsExportFormat getDefaultFormat() {
		return DEFAULT_GRAPHICS_FORMAT;
	}

	protected int getDefaultWidth() {
		return DEFAULT_WIDTH;
	}

	protected int getDefaultHeight() {
		return DEFAULT_HEIGHT;
	}

	protected SizeUnits getDefaultSizeUnits() {
		return DEFAULT_SIZE_UNITS;
	}

	protected int getDefaultResolution() {
		return DEFAULT_RESOLUTION;
	}

	public int getWidthInPixels() {
		switch(unitsKey.get()) {
		case CM:
			// Width times DPI, divided by 2.54 to turn centimetres into inches, then truncated
			// toward zero. The defaults of 50 cm at 300 DPI give 15000 / 2.54 = 5905.5, so 5905
			// pixels.
			return (int)((widthKey.get() * resolutionKey.get()) / INCH_TO_CENTIMETER_FACTOR);
		case INCHES:
			// Inches times DPI directly; for example, 10 in at 300 DPI gives 3000 pixels.
			return widthKey.get() * resolutionKey.get();
		default:
			// Both current units are handled, so this is reached only if a value is added to
			// SizeUnits without a case here.
			throw new IllegalStateException("Missing handler for size units");
		}
	}

	public int getHeightInPixels() {
		switch(unitsKey.get()) {
		case CM:
			// Same conversion as for width: the default 20 cm at 300 DPI gives 6000 / 2.54 =
			// 2362.2, so 2362 pixels.
			return (int)((heightKey.get() * resolutionKey.get()) / INCH_TO_CENTIMETER_FACTOR);
		case INCHES:
			return heightKey.get() * resolutionKey.get();
		default:
			throw new IllegalStateException("Missing handler for size units");
		}
	}

	/**
	 * The label serves as both getName and toString, so the unit appears by its full word wherever
	 * the enum is shown as text.
	 */
	public static enum SizeUnits implements Named {
		CM("Centimeters"),
		INCHES("Inches");

		private final String label;

		private SizeUnits(String label) {
			this.label = label;
		}

		public String getName() {
			return label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Each format pairs the display name used as the format token with a description and a file
	 * extension that has no leading dot.
	 */
	public static enum GraphicsExportFormat implements Named, Described {
		SVG("SVG", "Scalable Vector Graphics", "svg"),
		PDF("PDF", "Portable Document Format", "pdf"),
		PNG("PNG", "Portable Network Graphics", "png"),
		JPG("JPEG", "Joint Photographic Experts Group", "jpg"),
		TIF("TIFF", "Tagged Image File Format", "tif"),
		PS("PS", "PostScript", "ps"),
		EPS("EPS", "Encapsulated PostScript", "eps");

		private final String name;
		private final String description;
		private final String defaultFileExtension;

		private GraphicsExportFormat(String name, String description, String defaultFileExtension) {
			this.name = name;
			this.description = description;
			this.defaultFileExtension = defaultFileExtension;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getDefaultFileExtension() {
			return defaultFileExtension;
		}

		/**
		 * Matches against the display name, ignoring case, not against the constant name. So
		 * "jpeg" gives JPG, while "jpg", null or any unknown name gives null, and callers must
		 * handle a null result.
		 */
		public static GraphicsExportFormat fromName(String name) {
			for(GraphicsExportFormat graphicsFormat : GraphicsExportFormat.values()) {
				if(graphicsFormat.name.equalsIgnoreCase(name)) {
					return graphicsFormat;
				}
			}

			return null;
		}
	}
}
