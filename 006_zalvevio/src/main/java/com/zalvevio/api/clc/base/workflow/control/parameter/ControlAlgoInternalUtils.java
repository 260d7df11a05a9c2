package com.zalvevio.api.clc.base.workflow.control.parameter;

import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for reading channel names from the keys of the control algorithms.
 */
class ControlAlgoInternalUtils {

	/**
	 * Upper limit on the number of channels: the outputs key accepts at most this many values, and
	 * index keys store it as their bound.
	 */
	public static final int MAX_CHANNEL_COUNT = 10;
	
	/**
	 * Returns the channel names defined by the given key. This can either be a
	 * multi value or a single comma separated value.
	 * 
	 * @param channelConfigurationKey
	 *            the key that holds the channel names.
	 * @return the channel names.
	 */
	public static List<String> getChannelNames(StringKey channelConfigurationKey) {
		List<String> all = channelConfigurationKey.getAll();
		if (all.size() > 1) {
			// Must be a multi value
			return all;
		} else {
			// May be a comma separated string (it is not possible to
			// differentiate from a key value but it is safe to let it pass
			// through).
			String value = channelConfigurationKey.get();
			if (value == null) {
				return Collections.emptyList();
			}
			// Splitting drops empty segments, so "A,,B" gives [A, B] and an empty string gives an
			// empty list.
			String[] segments = StringUtils.split(value, ",");
			// The returned list has a fixed size; callers cannot add to it or remove from it.
			return Arrays.asList(segments);
		}
	}
	
}
