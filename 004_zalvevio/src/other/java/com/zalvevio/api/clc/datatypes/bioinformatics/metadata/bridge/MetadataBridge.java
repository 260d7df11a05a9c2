/*
 * Gives callers one entry point to a metadata implementation that is loaded by class name. The
 * class named by PROVIDER_IMPL is instantiated by reflection once, when this class is initialised,
 * and kept as the process-wide default. A ThreadLocal lets a thread install its own
 * MetadataBridge, which instance() consults first, so one thread can swap the implementation
 * without affecting the others. Every table, column, row, association and external-reference
 * operation is abstract, so callers work through whatever instance() returns. A thread that calls
 * setPerThreadInstance must later call clearPerThreadInstance, or later work on a reused thread
 * keeps seeing that instance.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowExternalReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Access point to the metadata implementation. The implementation is loaded reflectively and can be replaced for the
 * current thread.
 */
public abstract class MetadataBridge {

    /**
     * Fully qualified name passed to Class.forName; the class must extend MetadataBridge and have
     * a no-argument constructor that reflection can reach.
     */
    private static final String PROVIDER_IMPL = "com.zalvevio.datatypes.bioinformatics.metadata.bridge.MetadataBridgeImpl";
    /**
     * Must stay declared above SINGLETON_SCOPE. Static fields initialise in textual order, and
     * createSingleton logs through this logger while SINGLETON_SCOPE is being set, so moving it
     * below would leave it null there.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, MetadataBridge.class);

    /**
     * Null.cond receives two arguments: this thread's instance, which is null unless
     * setPerThreadInstance ran on this thread, and the reflectively loaded singleton as the
     * fallback. The singleton itself is null if loading failed.
     */
    public static MetadataBridge instance() {
        return Null.cond(THREAD_SCOPE.get(), SINGLETON_SCOPE);
    }

    /**
     * Each abstract operation below is reached through instance(), so the implementation chosen
     * there, per thread or singleton, decides its behaviour.
     */
    public abstract MetadataTableObject createTableObject(String name);

    public abstract MetadataTableReference tableReferenceFrom(PersistenceStructure dso);

    public abstract String objectIdFrom(MetadataTableReference tableReference);

    public abstract PersistenceStructure persistenceStructureFrom(MetadataTableReference ref, ApplicationContext ac);

    public abstract MetadataTableObject tableObjectFrom(MetadataTableReference ref, ApplicationContext ac);

    public abstract MetadataTableModel asTableModel(MetadataTableObject metadataTableObject);

    public abstract List<MetadataColumn<?>> columnsOf(MetadataTableObject metadataTableObject);

    public abstract MetadataColumn<?> keyColumnOf(MetadataTableObject metadataTableObject);

    public abstract Map<Object, Long> keyMapOf(MetadataTableObject metadataTableObject);

    public abstract List<MetadataColumn<String>> addUniquelyNamedColumns(MetadataTableObject metadataTableObject, int startIndex, List<String> columnNames);

    public abstract void addColumns(MetadataTableObject metadataTableObject, List<? extends MetadataColumn<?>> columns);

    public abstract void addColumns(MetadataTableObject metadataTableObject, int insertIndex, List<? extends MetadataColumn<?>> columns);

    public abstract void addRows(MetadataTableObject metadataTableObject, List<MetadataRow> rows);

    public abstract void mergeRows(MetadataTableObject metadataTableObject, List<MetadataRow> mergeInRows);

    public abstract void updateRow(MetadataTableObject metadataTableObject, long rowNumberInTable, MetadataRow replacementRow);

    public abstract boolean isCandidateKeyColumn(MetadataTableObject metadataTableObject, String columnName);

    public abstract boolean hasValues(MetadataTableObject metadataTableObject, String keyColumnName);

    public abstract Optional<String> canConvertColumn(MetadataTableObject metadataTableObject, MetadataColumn<?> source, MetadataColumnType<?> targetType, MetadataColumnType.MetadataConversionParameter parameter);

