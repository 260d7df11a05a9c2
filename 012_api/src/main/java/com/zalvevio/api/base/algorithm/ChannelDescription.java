package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.migration.handler.WorkflowHandlerMigration;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A class that includes descriptive elements related to IO Channels. This class
 * is not responsible in any way for type matching or verifying what passes the
 * edges between them.
 * 
 * 
 */
public final class ChannelDescription<T> implements Identifiable, Named, Described {

	/**
	 * All fields are final, so a description never changes and its hash stays stable.
	 */
	protected final String name;
	protected final String description;
	protected final Class<T> type;
	protected final String classKey;
	protected final Multiplicity multiplicity;

	/**
	 * Constructs a ChannelDescription for the given type, using the name as
	 * description and the default multiplicity.
	 * 
	 * @param <T> the given type for a ChannelDescription
	 * @param name name for the ChannelDescription
	 * @param type type for the ChannelDescription
	 * @param classKey the simple class key in the application context
	 * @return a ChannelDescription matching the type parameter
	 */
	public static <T> ChannelDescription<T> create(String name, Class<T> type, String classKey) {
		// The name doubles as the description.
		return new ChannelDescription<T>(name, name, type, classKey, Multiplicity.getDefault());
	}

	/**
	 * Constructs a ChannelDescription for the given type, using the name as
	 * description.
	 *
	 * @param <T> the given type for a ChannelDescription
	 * @param name name for the ChannelDescription
	 * @param type type for the ChannelDescription
	 * @param classKey the simple class key in the application context
	 * @param mult the multiplicity
	 * @return a ChannelDescription matching the type parameter
	 */
	public static <T> ChannelDescription<T> create(String name, Class<T> type, String classKey, Multiplicity mult) {
		return new ChannelDescription<T>(name, name, type, classKey, mult);
	}
	/**
	 * Constructs a ChannelDescription describing the given channel.
	 * 
	 * @param <T> the given type for a ChannelDescription
	 * @param ch the channel to describe
	 * @return a ChannelDescription matching the channel
	 */
	public static <T> ChannelDescription<T> from(Channel<T> ch) {
		// Copies all five properties, so the result equals a description built directly from the
		// same values.
		return new ChannelDescription<T>(ch.getName(), ch.getDescription(), ch.getType(), ch.getClassKey(), ch.getMultiplicity());
	}




	public ChannelDescription(String name, String description, Class<T> type, String classKey, Multiplicity multiplicity) {
		// equals and hashCode dereference every field, so none may be null.
		Null.check(name);
		Null.check(description);
		Null.check(type);
		Null.check(classKey);
		Null.check(multiplicity);
		this.name = name;
		this.description = description;
		this.type = type;
		this.classKey = classKey;
		this.multiplicity = multiplicity;
	}

	public ChannelDescription(String name, String description, Class<T> type, String classKey) {
		this(name, description, type, classKey, Multiplicity.getDefault());
	}

	@Override
	public String getClassKey() {
		return classKey;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public Class<T> getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		// Runs before every comparison, even the identity shortcut.
		WorkflowHandlerMigration.ensureChannelReferenceEquality();
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ChannelDescription<?>)) {
			return false;
		}
		ChannelDescription<?> other = (ChannelDescription<?>) obj;
		// Type is compared by Class identity and multiplicity by reference; the three strings are
		// compared by value.
		return classKey.equals(other.classKey)
		&& name.equals(other.name)
		&& description.equals(other.description)
		&& type == other.type
		&& multiplicity == other.multiplicity;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal descriptions hash alike.
		int result = 19;
		result = 31 * result + name.hashCode();
		result = 31 * result + description.hashCode();
		result = 31 * result + type.hashCode();
		result = 31 * result + classKey.hashCode();
		result = 31 * result + multiplicity.hashCode();
		return result;
	}

	
	public InputChannel<T> createDefaultInputChannel() {
		return InputChannels.createDefaultChannel(name, description, type, classKey, multiplicity);
	}

	/**
	 * Create a default modifying input channel.
	 * <p>Requires a type assignable to ClcObject.</p>
	 * @return A default modifying input channel.
	 */
	public ModifyingInputChannel<T> createModifyingInputChannel() {
		// Types that are not ClcObject, such as String.class, are rejected with
		// IllegalArgumentException before any channel is built.
		if (!(ClcObject.class.isAssignableFrom(type))) {
			throw new IllegalArgumentException("Modifying input channels are only supported for objects, got " + type);
		}
		return InputChannels.createModifyingInputChannel(name, description, type, classKey, multiplicity);
	}

	public OutputChannel<T> createDefaultOutputChannel() {
		return OutputChannels.createDefaultChannel(name, description, type, classKey, multiplicity);
	}

	public InputOutputChannel<T> createDefaultInputOutputChannel() {
		return InputOutputChannels.createDefaultChannel(name, description, type, classKey, multiplicity);
	}

	public RepostOutputChannel<T> createDefaultRepostChannel() {
		return OutputChannels.createDefaultRepostChannel(name, description, type, classKey, multiplicity);
	}

	/**
	 * Creates a non-workflow output channel.
	 *
	 * @return new instance of NonWorkflowOutputChannel
	 */
	public NonWorkflowOutputChannel<T> createNonWorkflowOutputChannel() {
		return OutputChannels.createNonWorkflowOutputChannel(name, description, type, classKey, multiplicity);
	}
}
