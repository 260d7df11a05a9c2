/*
 * One enum key under which a Tag stores a list of ClcKeyValue annotations. Its name serves as its
 * description and as the lookup string for valueOfName.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Arrays;
import java.util.List;

public enum AnnotationTagPropertyEnum implements TagPropertyEnum<List<ClcKeyValue>>
{
	ANNOTATIONS("Annotations")
	;

		String name;
		AnnotationTagPropertyEnum(String name)
		{
			this.name = name;
		}
		public String getName()
		{
			return name;
		}
		public String getDescription()
		{
			return name;
		}

		public static AnnotationTagPropertyEnum getDefault()
		{
			return ANNOTATIONS;
		}
		
		/**
		 * Only an exact, case-sensitive match is found; any other string, or null, leaves the
		 * stream empty and get() throws NoSuchElementException.
		 */
		public static AnnotationTagPropertyEnum valueOfName(String name)
		{
			return Arrays.stream(AnnotationTagPropertyEnum.values()).filter(x -> x.getName().equals(name)).findAny().get();
		}

}
