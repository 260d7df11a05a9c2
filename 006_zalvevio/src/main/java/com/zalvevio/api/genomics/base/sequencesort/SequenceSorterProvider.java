/*
 * Loads the sorter implementation by a fixed class name through the plugin class loader and
 * creates it with its no-argument constructor. Each call returns a new instance, and reflective
 * failures are rethrown as IllegalStateException.
 */
package com.zalvevio.api.genomics.base.sequencesort;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

public class SequenceSorterProvider {

	public static SequenceSorter getSequenceSorter() {

		String className = "com.zalvevio.genomics.base.sequencesort.SequenceSorterImpl";

		final Class<?> clazz;

		try {

			clazz = Class.forName(className, true,
					ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz
					.getDeclaredConstructor();
			SequenceSorter sorter = (SequenceSorter) constructor.newInstance();
			return sorter;
			
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not access sequence sorter",
					e);
		}

	}

}