    public abstract void updateColumn(MetadataTableObject metadataTableObject, MetadataColumn<?> updatedColumn, MetadataColumnType.MetadataConversionParameter parameter);

    public abstract void removeRows(MetadataTableObject metadataTableObject, long[] rowIndexes);

    public abstract void removeColumn(MetadataTableObject metadataTableObject, String columnName);

    public abstract MetadataColumn<?> column(MetadataTableObject metadataTableObject, String name);

    public abstract MetadataRow row(MetadataTableObject metadataTableObject, long rowSequence);

    public abstract MetadataTable select(MetadataTableObject metadataTableObject, List<? extends MetadataColumn<?>> columns);

    public abstract MetadataAssociation associate(ClcObject clcObject, MetadataAssociation toCreate);

    public abstract MetadataAssociation dissociate(ClcObject clcObject, MetadataTableReference tableReference);

    public abstract MetadataAssociations associationsFor(ClcObject clcObject);

    public abstract boolean isAssociationChangeEvent(ObjectEvent e);

    public abstract boolean hasExternalReferences(MetadataTableObject mdobj);

    public abstract List<MetadataRowExternalReference> getExternalReferences(Set<MetadataRowReference> rowReferences, ApplicationContext applicationContext);

    public abstract Map<MetadataRowReference, List<MetadataRowExternalReference>> getAllExternalReferences(MetadataTableReference tableReference, ApplicationContext applicationContext);

    /**
     * The only operation here that declares a checked exception, so callers must handle
     * PersistenceException.
     */
    public abstract void updateMetadata(PersistenceTransactionImpl tx, Activity activity) throws PersistenceException;

    /**
     * Set the implementation of MetadataBridge for the current thread.
     * <p>
     * Warning: If you use this method to set the MetadataBridge, you're responsible for making sure that it is unset
     * again with {@link #clearPerThreadInstance()}.
     *
     * @param threadScopeInstance
     *         the implementation of MetadataBridge used in this thread. Must not be null
     *
     * @see #clearPerThreadInstance()
     */
    public static void setPerThreadInstance(
            final MetadataBridge threadScopeInstance
    ) {
        // requireNonNull rejects null, so a per-thread value is never null. Only
        // clearPerThreadInstance removes it, which lets instance() fall back to the singleton
        // again.
        THREAD_SCOPE.set(Objects.requireNonNull(threadScopeInstance));
    }

    /**
     * Unset on thread-level the MetadataBridge implementation used. Used in conjunction with
     * {@link #setPerThreadInstance(MetadataBridge)}
     */
    public static void clearPerThreadInstance() {
        // Removes only the calling thread's value; without this call a pooled thread would carry
        // the instance into unrelated later tasks.
        THREAD_SCOPE.remove();
    }

    /**
     * Runs once, during static initialisation, through the SINGLETON_SCOPE initialiser.
     */
    private static MetadataBridge createSingleton() {
        MetadataBridge singleton = null;
        try {
            // Looks the class up by name and invokes its no-argument constructor. A missing class,
            // a missing or inaccessible constructor, or an exception thrown inside the constructor
            // all surface as ReflectiveOperationException.
            singleton = (MetadataBridge) Class.forName(PROVIDER_IMPL).getDeclaredConstructor().newInstance();
        } catch (final ReflectiveOperationException cause) {
            // The failure is logged and swallowed, so class initialisation still succeeds and
            // SINGLETON_SCOPE ends up null.
            LOGGER.error("Error instantiating '" + PROVIDER_IMPL + "'", cause);
        }
        return singleton;
    }

    /**
     * Process-wide default that instance() returns when the thread has no instance of its own.
     */
    private static final MetadataBridge SINGLETON_SCOPE = createSingleton();
    /**
     * Holds at most one instance per thread. It starts empty, so get() returns null until
     * setPerThreadInstance is called.
     */
    private static final ThreadLocal<MetadataBridge> THREAD_SCOPE = new ThreadLocal<MetadataBridge>();
}
