/*
 * Holds the color-scale settings one editor works on: which of a fixed array of gradients is
 * selected, or whether a custom gradient setup is used instead, plus relative start and end limits
 * and the typed endpoints that map raw numbers onto the scale. Colors come from getColor, which
 * rescales a ratio by the limits and asks getGradient for the active gradient; getColorByNumber,
 * getColorByInteger and getColorByDecimal first turn a value into that ratio using the endpoints.
 * The custom gradient is built lazily and cached, and every change that can alter it drops the
 * cache. Setters notify the registered listeners, and getState and setState save and restore the
 * selection, limits and custom-gradient choice through a State map.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.gradient.ColorGradientEndpoints;
import com.zalvevio.api.clc.editors.graphics.gradient.ColorGradientValueType;
import com.zalvevio.api.clc.editors.graphics.gradient.CustomColorGradientSetup;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

public final class ColorGradientModel implements Serializable {
	
	private static final long serialVersionUID = 8175289591504704334L;
	/**
	 * Assigned in the static block below, not at declaration.
	 */
	private static final Logger LOGGER;

	/**
	 * Default relative limits; getColor maps a ratio equal to start to 0 and one equal to end to 1
	 * of the gradient.
	 */
	public static final float FIRST_POSITION = 0f;
	public static final float LAST_POSITION = 1f;
	public static final float DEFAULT_START = FIRST_POSITION;
	public static final float DEFAULT_END = LAST_POSITION;
	private static final int DEFAULT_SELECTED = 0;
	private static final boolean DEFAULT_USE_CUSTOM_GRADIENT = false;
	
	/**
	 * Endpoint labels used by setStartEndMinMax and Builder.minMaxString.
	 */
	public static final String STRING_MIN = "min";
	public static final String STRING_MAX = "max";
	
	/**
	 * Keys of the State map written by getState and read by setState; changing them stops older
	 * saved states from being restored.
	 */
	private static final String KEY_GRADIENT = "gradient";
	private static final String KEY_START = "start";
	private static final String KEY_END = "end";
	private static final String KEY_CUSTOM_GRADIENT = "customGradient";
	private static final String KEY_USE_CUSTOM_GRADIENT = "useCustomGradient";
	

	/**
	 * Transient fields are skipped by Java serialization. The copy-on-write list lets a listener
	 * add or remove listeners while an event is being fired, since each loop runs over a snapshot.
	 */
	private final transient List<GradientModelListener> listeners = new CopyOnWriteArrayList<GradientModelListener>();
	/**
	 * Fixed at construction; selected indexes into this array.
	 */
	private final transient ColorGradient[] gradients;
	/**
	 * The default* fields are the values setToFactory restores.
	 */
	private final int defaultSelectedIndex;
	private final float defaultStart;
	private final float defaultEnd;
	/**
	 * Selection index and current relative limits; they may differ from the defaults after setters
	 * or setState.
	 */
	private int selected;
	private float start;
	private float end;
	
	// Custom gradient
	private final transient CustomColorGradientSetup defaultCustomGradient;
	private final boolean defaultUseCustomGradient;
	private transient CustomColorGradientSetup customGradient;
	private boolean useCustomGradient;
	/**
	 * Cache for getGradient, rebuilt when null; it depends on customGradient and on the endpoints,
	 * so both kinds of change reset it.
	 */
	private transient ColorGradient instantiatedCustomGradient;
	
	// Endpoints values (if any)
	private ColorGradientValueType valueType;
	/**
	 * Only the pair matching valueType is set; the others stay null, which clearStartEnds keeps
	 * true whenever the endpoints change.
	 */
	private String startString;
	private String endString;
	private Long startInteger;
	private Long endInteger;
	private Double startDecimal;
	private Double endDecimal;

	static {
		// Both calls in this block have empty bodies, so only the logger assignment does anything.
		assertNeededToDeserializeOldUserSettingsJava();
		LOGGER = ClcLogger.getLogger(ClcLogger.Core, ColorGradientModel.class);
	}
	
	/**
	 * Creates a new instance copying the state of the given source.
	 * 
	 * @param source The source to copy.
	 */
	public ColorGradientModel(final ColorGradientModel source) {
		// The same gradients array and default custom setup are passed on, not copied. Listeners
		// and the cached custom gradient are not carried over: the copy starts with an empty
		// listener list and builds its gradient on first use.
		this(
				source.gradients,
				source.defaultSelectedIndex,
				source.defaultStart,
				source.defaultEnd,
				source.defaultCustomGradient,
				source.defaultUseCustomGradient,
				source.valueType,
				source.startString,
				source.endString,
				source.startInteger,
				source.endInteger,
				source.startDecimal,
				source.endDecimal
				);
		// Overwrites the defaults the delegated constructor put in the current fields with the
		// source's current values.
		this.start = source.start;
		this.end = source.end;
		this.selected = source.selected;
		this.customGradient = source.customGradient;
		this.useCustomGradient = source.useCustomGradient;
	}
	
	
	private ColorGradientModel(
			final ColorGradient[] gradients,
			final int defaultSelectedIndex,
			final float defaultStart,
			final float defaultEnd,
			final CustomColorGradientSetup defaultCustomGradient,
			final boolean defaultUseCustomGradient,
			final ColorGradientValueType valueType,
			final String startString,
			final String endString,
			final Long startInteger,
			final Long endInteger,
			final Double startDecimal,
			final Double endDecimal) {
		this.gradients = gradients;
		this.defaultSelectedIndex = defaultSelectedIndex;
		
		this.defaultStart = defaultStart;
		// A new model starts with its current values equal to its defaults.
		this.start = defaultStart;
		this.defaultEnd = defaultEnd;
		this.end = defaultEnd;
		
		this.selected = defaultSelectedIndex;

		// set the custom gradient
		this.defaultCustomGradient = defaultCustomGradient;
		this.customGradient = defaultCustomGradient;
		this.defaultUseCustomGradient = defaultUseCustomGradient;
		this.useCustomGradient = defaultUseCustomGradient;
		
		// set endpoints
		this.valueType = valueType;
		this.startString = startString;
		this.endString = endString;
		this.startInteger = startInteger;
		this.endInteger = endInteger;
		this.startDecimal = startDecimal;
		this.endDecimal = endDecimal;
	}

	/**
	 * Gives the same result as create(): the manager's gradients, index 0, limits 0 to 1, the
	 * default custom setup turned off and no endpoints.
	 */
	public ColorGradientModel() {
		this(
				ColorGradientManager.getGradients(),
				DEFAULT_SELECTED,
				DEFAULT_START,
				DEFAULT_END,
				CustomColorGradientSetup.DEFAULT,
				DEFAULT_USE_CUSTOM_GRADIENT,
				ColorGradientValueType.UNSET,
				null,
				null,
				null,
				null,
				null,
				null
				);
		assertNeededToDeserializeOldUserSettingsXml();
	}
	
	public ColorGradient[] getGradients() {
		return gradients;
	}
	
	public ColorGradient getSelected() {
		// Indexes the array directly, unlike getGradient, which wraps the index with modulo.
		return gradients[selected];
	}

	public int getSelectedIndex() {
		return selected;
	}
	
	public void setSelectedIndex(int selected) {
		setSelected(selected);
	}
	
	public void setSelected(final int index) {
		// Returns early on an unchanged index, so listeners see only real changes.
		if (this.selected == index) {
			return;
		}
		this.selected = index;
		fireGradientChange();
	}
	
	/**
	 * Changes the color gradient according to the selected color gradient model.
	 * 
	 * @param gradient the selected gradient
	 * 
	 * @throws IllegalArgumentException If the given gradient is not registered in {@link #getGradients()}.
	 */
	public void setSelectedGradient(final ColorGradient gradient) throws IllegalArgumentException {
		// Throws before any change if the gradient is not in the array.
		int index = getColorGradientIndex(gradients, gradient);
		setSelected(index);
	}

	public CustomColorGradientSetup getCustomGradient() {
		return customGradient;
	}
	
	public void setCustomGradient(final CustomColorGradientSetup customGradient) {
		// Compares by reference, so an equal but different setup still counts as a change. The
		// cache is dropped in every case, but listeners hear of it only while the custom gradient
		// is in use, as only then does the visible gradient change.
		if (this.customGradient != customGradient) {
			this.customGradient = customGradient;
			invalidateInstantiatedCustomGradient();
			if (useCustomGradient) {
				fireGradientChange();
			}
		}
	}
	
	public boolean isUseCustomGradient() {
		return useCustomGradient;
	}
	
	public void setUseCustomGradient(final boolean useCustomGradient) {
		if (this.useCustomGradient != useCustomGradient) {
			this.useCustomGradient = useCustomGradient;
			fireGradientChange();
		}
	}

	public float getStart() {
		return start;
	}
	
	public void setStart(final float start) {
		// Exact float comparison; an unchanged value fires nothing.
		if (this.start == start) {
			return;
		}
		this.start = start;
		fireLimitChange();
	}
	
	
	public float getEnd() {
		return end;
	}
	
	public void setEnd(final float end) {
		if (this.end == end) {
			return;
		}
		this.end = end;
		fireLimitChange();
	}

	
	/**
	 * Rescales the ratio by the limits before asking the gradient. Example: start 0.2, end 0.6,
	 * ratio 0.4 gives (0.4 - 0.2) / 0.4 = 0.5. Ratios outside the limits give values below 0 or
	 * above 1, which go on to the gradient unchanged.
	 */
	public Color getColor(final float ratio) {
		float actualValue;
		// Equal limits would divide by zero, so the scale becomes a step: below the shared limit
		// is 0, at or above it is 1.
		if (end == start) {
			if (ratio < start) {
				actualValue = 0;
			} else { // ratio >= start == end
				actualValue = 1;
			}
		} else {
			actualValue = (ratio - start) / (end - start);
		}
		ColorGradient gradient = getGradient();
		return gradient.getColor(actualValue);
	}
	
	public Color getColorByNumber(final double value) throws IllegalStateException {
		// Dispatches on the endpoint type. For INTEGER the value is cast to long, which cuts off
		// the fraction (2.9 becomes 2). For PERCENTAGE the value is already the ratio.
		switch (valueType) {
		case INTEGER:
			return getColorByInteger((long) value);
		case DECIMAL:
			return getColorByDecimal(value);
		case PERCENTAGE:
			float ratio = (float) value;
			return getColor(ratio);
		case STRING:
		case UNSET:
			throw new IllegalStateException("Can only get color from number from scales with known endpoints, not for " + valueType);
		default:
			throw new IllegalArgumentException("Unexpected value-type " + valueType);
		}
	}

	public Color getColorByDecimal(final double value) {
		if (ColorGradientValueType.DECIMAL != valueType) {
			throw new IllegalStateException("Unexpected value-type " + valueType);
		}
		// Both getters check the type again and unbox the stored Double values, which the DECIMAL
		// type ensures are set.
		double startValue = getStartDecimal();
		double endValue = getEndDecimal();
		float ratio;
		// Example: endpoints 10 and 20, value 15 gives ratio 0.5, which getColor then rescales by
		// the limits. Equal endpoints give ratio 0 rather than dividing by zero.
		if (startValue != endValue) {
			ratio = (float) ((value - startValue) / (endValue - startValue));
		} else {
			ratio = 0f;
		}
		return getColor(ratio);
	}
	
	public Color getColorByInteger(final long value) {
		if (ColorGradientValueType.INTEGER != valueType) {
			throw new IllegalStateException("Unexpected value-type " + valueType);
		}
		long startValue = getStartInteger();
		long endValue = getEndInteger();
		float ratio;
		if (startValue != endValue) {
			// Multiplying by 1.0 makes the division floating point. Example: value 5, endpoints 0
			// and 10 gives 5.0 / 10 = 0.5, where long division would give 0.
			ratio = (float) ((1.0 * value - startValue) / (endValue - startValue));
		} else {
			ratio = 0f;
		}
		return getColor(ratio);
	}

	public ColorGradient getGradient() {
		// The custom gradient is built once and reused until a change drops the cache.
		if (useCustomGradient) {
			if (instantiatedCustomGradient == null) {
				instantiatedCustomGradient = instantiateCustomGradient();
			}
			return instantiatedCustomGradient;
		} else {
			// The modulo keeps the index inside the array; for example, index 5 with 3 gradients
			// selects index 2.
			return gradients[selected % gradients.length];
		}
	}

	private ColorGradient instantiateCustomGradient() {
		return instantiateCustomGradient(customGradient);
	}

	/**
	 * A setup with absolute values needs numeric endpoints. With INTEGER or DECIMAL it gets them;
	 * with any other type only its relative parts are built. A setup without absolute values is
	 * built from its relative parts alone.
	 */
	public ColorGradient instantiateCustomGradient(final CustomColorGradientSetup toInstantiate) {
		if (toInstantiate.hasAbsoluteValues()) {
			switch (valueType) {
			case INTEGER: {
				long startNumber = getStartInteger();
				long endNumber = getEndInteger();
				return toInstantiate.instantiateWithEndpoints(startNumber, endNumber); }
			case DECIMAL: {
				double startNumber = getStartDecimal();
				double endNumber = getEndDecimal();
				return toInstantiate.instantiateWithEndpoints(startNumber, endNumber); }
			case PERCENTAGE:
			case STRING:
			case UNSET:
				return toInstantiate.instantiateOnlyRelatives();
			default:
				throw new IllegalArgumentException("Unexpected valueType " + valueType);
			}
		} else {
			return toInstantiate.instantiateRelative();
		}
	}

	public void addListener(final GradientModelListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final GradientModelListener listener) {
		listeners.remove(listener);
	}

	/* The following two methods notify listeners when the user starts and stops interacting */

	public void changeStarting() {
		fireChangeStarting();
	}

	public void changeEnding() {
		fireChangeEnding();
	}

	private void invalidateInstantiatedCustomGradient() {
		instantiatedCustomGradient = null;
	}
	
	/**
	 * Listeners run on the calling thread, in the order they were added.
	 */
	private void fireGradientChange() {
		for (GradientModelListener listener : listeners) {
			listener.gradientChanged();
		}
	}

	private void fireEndpointsChange() {
		// Dropped before notifying, so a listener that calls getGradient gets a gradient built
		// from the new endpoints.
		invalidateInstantiatedCustomGradient();
		for (GradientModelListener listener : listeners) {
			listener.endpointsChanged();
		}
	}
	
	private void fireLimitChange() {
		for (GradientModelListener listener : listeners) {
			listener.limitChanged();
		}
	}
	
	private void fireChangeStarting() {
		for (GradientModelListener listener : listeners) {
			listener.changeStarting();
		}
	}

	private void fireChangeEnding() {
		for (GradientModelListener listener : listeners) {
			listener.changeEnding();
		}
	}

	/**
	 * Writes only the selection and limits, without the two custom-gradient keys that getState
	 * adds.
	 */
	public State getStateWhenJavaDeserializedFromPre24Version() {
		assertNeededToDeserializeOldUserSettingsJava();
		State map = new State();
		map.put(KEY_GRADIENT, selected);
		map.put(KEY_START, start);
		map.put(KEY_END, end);
		return map;
	}
	
	public State getState() {
		State map = new State();
		map.put(KEY_GRADIENT, selected);
		map.put(KEY_START, start);
		map.put(KEY_END, end);
		// Stored as text, which setState parses back with CustomColorGradientSetup.getFromString.
		map.put(KEY_CUSTOM_GRADIENT, customGradient.getAsString());
		map.put(KEY_USE_CUSTOM_GRADIENT, useCustomGradient);
		return map;
	}
	
	public void setState(final State map) {
		Integer selectedByState = map.get(KEY_GRADIENT, Integer.class);
		// Each key missing from the map leaves the current value unchanged. A saved index is used
		// only if it is below the array length.
		if (selectedByState != null && selectedByState < gradients.length) {
			setSelected(selectedByState);
		}
		
		Float startByState = map.get(KEY_START, Float.class);
		if (startByState != null) {
			// Limits are set directly rather than through setStart and setEnd, so one limit event
			// is fired below instead of up to two.
			start = startByState;
		}
		
		Float endByState = map.get(KEY_END, Float.class);
		if (endByState != null) {
			end = endByState;
		}
		
		if (startByState != null || endByState != null) {
			fireLimitChange();
		}
		
		CustomColorGradientSetup customGradientByState = null;
		final String customGradientString = map.get(KEY_CUSTOM_GRADIENT, String.class);
		if (customGradientString != null) {
			try {
				// Text that cannot be parsed is logged and skipped, and the current custom setup
				// stays.
				customGradientByState = CustomColorGradientSetup.getFromString(customGradientString);
			} catch (IllegalArgumentException e) {
				// failed to deserialize
				LOGGER.info("Failed to deserialize custom gradient: " + e.getMessage(), e);
			}
		}
		if (customGradientByState != null) {
			customGradient = customGradientByState;
			invalidateInstantiatedCustomGradient();
		}
		
		Boolean useCustomGradientByState = map.get(KEY_USE_CUSTOM_GRADIENT, Boolean.class);
		if (useCustomGradientByState != null) {
			this.useCustomGradient = useCustomGradientByState;
		}
		
		// One gradient event covers both custom-gradient keys. It fires even when
		// useCustomGradient is false, unlike setCustomGradient.
		if (customGradientByState != null || useCustomGradientByState != null) {
			fireGradientChange();
		}
	}
	
	/**
	 * Each endpoint getter throws IllegalStateException unless valueType matches it. The numeric
	 * ones unbox the stored value.
	 */
	public String getStartString() throws IllegalStateException {
		checkValueType(ColorGradientValueType.STRING);
		return startString;
	}
	
	public long getStartInteger() throws IllegalStateException {
		checkValueType(ColorGradientValueType.INTEGER);
		return startInteger;
	}
	
	public double getStartDecimal() throws IllegalStateException {
		checkValueType(ColorGradientValueType.DECIMAL);
		return startDecimal;
	}
	
	public String getEndString() throws IllegalStateException {
		checkValueType(ColorGradientValueType.STRING);
		return endString;
	}
	
	public long getEndInteger() throws IllegalStateException {
		checkValueType(ColorGradientValueType.INTEGER);
		return endInteger;
	}
	
	public double getEndDecimal() throws IllegalStateException {
		checkValueType(ColorGradientValueType.DECIMAL);
		return endDecimal;
	}
	
	public ColorGradientValueType getValueType() {
		return valueType;
	}
	
	public void setNoStartEnd() {
		// Each endpoint setter clears every pair first, then stores its own pair and type, then
		// fires an endpoints event, which also drops the custom-gradient cache.
		clearStartEnds();
		valueType = ColorGradientValueType.UNSET;
		fireEndpointsChange();
	}
	
	public void setStartEndIntegers(final long startInteger, final long endInteger) {
		clearStartEnds();
		this.startInteger = startInteger;
		this.endInteger = endInteger;
		valueType = ColorGradientValueType.INTEGER;
		fireEndpointsChange();
	}
	
	public void setStartEndDecimals(final double startDecimal, final double endDecimal) {
		clearStartEnds();
		this.startDecimal = startDecimal;
		this.endDecimal = endDecimal;
		valueType = ColorGradientValueType.DECIMAL;
		fireEndpointsChange();
	}
	
	public void setStartEndStrings(final String startString, final String endString) {
		clearStartEnds();
		this.startString = startString;
		this.endString = endString;
		valueType = ColorGradientValueType.STRING;
		fireEndpointsChange();
	}
	
	public void setStartEndPercentage() {
		clearStartEnds();
		valueType = ColorGradientValueType.PERCENTAGE;
		fireEndpointsChange();
	}
	
	public void setStartEndMinMax() {
		setStartEndStrings(STRING_MIN, STRING_MAX);
	}
	
	private void checkValueType(ColorGradientValueType expectedValueType) {
		if (expectedValueType != valueType) {
			throw new IllegalStateException("Method should be called for value type " + expectedValueType + ", currently has " + valueType);
		}
	}

	private void clearStartEnds() {
		this.startString = null;
		this.endString = null;
		this.startInteger = null;
		this.endInteger = null;
		this.startDecimal = null;
		this.endDecimal = null;
	}
	
	/**
	 * Takes a snapshot of the endpoints; setEndpoints applies one back through the matching
	 * setter.
	 */
	public ColorGradientEndpoints getEndpoints() {
		return new ColorGradientEndpoints(valueType, startString, endString, startInteger, endInteger, startDecimal, endDecimal);
	}
	
	public void setEndpoints(final ColorGradientEndpoints endpoints) {
		final ColorGradientValueType incomingValueType = endpoints.getValueType();
		switch (incomingValueType) {
			case DECIMAL:
				setStartEndDecimals(endpoints.getStartDecimal(), endpoints.getEndDecimal());
				break;
			case INTEGER:
				setStartEndIntegers(endpoints.getStartInteger(), endpoints.getEndInteger());
				break;
			case PERCENTAGE:
				setStartEndPercentage();
				break;
			case STRING:
				setStartEndStrings(endpoints.getStartString(), endpoints.getEndString());
				break;
			case UNSET:
				setNoStartEnd();
				break;
		}
	}
	
	public void setToFactory() {
		// Restores the selection, limits and custom choice, but not the endpoints. Both events
		// fire even when nothing changed.
		this.selected = defaultSelectedIndex;
		this.start = defaultStart;
		this.end = defaultEnd;
		this.customGradient = defaultCustomGradient;
		this.useCustomGradient = defaultUseCustomGradient;
		
		invalidateInstantiatedCustomGradient();
		
		fireGradientChange();
		fireLimitChange();
	}
	

	/*
	 * SETUP
	 */
	
	public static ColorGradientModel create() {
		// Builds a model from the builder's defaults only.
		return begin().finish();
	}
	
	/**
	 * Creates a new builder of color gradient models.
	 * 
	 * @return The new builder of color gradient models.
	 */
	public static Builder begin() {
		return new Builder();
	}
	
	private static int getColorGradientIndex(final ColorGradient[] gradients, final ColorGradient gradient) throws IllegalArgumentException {
		for (int i = 0; i < gradients.length; i++) {
			// The first equal entry wins. The gradient must not be null, since equals is called on
			// it.
			if (gradient.equals(gradients[i])) {
				return i;
			}
		}
		throw new IllegalArgumentException("Unrecognized gradient " + gradient);
	}
	
	
	/*
	 * COMPATIBILITY
	 */
	
	// These are legacy methods used by the legacy XML format
	
	/**
	 * Needed for xml serialization!
	 */
	public void setGradients(final ColorGradient[] gradients) {
		// The argument is ignored; the call only reaches the empty marker method.
		assertNeededToDeserializeOldUserSettingsXml();
	}

	/**
	 * Needed for xml serialization!
	 */
	public void setStartString(final String startString) {
		assertNeededToDeserializeOldUserSettingsXml();
	}

	/**
	 * Needed for xml serialization! 
	 */
	public void setEndString(final String endString) {
		assertNeededToDeserializeOldUserSettingsXml();
	}

	
	/**
	 * Empty body; the calls to these three methods have no effect at runtime.
	 */
	public static void assertNeededToDeserializeOldUserSettingsXml() {
	}
	
	public static void assertNeededToDeserializeOldUserSettingsJava() {
	}
	
	public static void assertNeededToDeserializeOldUserSettings() {
		assertNeededToDeserializeOldUserSettingsXml();
		assertNeededToDeserializeOldUserSettingsJava();
	}
	
	
	
	/*
	 * CLASSES
	 */

	public static class Builder {
		
		/**
		 * Starts from the manager's gradients and the same defaults as the no-argument
		 * constructor.
		 */
		private ColorGradient[] gradients = ColorGradientManager.getGradients();
		
		private int defaultSelectionIndex = DEFAULT_SELECTED;
		private float defaultStart = DEFAULT_START;
		private float defaultEnd = DEFAULT_END;
		private CustomColorGradientSetup defaultCustomGradient = CustomColorGradientSetup.DEFAULT;
		private boolean defaultUseCustomGradient = DEFAULT_USE_CUSTOM_GRADIENT;
		
		private ColorGradientValueType valueType = ColorGradientValueType.UNSET;
		private String startString = null;
		private String endString = null;
		private Long startInteger = null;
		private Long endInteger = null;
		private Double startDecimal = null;
		private Double endDecimal = null;
		
		/**
		 * Set by defaultGradient: its index refers to the current array, so the array cannot
		 * change after it.
		 */
		private boolean hasSetDefaultGradient = false;

		
		public Builder gradients(final ColorGradient[] gradients) {
			if (hasSetDefaultGradient) {
				throw new IllegalStateException("Cannot change gradients after having set a default");
			}
			// An empty array is refused, since getGradient would then have no entry to select.
			if (gradients.length == 0) {
				throw new IllegalArgumentException("The gradients cannot be empty");
			}
			this.gradients = gradients;
			return this;
		}
		
		public Builder customGradient(final CustomColorGradientSetup customGradient) {
			// Giving a custom setup also turns its use on by default.
			this.defaultCustomGradient = customGradient;
			this.defaultUseCustomGradient = true;
			return this;
		}
		
		public Builder startEndString(final String startString, final String endString) {
			this.startString = startString;
			this.endString = endString;
			// Each endpoint method sets the value type and its own pair; the last one called
			// decides the type.
			this.valueType = ColorGradientValueType.STRING;
			return this;
		}
		
		public Builder startEndInteger(final long startInteger, final long endInteger) {
			this.startInteger = startInteger;
			this.endInteger = endInteger;
			this.valueType = ColorGradientValueType.INTEGER;
			return this;
		}
		
		public Builder startEndDecimal(final double startDecimal, final double endDecimal) {
			this.startDecimal = startDecimal;
			this.endDecimal = endDecimal;
			this.valueType = ColorGradientValueType.DECIMAL;
			return this;
		}
		
		public Builder percentage() {
			this.valueType = ColorGradientValueType.PERCENTAGE;
			return this;
		}
		
		public Builder minMaxString() {
			startEndString(STRING_MIN, STRING_MAX);
			return this;
		}
		
		
		/**
		 * Sets the the index of the selection that will be preselected.
		 * 
		 * @param selectionIndex the selectionIndex to set
		 * 
		 * @return This instance (builder).
		 */
		public Builder selection(final int selectionIndex) {
			// Stored as given, without checks against the array length.
			this.defaultSelectionIndex = selectionIndex;
			return this;
		}

		
		/**
		 * Sets the default start value.
		 * 
		 * @param start the start position.
		 * 
		 * @return This instance (builder).
		 */
		public Builder start(final float start) {
			this.defaultStart = start;
			return this;
		}
		

		/**
		 * Sets the default end value.
		 * 
		 * @param end the end position.
		 * 
		 * @return This instance (builder).
		 */
		
		public Builder end(final float end) {
			this.defaultEnd = end;
			return this;
		}
		
		
		/**
		 * Sets the default selected color gradient.
		 * 
		 * @param gradient the default color gradient.
		 * 
		 * @return This instance (builder).
		 * 
		 * @throws IllegalArgumentException If the given color gradient is not among the color gradients registered through a previous {@link #gradients(ColorGradient[])}.
		 */
		public Builder defaultGradient(final ColorGradient gradient) {
			// Throws IllegalArgumentException if the gradient is not in the current array.
			this.defaultSelectionIndex = getColorGradientIndex(gradients, gradient);
			this.hasSetDefaultGradient = true;
			return this;
		}
		
		public ColorGradientModel finish() {
			// Each call builds a new model from the builder's current values.
			return new ColorGradientModel(
					gradients,
					defaultSelectionIndex,
					defaultStart,
					defaultEnd,
					defaultCustomGradient,
					defaultUseCustomGradient,
					valueType,
					startString,
					endString,
					startInteger,
					endInteger,
					startDecimal,
					endDecimal
					);
		}
		
	}

}
