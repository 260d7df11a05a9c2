package com.zalvevio.api.base.util;

public class MapperTools {

	/**
	 * Mapper always returning <code>String</code> representation of argument.
	 * @param <K> argument type
	 * @see Object#toString()
	 * @return see description
	 */
	public static <K> Mapper <K, String> toStringMapper(Class <K> typeArg) {
		return (Mapper <K, String>) TO_STRING_MAPPER;
	}
	
	/**
	 * Mapper always returning <code>String</code> representation of argument.
	 * @param <K> argument type
	 * @see Object#toString()
	 * @return see description
	 */
	public static <K> Mapper <K, String> toStringMapper() {
		return (Mapper <K, String>) TO_STRING_MAPPER;
	}

	/**
	 * Mapper always returning <code>String</code> representation of an argument. <tt>null</tt> argument yields non-null "null" value.
	 * @param <K> argument type
	 * @see String#valueOf(Object)
	 * @return see description
	 */
	public static <K> Mapper <K, String> stringValueMapper(Class <K> typeArg) {
		return (Mapper <K, String>) STRING_VALUE_MAPPER;
	}
	
	/**
	 * Mapper always returning <code>String</code> representation of an argument. <tt>null</tt> argument yields non-null "null" value.
	 * @param <K> argument type
	 * @see String#valueOf(Object)
	 * @return see description
	 */
	public static <K> Mapper <K, String> stringValueMapper() {
		return (Mapper <K, String>) STRING_VALUE_MAPPER;
	}
	
	/**
	 * Mapper always returning <tt>String</tt> with name of the <tt>Enum</tt> argument.
	 * @param <E> argument type
	 * @see Enum#name()
	 * @return see description
	 */
	public static <E extends Enum <E>> Mapper <E, String> enumNameMapper(Class <E> typeArg) {
		return (Mapper <E, String>) ENUM_NAME_MAPPER;
	}
	
	/**
	 * Mapper always returning <tt>String</tt> with name of the <tt>Enum</tt> argument.
	 * @param <E> argument type
	 * @see Enum#name()
	 * @return see description
	 */
	public static <E extends Enum <E>> Mapper <E, String> enumNameMapper() {
		return (Mapper <E, String>) ENUM_NAME_MAPPER;
	}
	
	/**
	 * Mapper returning the name of a <tt>Named</tt> <tt>Enum</tt> argument, otherwise its <tt>String</tt> representation.
	 * @param <E> argument type
	 * @see Named#getName()
	 * @see Enum#toString()
	 * @return see description
	 */
	public static <E extends Enum <E>> Mapper <E, String> enumStringMapper(Class <E> typeArg) {
		return (Mapper <E, String>) ENUM_STRING_MAPPER;
	}
	
	/**
	 * Mapper returning the name of a <tt>Named</tt> <tt>Enum</tt> argument, otherwise its <tt>String</tt> representation.
	 * @param <E> argument type
	 * @see Named#getName()
	 * @see Enum#toString()
	 * @return see description
	 */
	public static <E extends Enum <E>> Mapper <E, String> enumStringMapper() {
		return (Mapper <E, String>) ENUM_STRING_MAPPER;
	}
	
	/**
	 * Mapper always returning name of <tt>Named</tt> argument.
	 * @param <K> argument type
	 * @see Named#getName()
	 * @return see description
	 */
	public static <K extends Named> Mapper <K, String> nameMapper(Class <K> typeArg) {
		return (Mapper <K, String>) NAME_MAPPER;
	}
	
	/**
	 * Mapper always returning name of <tt>Named</tt> argument.
	 * @param <K> argument type
	 * @see Named#getName()
	 * @return see description
	 */
	public static <K extends Named> Mapper <K, String> nameMapper() {
		return (Mapper <K, String>) NAME_MAPPER;
	}
	
	/**
	 * Mapper always returning description of <tt>Described</tt> argument.
	 * @param <K> argument type
	 * @see Described#getDescription()
	 * @return see description
	 */
	public static <K extends Described> Mapper <K, String> descriptionMapper(Class <K> typeArg) {
		return (Mapper <K, String>) DESCRIPTION_MAPPER;
	}
	
	/**
	 * Mapper always returning description of <tt>Described</tt> argument.
	 * @param <K> argument type
	 * @see Described#getDescription()
	 * @return see description
	 */
	public static <K extends Described> Mapper <K, String> descriptionMapper() {
		return (Mapper <K, String>) DESCRIPTION_MAPPER;
	}
	
	/**
	 * Mapper always returning argument.
	 * @param <T> argument type
	 * @return see description
	 */
	public static <T> Mapper <T, T> idMapper(Class <T> typeArg) {
		return (Mapper <T, T>) ID_MAPPER;
	}
	
	/**
	 * Mapper always returning argument.
	 * @param <T> argument type
	 * @return see description
	 */
	public static <T> Mapper <T, T> idMapper() {
		return (Mapper <T, T>) ID_MAPPER;
	}
	
	private MapperTools() {}
	
	private static final Mapper <Object, String> TO_STRING_MAPPER = new Mapper <Object, String>() {
		public String getMappingOf(Object o) {
			// null returns null
			return o == null? null : o.toString();
		}
	};
	
	private static final Mapper <Object, String> STRING_VALUE_MAPPER = new Mapper <Object, String>() {
		public String getMappingOf(Object o) {
			// null returns String "null"
			return String.valueOf(o);
		}
	};
	
	private static final Mapper <? extends Enum <?>, String> ENUM_NAME_MAPPER = new Mapper <Enum <?>, String>() {
		public String getMappingOf(Enum <?> e) {
			// null returns null
			return e == null? null : e.name();
		}
	};

	private static final Mapper <? extends Enum <?>, String> ENUM_STRING_MAPPER = new Mapper <Enum <?>, String>() {
		public String getMappingOf(Enum <?> e) {
			// null returns null
			if (e instanceof Named) {
				return ((Named) e).getName();
			}
			return e == null? null : e.toString();
		}
	};
	
	private static final Mapper <Named, String> NAME_MAPPER = new Mapper <Named, String>() {
		public String getMappingOf(Named o) {
			// null returns null
			return o == null? null : o.getName();
		}
	};
	
	private static final Mapper <Described, String> DESCRIPTION_MAPPER = new Mapper <Described, String>() {
		public String getMappingOf(Described o) {
			// null returns null
			return o == null? null : o.getDescription();
		}
	};
	
	private static final Mapper <Object, Object> ID_MAPPER = new Mapper <Object, Object>() {
		public Object getMappingOf(Object o) {
			return o;
		}
	};
	
}
