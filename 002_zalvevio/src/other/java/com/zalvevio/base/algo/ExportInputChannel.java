/*
 * Input channel whose accepted types are decided by an export plugin's canExport. It must receive
 * one data provider through setProvider before use, and hasNext, next and done forward to that
 * provider. Instances are built through the static create factory.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.AbstractChannel;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputDataProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.clc.algorithms.RestrictiveChannel;

public class ExportInputChannel<T> extends AbstractChannel<T> implements RestrictiveChannel<T>, InputChannel<T>
{
	private final ExportPlugin exportPlugin;
	private InputDataProvider<? extends T> provider;

	protected ExportInputChannel(ExportPlugin exportPlugin, final String name, final String description, final Class<T> type, final String provider, final Multiplicity multiplicity)
	{
		super(name, description, type, provider, multiplicity);
		this.exportPlugin = exportPlugin;
	}

	@Override
	public String toString()
	{
		return "ExportRestrictiveInputChannel" + "[" + super.toString() + "]";
	}

	/**
	 * The provider can be set only once and never to null; a second call throws
	 * IllegalStateException.
	 */
	public final void setProvider(final InputDataProvider<? extends T> p)
	{
		if( p == null )
			throw new IllegalStateException("provider cannot be null");
		if( provider != null )
			throw new IllegalStateException("Input already set on channel " + this);
		this.provider = p;
	}

	public boolean hasProvider()
	{
		return provider != null;
	}

	/**
	 * Calling this before setProvider gives a NullPointerException, so check hasProvider first.
	 */
	public boolean hasNext()
	{
		return provider.hasNext();
	}

	public T next()
	{
		return provider.next();
	}

	public void done()
	{
		provider.done();
	}

	@Override
	public boolean handlesTypes(Class<?>[] classes)
	{
		return exportPlugin.canExport(classes);
	}

	public static <T> ExportInputChannel<T> create(ExportPlugin exportPlugin, final String name, final String description, final Class<T> type, final String provider, final Multiplicity multiplicity)
	{
		final ExportInputChannel<T> channel = new ExportInputChannel<T>(exportPlugin, name, description, type, provider, multiplicity);
		return channel;
	}

}
