/*
 * Resolves an object id to a PersistenceStructure by trying up to three sources in a fixed order:
 * a fetch from the given persistence model through the manager, then the model named
 * CLC_References (local first, then remote), then every listed model with the id re-prefixed to
 * that model's location. Each source reports failure by throwing PersistenceException, which is
 * caught so that the next chosen source can be tried. The first success is wrapped together with
 * the source that produced it, and null means every chosen source failed. The reference lookup and
 * the moved-model lookup both go through modifyIdAndFetch, which checks the UsageCache before
 * asking the model.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

public class PersistenceStructureResolver {
    /**
     * Name of the model that holds references; it is looked up once without and once with the
     * remote flag.
     */
    static final String CLC_REFERENCES = "CLC_References";

    /**
     * Default way to resolve PS.
     * 
     * @param objectId meant for ps
     * @param pm first guess of pm the objectId belongs to.
     * @return resolved persistenceStructure or null
     */
    public static ResolvedPersistenceStructure resolve(final String objectId, final PersistenceModel pm) {
        // getAll holds all three sources, so the full fallback chain runs.
        return resolveUsing(objectId, pm, ResolveSource.getAll());
    }

    /**
     * Resolve by available sources
     * 
     * @param objectId meant for ps
     * @param pm first guess of pm the objectId belongs to. if enum PERSISTENCE_MODEL_SWITCH_PM_MODEL_PART for resolvers we try own pm otherwise checked sequentially pms nearby.
     * @return resolved persistenceStructure or null
     */
    public static ResolvedPersistenceStructure resolveUsing(final String objectId, final PersistenceModel pm, final Collection<ResolveSource> tryResolveSources) {
        // An empty collection could only ever yield null, so it is rejected instead.
        if (tryResolveSources.isEmpty()) {
            throw new IllegalArgumentException("No resolve-sources given");
        }

        final PersistenceModelManager pmm = PersistenceModelManager.getInstance();

        // The order of these three checks sets the priority, whatever the order of the given
        // collection; passing {REFERENCE, PERSISTENCE_MODEL} still tries PERSISTENCE_MODEL first.
        if (tryResolveSources.contains(ResolveSource.PERSISTENCE_MODEL)) {
            try {
                final PersistenceStructure ps = fetchFromPersistenceModelManager(objectId, pm, pmm);
                return new ResolvedPersistenceStructure(ps, ResolveSource.PERSISTENCE_MODEL);
            } catch (PersistenceException e) {
                // continue trying
            }
        }

        if (tryResolveSources.contains(ResolveSource.REFERENCE)) {
            try {
                final PersistenceStructure ps = fetchFromReference(objectId, pmm);
                return new ResolvedPersistenceStructure(ps, ResolveSource.REFERENCE);
            } catch (PersistenceException e) {
                // continue trying
            }
        }

        if (tryResolveSources.contains(ResolveSource.PERSISTENCE_MODEL_SWITCH_PM_MODEL_PART)) {
            try {
                final PersistenceStructure ps = fetchFromPersistenceModelManagerWhenMoved(objectId, pmm);
                return new ResolvedPersistenceStructure(ps, ResolveSource.PERSISTENCE_MODEL_SWITCH_PM_MODEL_PART);
            } catch (PersistenceException e) {
                // no more sources to try
            }
        }

        return null;
    }

    private static PersistenceStructure fetchFromPersistenceModelManager(final String id, final PersistenceModel pm, final PersistenceModelManager pmm) throws PersistenceException {

        return pmm.fetch(id, pm);
    }

    /**
     * A failed local fetch falls through to the remote reference model, but a failed remote fetch
     * propagates to resolveUsing.
     */
    private static PersistenceStructure fetchFromReference(final String id, final PersistenceModelManager pmm) throws PersistenceException {

        // try local reference first
        PersistenceModel localReferenceLocation = PersistenceModelManager.getInstance().getPersistenceModelByName(CLC_REFERENCES, false);

        if (localReferenceLocation != null) {
            try {
                return modifyIdAndFetch(id, localReferenceLocation);
            } catch (PersistenceException e) {
                // try remote reference location
            }
        }

        PersistenceModel remoteReferenceLocation = PersistenceModelManager.getInstance().getPersistenceModelByName(CLC_REFERENCES, true);

        if (remoteReferenceLocation != null) {
            return modifyIdAndFetch(id, remoteReferenceLocation);
        }

        // Reached only when the remote lookup of the reference model also returns null.
        throw notFound(id);
    }

    private static PersistenceStructure fetchFromPersistenceModelManagerWhenMoved(final String id, final PersistenceModelManager pmm) throws PersistenceException {
        // only an id prepended with a pm-location can be tried with the location of another pm
        boolean idMissingPMLocationPrefix = PersistenceUtil.stripLocationPrepend(id).equals(id);
        if (idMissingPMLocationPrefix) {
            throw notFound(id);
        }

        // Elements of the manager's list are used as models, and the first one whose prefixed
        // fetch succeeds wins, in iteration order.
        for (final Iterator<PersistenceStructure> iterator = pmm.list(); iterator.hasNext();) {
            final PersistenceModel pm = (PersistenceModel) iterator.next();
            try {
                PersistenceStructure ps = modifyIdAndFetch(id, pm);
                return ps;
            } catch (PersistenceException e) {
                // continue try
            }
        }

        throw notFound(id);
    }

    private static PersistenceException notFound(final String id) {
        return new PersistenceException("Could not find object with id: " + id);
    }

    /**
     * Rewrites the id with the target model's location prefix, so the same object can be looked up
     * under a different model. An object already cached under the prefixed id is returned without
     * touching the model.
     */
    private static PersistenceStructure modifyIdAndFetch(String id, PersistenceModel persistenceModel) throws PersistenceException {
        final String prependedId = PersistenceUtil.getIdPrependedWithLocation(persistenceModel, id);
        final ClcObject cached = UsageCache.getInstance().getCached(prependedId);
        if (cached != null) {
            return cached;
        }
        return persistenceModel.fetch(prependedId);
    }

    /**
     * Carries the source with the result because TrackResolver only trusts a PERSISTENCE_MODEL hit
     * to update its model guess.
     */
    public static class ResolvedPersistenceStructure {
        private final PersistenceStructure persistenceStructure;
        private final ResolveSource resolveSource;

        public ResolvedPersistenceStructure(final PersistenceStructure ps, final ResolveSource resolveSource) {
            persistenceStructure = ps;
            this.resolveSource = resolveSource;
        }

        public PersistenceStructure getPersistenceStructure() {
            return persistenceStructure;
        }

        public ResolveSource getResolveSource() {
            return resolveSource;
        }

    }

    public enum ResolveSource {
        PERSISTENCE_MODEL, REFERENCE, PERSISTENCE_MODEL_SWITCH_PM_MODEL_PART;

        /**
         * Builds a new EnumSet on each call, so callers may modify the returned collection.
         */
        public static Collection<ResolveSource> getAll() {
            return EnumSet.allOf(ResolveSource.class);
        }
    }
}
