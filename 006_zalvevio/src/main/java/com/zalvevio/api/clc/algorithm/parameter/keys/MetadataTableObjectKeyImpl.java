/*
 * Implements the metadata table key mostly by delegating to a general object key built from the
 * builder's wrapped builder. Values, object lookup, and type and selection constraints all come
 * from that wrapped key. This class adds its own parameter writing, history entries, the
 * workflow-exclusion flag and an optional metadata provider. The provider is set after
 * construction and is read only by hasProvidedMetadata and getProvidedMetadata.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionDoneConstraint;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetadataTableObjectKeyImpl
	extends AbstractKey<ClcUrlBean>
	implements MetadataTableObjectKey {

    /**
     * This wrapped key holds the actual selection, and the builder's copy constructor reads it
     * directly.
     */
    final ClcObjectKey delegatorKey;
    final boolean excludeFromWorkflowInput;

    /**
     * Mutable, and null until setMetadataProvider is called.
     */
    MetadataTableObjectKey.MetadataTableProvider metadataProvider;



    public MetadataTableObjectKeyImpl(MetadataTableObjectKeyBuilder builder) {

    	super(ClcUrlBean.class, builder);

        // The option and short description used here are this key's fields as they stand after the
        // super constructor has run.
        delegatorKey = ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) builder.delegatorBuilder
                .withOptionKey(option))
                .labelled(shortDescription))
                .done();

        this.excludeFromWorkflowInput = builder.wizardOnly;
    }



    @Override
    public String getUrlValueDefinition() {

        return delegatorKey.getUrlValueDefinition();
    }



    @Override
    public ClcUrlBean get() {

    	// The wrapped key's value is cast to ClcUrlBean.
    	return (ClcUrlBean) delegatorKey.get();
    }



    @Override
    public List<ClcUrlBean> getAll() {

    	return delegatorKey.getAll();
    }



    @Override
    public void enrichHistoryEntry(HistoryEntry entry) {

           // With no context, null is passed on to the persistence-id lookup.
           enrichHistoryEntry(entry, null);
    }



    public void enrichHistoryEntry(HistoryEntry entry, ApplicationContext context) {

        // Hidden keys add nothing to the entry. Otherwise the wrapped key's user string is
        // recorded, and each URL that yields a persistence id becomes a referred object named by
        // the URL's name. URLs without an id are skipped.
        if (group != ParameterGroup.HIDDEN) {
            entry.addParameterEntry(getShortDescription(), delegatorKey.getUserString());

            for (ClcUrlBean ub : getAll()) {

                String id = pf.getPersistenceIdFromUrl(ub, context);

                if (id != null) {
                    entry.addReferredObject(id, ub.getName());
                }
            }
        }
    }



    @Override
    public MetadataTableObject getMetadataTableObject(ApplicationContext context) {

        // The cast relies on the wrapped key holding a MetadataTableObject, which the builder's
        // allowed type enforces.
        return (MetadataTableObject)getClcObject(context);
    }



	@Override
	public List<MetadataTableObject> getMetadataTableObjects(ApplicationContext context) {

		// A new list is built and each resolved object is cast as it is added.
		List<MetadataTableObject> l = CreateList.of();

		for (ClcObject o : getClcObjects(context)) {
			l.add((MetadataTableObject)o);
		}

		return l;
	}



	/**
     * Writes a value that may or may not be null.
     *
     * @param url a ClcUrl or null
     */
	@Override
    protected final void write(ClcUrlBean url) {

        // A null URL still writes an empty URL parameter carrying the option, descriptions, value
        // definition and mandatory flag, so the entry exists even without a value.
        if (url == null) {
            parameters.putClcUrl(uniqueKey,
                    pf.createEmptyClcUrlParameter(option, shortDescription, longDescription,
                            pf.createUrlValueDefinition(delegatorKey.getUrlValueDefinition()),
                            isMandatory));
        } else {
            parameters.putClcUrl(uniqueKey,
                    pf.createClcUrlParameter(option, shortDescription, longDescription,
                            pf.createUrlValueDefinition(delegatorKey.getUrlValueDefinition()),
                            isMandatory, url));
        }
    }



    /**
     * All URLs are written as one parameter under the unique key; unlike write, there is no
     * separate null branch.
     */
    protected final void writeAll(List<ClcUrlBean> urls) {

        parameters.putClcUrl(uniqueKey, pf.createClcUrlParameter(option, shortDescription, longDescription,
                pf.createUrlValueDefinition(delegatorKey.getUrlValueDefinition()), isMandatory, urls));
    }



    @Override
    public Map<Class<?>, Set<String>> getTypeConstraints() {

        return delegatorKey.getTypeConstraints();
    }



    @Override
    public List<SelectionAddConstraint> getSelectionAddConstraints() {

        return delegatorKey.getSelectionAddConstraints();
    }



    @Override
    public List<SelectionDoneConstraint> getSelectionDoneConstraints() {

        return delegatorKey.getSelectionDoneConstraints();
    }



    @Override
    public void putClcObject(ClcObject c) {

        delegatorKey.putClcObject(c);
    }



    @Override
    public void putClcObjects(List<? extends ClcObject> cs) {

        delegatorKey.putClcObjects(cs);
    }



    @Override
    public void putClcObjects(ClcObject ... cs) {

        delegatorKey.putClcObjects(cs);
    }



    @Override
    public ClcObject getClcObject(ApplicationContext context) {

        return delegatorKey.getClcObject(context);
    }



    @Override
    public List<ClcObject> getClcObjects(ApplicationContext context) {

        return delegatorKey.getClcObjects(context);
    }



	@Override
	public boolean excludeFromWorkflowInput() {

		return excludeFromWorkflowInput;
	}



	@Override
	public void setMetadataProvider(MetadataTableObjectKey.MetadataTableProvider metadataProvider) {

		// This replaces any earlier provider, and passing null clears it.
		this.metadataProvider = metadataProvider;
	}



	@Override
	public boolean hasProvidedMetadata() {

		// The provider's get() is called here, and again by getProvidedMetadata, so it runs twice
		// when both are used.
		return metadataProvider != null && metadataProvider.get() != null;
	}



	@Override
	public MetadataTable getProvidedMetadata() {

		// Returns null when no provider is set.
		if (metadataProvider == null) return null;

		return metadataProvider.get();
	}


}
