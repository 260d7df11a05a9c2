/*
 * A named set of typed values, each keyed by a constant of an enum that implements
 * TagPropertyEnum. Values can be added only through Builder: create it, chain withValue, then call
 * done once. Values are grouped per enum class in EnumMaps, so keys from different enums never
 * collide.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.Named;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class Tag implements Named
{

	private final String name;
	/**
	 * The outer key is the enum class taken from key.getClass(), and each inner EnumMap holds that
	 * enum's values.
	 */
	private final Map<Class<?>, EnumMap<? extends Enum<?>, ?>> values = new HashMap<Class<?>, EnumMap<? extends Enum<?>, ?>>();

	private Tag(){ throw new AssertionError(); }
	private Tag(String name)
	{
		// A null name becomes "No Name", so getName never returns null.
		this.name = null == name ? "No Name" : name;
	}
	
	/**
	 * Copies each inner EnumMap so the new tag can diverge from the source, but the stored value
	 * objects themselves are shared.
	 */
	public Tag(Tag tag)
	{
		name = tag.name;
		for(Map.Entry<Class<?>, EnumMap<? extends Enum<?>, ?>> e : tag.values.entrySet())
			values.put(e.getKey(), new EnumMap(e.getValue()));
	}
	
	/**
	 * Creates the enum's EnumMap on first use and returns the value previously stored under key,
	 * or null.
	 */
	private final <V, T extends Enum<T> & TagPropertyEnum<V>> V putValue(T key, V value)
	{
		if(!values.containsKey(key.getClass()))
		{	
			@SuppressWarnings("unchecked")
			EnumMap<T, V> map = new EnumMap<T, V>((Class<T>) key.getClass());
			values.put(key.getClass(), map);
		}
		@SuppressWarnings("unchecked")
		EnumMap<T, V> map = (EnumMap<T, V>) values.get(key.getClass());
		return map.put(key, value);
	}
	
	@Override
	public String getName()
	{
		return name;
	}

	public <V, T extends TagPropertyEnum<V>> V getValue(T key)
	{
		return getValue(key, null);
	}
	
	/**
	 * Returns defaultValue when the enum has no map, the key is absent, or null was stored. For
	 * example, after withValue(P_VALUE, null), getValue(P_VALUE, 0.5) gives 0.5 while
	 * hasValueFor(P_VALUE) is true.
	 */
	public <V, T extends TagPropertyEnum<V>> V getValue(T key, V defaultValue)
	{
		@SuppressWarnings("unchecked")
		Map<T, V> map = (Map<T, V>) values.get(key.getClass());
		if(map == null)
			return defaultValue;
		V v = map.get(key);
		return v == null ? defaultValue : v;
	}
	
	public <T extends TagPropertyEnum<?>> boolean hasValueFor(T key)
	{
		@SuppressWarnings("unchecked")
		Map<T, ?> map = (Map<T, ?>) values.get(key.getClass());
		if(map == null)
			return false;
		return map.containsKey(key);
	}

	public static Builder create(String name)
	{
		return new Builder(name);
	}
	
	public static Builder create(Tag tag)
	{
		return new Builder(tag);
	}

	public static final class Builder
	{
		
		private final Tag tag;
		private boolean done = false;
		
		private Builder(){ throw new AssertionError(); }
		private Builder(String n)
		{
			tag = new Tag(n);
		}
		
		public Builder(Tag prototype)
		{
			tag = new Tag(prototype);
		}
		
		public <V, T extends Enum<T> & TagPropertyEnum<V>> Builder withValue(T key, V value)
		{
			if(done)
				throw new IllegalStateException("can not add values to a builder already terminated ('done' have already been called)");
			tag.putValue(key, value);
			return this;
		}
		
		/**
		 * Hands back the same Tag the builder filled; any later withValue or done call throws
		 * IllegalStateException.
		 */
		public Tag done()
		{
			if(done)
				throw new IllegalStateException("Can not call done multiple times");
			done = true;
			return tag;
		}
	}

}
