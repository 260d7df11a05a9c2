/*
 * Implements a parameter key for selecting metadata table objects by wrapping a ClcObjectKey built
 * from the builder's delegatorBuilder. Reads, object puts and selection constraints are forwarded
 * to that delegate. Writing is done here: URL beans are stored as ClcUrl parameters under
 * uniqueKey, using the delegate's URL value definition. The key also holds an optional metadata
 * supplier and a flag that excludes it from workflow input.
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
import java.util.function.Supplier;

public class MetadataTableObjectKeyImpl extends AbstractKey<ClcUrlBean> implements MetadataTableObjectKey {

    /**
     * Built once in the constructor with this key's option and short description, so it describes
     * the same parameter that write and writeAll store.
     */
    final ClcObjectKey delegatorKey;
    final boolean excludeFromWorkflowInput;

    /**
     * Stays null until setMetadataProvider is called; the supplier itself may also return null.
     */
    Supplier<MetadataTable> metadataProvider;

    public MetadataTableObjectKeyImpl(MetadataTableObjectKeyBuilder bld) {
        super(ClcUrlBean.class,bld);
        // This runs after the super constructor, so option and shortDescription are read from the
        // base class; the casts bring each builder step back to ClcObjectKeyBuilder so that done()
        // can be called.
        delegatorKey = ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) bld.delegatorBuilder.withOptionKey(option))
                .labelled(shortDescription))
                .done();
        // The builder's wizardOnly flag is what excludeFromWorkflowInput later reports.
        excludeFromWorkflowInput = bld.wizardOnly;
    }

    @Override
    public String getUrlValueDefinition() {
        return delegatorKey.getUrlValueDefinition();
    }

    @Override
    public ClcUrlBean get() {
        return delegatorKey.get();
    }

    @Override
    public List<ClcUrlBean> getAll() {
        return delegatorKey.getAll();
    }

    @Override
    public void enrichHistoryEntry(HistoryEntry e) {
        enrichHistoryEntry(e, null);
    }

    /**
     * Keys in the HIDDEN group add nothing to the history entry. Otherwise one parameter entry is
     * added, holding the delegate's user string, followed by one referred object for each URL bean
     * whose persistence id is non-null. The one-argument overload passes a null context.
     */
    public void enrichHistoryEntry(HistoryEntry e, ApplicationContext ac) {
        if (group !=  ParameterGroup.HIDDEN) {
            e.addParameterEntry(getShortDescription(), delegatorKey.getUserString());
            for (ClcUrlBean b : getAll()) {
                String id = pf.getPersistenceIdFromUrl(b, ac);
                if (id != null) {
                    e.addReferredObject(id, b.getName());
                }
            }
        }
    }

    @Override
    public MetadataTableObject getMetadataTableObject(ApplicationContext ac) {
        // The cast throws ClassCastException if the delegate returns an object of another type; a
        // null result passes through unchanged.
        return (MetadataTableObject)getClcObject(ac);
    }

    @Override
    public List<MetadataTableObject> getMetadataTableObjects(ApplicationContext ac) {
        // Builds a new list by casting each delegate object in order, so one object of the wrong
        // type makes the whole call fail.
        List<MetadataTableObject> l = CreateList.of();
        for (ClcObject o : getClcObjects(ac)) {
            l.add((MetadataTableObject)o);
        }
        return l;
    }

    @Override
    protected final void write(ClcUrlBean b) {
        // A null bean stores an empty ClcUrl parameter instead of one that holds a value; both
        // branches keep the same option, descriptions, value definition and mandatory flag.
        if (b == null) {
            parameters.putClcUrl(uniqueKey, pf.createEmptyClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(delegatorKey.getUrlValueDefinition()), isMandatory));
        } else {
            parameters.putClcUrl(uniqueKey, pf.createClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(delegatorKey.getUrlValueDefinition()), isMandatory, b));
        }
    }

    protected final void writeAll(List<ClcUrlBean> bs) {
        // Stores the whole list in one parameter and has no separate branch for null or empty
        // input.
        parameters.putClcUrl(uniqueKey, pf.createClcUrlParameter(option, shortDescription, longDescription, pf.createUrlValueDefinition(delegatorKey.getUrlValueDefinition()), isMandatory, bs));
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
    public void putClcObject(ClcObject o) {
        delegatorKey.putClcObject(o);
    }

    @Override
    public void putClcObjects(List<? extends ClcObject> os) {
        delegatorKey.putClcObjects(os);
    }

    @Override
    public void putClcObjects(ClcObject... os) {
        delegatorKey.putClcObjects(os);
    }

    @Override
    public ClcObject getClcObject(ApplicationContext ac) {
        return delegatorKey.getClcObject(ac);
    }

    @Override
    public List<ClcObject> getClcObjects(ApplicationContext ac) {
        return delegatorKey.getClcObjects(ac);
    }

    @Override
    public boolean excludeFromWorkflowInput() {
        return excludeFromWorkflowInput;
    }

    @Override
    public void setMetadataProvider(Supplier<MetadataTable> provider) {
        metadataProvider = provider;
    }

    @Override
    public boolean hasProvidedMetadata() {
        // Calls the supplier on every check, so a supplier that returns null counts as having no
        // metadata.
        return metadataProvider != null && metadataProvider.get() != null;
    }

    @Override
    public MetadataTable getProvidedMetadata() {
        // Returns null when no provider is set; otherwise it returns whatever the supplier yields,
        // which may also be null.
        if (metadataProvider == null) {
            return null;
        }
        return metadataProvider.get();
    }
}
