/*
 * Builds a set of persistence models through the subclass hook buildPersistenceModelsResult,
 * inserts them into the injected manager, then logs every structure that the
 * PersistenceModelManager singleton lists. Initial setup calls
 * initializeAndInsertPersistenceModels; a later rebuild calls updatePersistenceModels, which first
 * removes every structure the injected manager lists and then follows the same build, insert and
 * list path. Every method that touches the manager is synchronized on the instance, so a rebuild
 * and a listing can't interleave through this object. A build failure is reported only after the
 * models that did build have been inserted.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.client.thin.model.exceptions.ModelCreationException;

import java.util.Iterator;
import java.util.List;

public abstract class PersistenceModelInitializer {

    private final PersistenceModelManager manager;

    /**
     * Carries the outcome of one build: the models that were created and a single exception, so
     * only one failure can be reported per build; a null exception means none.
     */
    protected static final class InitializePersistenceModelsResult {
        private List<PersistenceModel> persistenceModels;
        private ModelCreationException lastException;

        public InitializePersistenceModelsResult(List<PersistenceModel> persistenceModels, ModelCreationException lastException) {
            this.persistenceModels = persistenceModels;
            this.lastException = lastException;
        }

        public ModelCreationException getLastException() {
            return lastException;
        }

        public List<PersistenceModel> getPersistenceModels() {
            return persistenceModels;
        }

    }

    public PersistenceModelInitializer(PersistenceModelManager persistenceModelManager){
        manager = persistenceModelManager;
    }

    abstract InitializePersistenceModelsResult buildPersistenceModelsResult();

    /**
     * Inserts before throwing, so when one configured model fails the others are still registered
     * and listed, and the caller then receives the stored exception.
     */
    public synchronized void initializeAndInsertPersistenceModels() throws ModelCreationException {
        InitializePersistenceModelsResult result = buildPersistenceModelsResult();
        insertAndListPersistenceModels(result.getPersistenceModels());
        if(result.getLastException() != null){
            throw result.getLastException();
        }
    }

    private synchronized void insertAndListPersistenceModels(List<PersistenceModel> persistenceModels){
        // An empty list skips the insert call but still logs the listing; the list itself must not
        // be null.
        if(!persistenceModels.isEmpty()){
            manager.insertPersistenceModels(persistenceModels.toArray(new PersistenceModel[] {}));
        }

        ClcLogger.LifeCycle.info("Listing available persistence models:");

        try {
            Iterator<PersistenceStructure> iter = PersistenceModelManager.getInstance().list();

            while (iter.hasNext()) {
                PersistenceStructure res = iter.next();
                // Structures that are not PersistenceModel instances are logged with active
                // "Unknown" and an empty description.
                String isActive = "Unknown";
                String description = "";

                if(res instanceof PersistenceModel){
                    isActive = ((PersistenceModel) res).isActive() ? "Yes" : "No";
                    description = ((PersistenceModel) res).getLongDescription();
                }

                ClcLogger.LifeCycle.info(" Persistence model name: {}, id: {}, type: {}, active: {}", new String[] { res.getName(), res.getId(), res.getClass().getName(), isActive });
                ClcLogger.LifeCycle.info("  description: {}", description);
            }
        } catch (PersistenceException e) {
            // A listing failure is only logged, so it never stops initialization or an update.
            ClcLogger.LifeCycle.warn("Problem listing persistence models", e);
        }

    }

    /**
     * Removal runs before the rebuild, so a PersistenceException from removal propagates before
     * any build happens; a build failure is thrown only after the models that did build are
     * inserted.
     */
    protected synchronized void updatePersistenceModels() throws ModelCreationException, PersistenceException {
        removeAllPersistenceModels();
        InitializePersistenceModelsResult result = buildPersistenceModelsResult();
        insertAndListPersistenceModels(result.getPersistenceModels());
        if(result.getLastException() != null){
            throw result.getLastException();
        }
    }

    private synchronized void removeAllPersistenceModels() throws PersistenceException {
        // The handler ignores both results and exceptions, so a failed removal of a single
        // structure goes unnoticed here.
        VoidResultHandler handler = new VoidResultHandler() {
            @Override
            protected void handleResult() {

            }

            @Override
            protected void handleException(PersistenceException e) {

            }
        };
        for (Iterator<PersistenceStructure> modelIterator = manager.list(); modelIterator.hasNext();) {
            PersistenceStructure model = modelIterator.next();
            PersistenceModelManager.getInstance().remove(handler, model, null);
        }
    }

}
