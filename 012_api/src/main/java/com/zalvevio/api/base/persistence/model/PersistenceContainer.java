/*
 * Declares the operations of a container of persistence structures: inserting structures, files
 * and new sub-containers before a given sibling, sorting, removing, moving, updating, exporting,
 * listing and searching its children. Many operations come in two forms. One returns its result or
 * throws PersistenceException. The other takes a result handler and returns nothing; the handler
 * types shown receive either the result or a PersistenceException in callHandler. Overloads taking
 * an Activity also declare InterruptedException. The default removeDirect builds on remove and
 * getParent.
 */
package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.accesscontrol.PermissionContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.framework.searching.SearchExpression;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.Icon;

/**
 * Interface for containers. PersistenceContainer is a PersistenceStructure and
 * can therefore be placed in another container. The top level container is
 * {@link com.zalvevio.api.base.persistence.model.PersistenceModel}
 */
public interface PersistenceContainer extends PersistenceStructure, SerializedLazyObjectsPersistence, PermissionContainer {

	/**
	 * Handler form of insertBefore; PersistenceStructureResultHandlerEventThread, a subclass of
	 * this handler type, passes the result or PersistenceException to the Swing event thread
	 * through invokeLater.
	 */
	void insertBefore(PersistenceStructureResultHandler handler, PersistenceStructure structureToInsert, PersistenceTransaction transaction, PersistenceStructure beforeStructure);

	void insertBefore(PersistenceStructureResultHandler handler, PersistenceStructure structureToInsert, PersistenceTransaction transaction, PersistenceStructure beforeStructure, Activity activity);

	PersistenceStructure insertBefore(PersistenceStructure structureToInsert, PersistenceTransaction transaction, PersistenceStructure beforeStructure) throws PersistenceException;

	/**
	 * Unlike the overload above, this one takes an Activity and can throw InterruptedException, so
	 * callers handle interruption as well as PersistenceException.
	 */
	PersistenceStructure insertBefore(PersistenceStructure structureToInsert, PersistenceTransaction transaction, PersistenceStructure beforeStructure, Activity activity) throws PersistenceException, InterruptedException;

    void createContainerBefore(PersistenceContainerResultHandler handler, String newNodeName, PersistenceTransaction transaction, PersistenceStructure beforeStructure);

    PersistenceContainer createContainerBefore(String newNodeName, PersistenceTransaction transaction, PersistenceStructure beforeStructure) throws PersistenceException;

    PersistenceContainer createContainerBeforeIfNotExist(String newNodeName, PersistenceTransaction transaction, PersistenceStructure beforeStructure) throws PersistenceException;

	void insertFileBefore(PersistenceStructureResultHandler handler, File fileToInsert, PersistenceTransaction transaction, PersistenceStructure beforeStructure);

	void insertFileBefore(PersistenceStructureResultHandler handler, File fileToInsert, PersistenceTransaction transaction, PersistenceStructure beforeStructure, Activity activity);

	PersistenceStructure insertFileBefore(File fileToInsert, PersistenceTransaction transaction, PersistenceStructure beforeStructure) throws PersistenceException;

	PersistenceStructure insertFileBefore(File fileToInsert, PersistenceTransaction transaction, PersistenceStructure beforeStructure, Activity activity) throws PersistenceException, InterruptedException;

	void sort(VoidResultHandler handler, PersistenceTransaction transaction);

	void sort(PersistenceTransaction transaction) throws PersistenceException;

	/**
	 * removeDirect below treats a RecycleBin parent after this call as a sign that the structure
	 * was moved to the bin rather than deleted.
	 */
	void remove(VoidResultHandler handler, PersistenceStructure structureToRemove, PersistenceTransaction transaction);

	void remove(PersistenceStructure structureToRemove, PersistenceTransaction transaction) throws PersistenceException;

	/**
	 * The handler's callHandler gets either an Iterator of structures or a PersistenceException;
	 * IteratorResultHandler casts the first for handleResult and passes the second to
	 * handleException.
	 */
	void list(IteratorResultHandler handler);

	Iterator<PersistenceStructure> list() throws PersistenceException;

	void moveBefore(VoidResultHandler handler, PersistenceStructure structureToMove, PersistenceTransaction transaction, PersistenceStructure beforeStructure);

	void moveBefore(PersistenceStructure structureToMove, PersistenceTransaction transaction, PersistenceStructure beforeStructure) throws PersistenceException;

	/**
	 * refresh has only a handler form; NullVoidResultHandler.NULL_INSTANCE fits callers that
	 * ignore the outcome, since both its callbacks are empty.
	 */
	void refresh(VoidResultHandler handler);

	Object fetchLazyObject(LazyReference<?> lazyReference) throws PersistenceExceptionUnchecked;

	/**
	 * Failures here surface as IOException rather than PersistenceException.
	 */
	int allocateObjectId(PersistenceElement element, Object hintId) throws IOException;
	
	/**
	 * The four update overloads combine handler or synchronous form with or without an Activity,
	 * as insertBefore and insertFileBefore do.
	 */
	void update(VoidResultHandler handler, PersistenceElement element, PersistenceTransaction transaction);
	void update(VoidResultHandler handler, PersistenceElement element, PersistenceTransaction transaction, Activity activity);
	void update(PersistenceElement element, PersistenceTransaction transaction) throws PersistenceException;
	void update(PersistenceElement element, PersistenceTransaction transaction, Activity activity) throws PersistenceException, InterruptedException;

    void renameChild(PersistenceStructure node, String newName);

	void export(VoidResultHandler handler, PersistenceElement persistObject, File exportToDirectory, PersistenceTransaction transaction);
	
	File export(PersistenceStructure persistObject, File exportToDirectory, PersistenceTransaction transaction) throws PersistenceException;
	
	File export(PersistenceStructure persistObject, File exportToDirectory, PersistenceTransaction transaction, Activity activity) throws PersistenceException, InterruptedException;

	/**
	 * All four search overloads share startingFrom and limit and differ only in taking a
	 * SearchExpression or a String query and in handler or synchronous form.
	 */
	void search(IteratorResultHandler handler, SearchExpression expression, int startingFrom, int limit);

	Iterator<PersistenceStructure> search(SearchExpression expression, int startingFrom, int limit) throws PersistenceException;

    void search(IteratorResultHandler handler, String query, int startingFrom, int limit);

    Iterator<PersistenceStructure> search(String query, int startingFrom, int limit) throws PersistenceException;

	int rebuildIndex(Activity process, RebuildIndexProcess refresher) throws PersistenceException, InterruptedException;
    
    Icon getOpenIcon();

	int count();

	PersistenceStructure getObjectFromPath(String[] path) throws PersistenceException;

    /**
     * Remove the structure and also the structure if it has been moved to the
     * RecycleBin.
     * 
     * @param structureToRemove The structure to remove.
     * @throws PersistenceException If not able to remove it the first time or
     *             the second time if moved to the RecycleBin.
     */
    default void removeDirect(PersistenceStructure structureToRemove) throws PersistenceException {
        // The transaction is null here, so a remove implementation must accept a null transaction
        // when reached through removeDirect.
        remove(structureToRemove, null);
        // The parent is read after remove, so if remove moved the structure into the RecycleBin
        // this is the bin, not the original container.
        PersistenceContainer parent = structureToRemove.getParent();
        if (parent instanceof RecycleBin) {
            // Removing it from the bin completes the deletion; a PersistenceException from either
            // call propagates, and if the first call fails the second never runs.
            parent.remove(structureToRemove, null);
        }
    }
}
