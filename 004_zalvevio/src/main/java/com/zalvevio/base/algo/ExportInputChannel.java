/*
 * Input channel that reads its values from a provider which can be set only once. Type acceptance
 * is decided by the export plugin it is built with. hasNext, next and done all pass straight to
 * the provider, so setProvider must be called before any of them.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.AbstractChannel;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputDataProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.clc.algorithms.RestrictiveChannel;

public class ExportInputChannel<T>
        extends AbstractChannel<T>
        implements RestrictiveChannel<T>, InputChannel<T>
{
    private final ExportPlugin exportPlugin;
    private InputDataProvider<? extends T> provider;

    protected ExportInputChannel(ExportPlugin exportPlugin, String name, String description, Class<T> clz, String defaultValue, Multiplicity multiplicity) {
        super(name, description, clz, defaultValue, multiplicity);
        this.exportPlugin = exportPlugin;
    }

    @Override
    public String toString() {
        return "ExportRestrictiveInputChannel[" + super.toString() + "]";
    }

    /**
     * Rejects null, and also rejects a second provider once one is set, so the provider stays
     * fixed for the channel's lifetime.
     */
    public final void setProvider(InputDataProvider<? extends T> provider) {
        if (provider == null) {
            throw new IllegalStateException("provider cannot be null");
        }
        if (this.provider != null) {
            throw new IllegalStateException("Input already set on channel " + this);
        }
        this.provider = provider;
    }

    @Override
    public boolean hasProvider() {
        return provider != null;
    }

    /**
     * Calling this before setProvider throws a NullPointerException because provider is still
     * null; next and done behave the same way.
     */
    public boolean hasNext() {
        return provider.hasNext();
    }

    public T next() {
        return provider.next();
    }

    public void done() {
        provider.done();
    }

    /**
     * Leaves the decision entirely to the export plugin's canExport for the given type array.
     */
    @Override
    public boolean handlesTypes(Class<?>[] types)
    {
        return exportPlugin.canExport(types);
    }

    /**
     * Static factory that only forwards its arguments to the protected constructor.
     */
    public static <T> ExportInputChannel<T> create(ExportPlugin exportPlugin, String name, String description, Class<T> clz, String defaultValue,
            Multiplicity multiplicity)
    {
        return new ExportInputChannel<T>(exportPlugin, name, description, clz, defaultValue, multiplicity);
    }
}
