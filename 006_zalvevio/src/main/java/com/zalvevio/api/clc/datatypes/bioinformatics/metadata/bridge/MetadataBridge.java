/*
 * Hands out the metadata implementation and declares the operations it must provide on metadata
 * tables: creating and resolving tables, editing their columns and rows, linking tables to other
 * objects as associations, and looking up external references to rows. The concrete class is found
 * by name and built reflectively once, when this class initializes, and is kept as the shared
 * instance. instance() gives the thread's own bridge when setPerThreadInstance has set one,
 * otherwise the shared instance. A per-thread bridge stays in effect for that thread until
 * clearPerThreadInstance is called on it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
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
 * Gives access to the metadata implementation; a per-thread instance, if set, takes precedence over the shared one.
 */
@SuppressWarnings("WeakerAccess")
public abstract class MetadataBridge {

    /**
     * Fully qualified name of the implementation that createSingleton loads. The class needs a
     * no-argument constructor and must extend MetadataBridge. Otherwise the cast in
     * createSingleton throws ClassCastException, which is not caught there and fails class
     * initialization.
     */
    private static final String PROVIDER_IMPL = "com.zalvevio.datatypes.bioinformatics.metadata.bridge.MetadataBridgeImpl";

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, MetadataBridge.class);

    /**
     * Must stay below LOGGER, because static fields initialize in textual order and
     * createSingleton logs on failure.
     */
    private static final MetadataBridge SINGLETON_SCOPE = createSingleton();
    /**
     * Holds an optional override for each thread; threads started from the owning thread do not
     * inherit it.
     */
    private static final ThreadLocal<MetadataBridge> THREAD_SCOPE = new ThreadLocal<MetadataBridge>();

    /**
     * Looks up the class, calls its no-argument constructor and casts the result. Any reflective
     * failure, such as a missing class, no such constructor or a constructor that throws, is
     * logged and turns into null.
     */
    private static MetadataBridge createSingleton() {
        try {
            return (MetadataBridge) Class
                    .forName(PROVIDER_IMPL)
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Error instantiating '" + PROVIDER_IMPL + "'", e);
            // Class initialization still completes in this case, and the shared instance is left
            // null.
            return null;
        }
    }

    public static MetadataBridge instance() {
        // Checks the thread override first on every call, so a bridge set on this thread wins over
        // the shared one, as the class comment states.
        return Null.cond(THREAD_SCOPE.get(), SINGLETON_SCOPE);
    }

    public abstract MetadataTableObject createTableObject(String companyName);

    public abstract MetadataTableReference tableReferenceFrom(PersistenceStructure ps);

    public abstract String objectIdFrom(MetadataTableReference ref);

    public abstract PersistenceStructure persistenceStructureFrom(MetadataTableReference ref,
                                                                 ApplicationContext context);

    public abstract MetadataTableObject tableObjectFrom(MetadataTableReference ref,
                                                        ApplicationContext context);

    public abstract MetadataTableModel asTableModel(MetadataTableObject table);

    public abstract List<MetadataColumn<?>> columnsOf(MetadataTableObject table);

    public abstract MetadataColumn<?> keyColumnOf(MetadataTableObject table);

    /**
     * The Long values have the same type as the row numbers taken by row, updateRow and
     * removeRows.
     */
    public abstract Map<Object, Long> keyMapOf(MetadataTableObject table);

    public abstract <T> List<MetadataColumn<T>> addUniquelyNamedColumns(MetadataTableObject table,
                                                                        int startAt,
                                                                        List<String> names,
                                                                        MetadataColumnType<T> type);

    /**
     * Works like the typed overload but takes no column type; the columns come back typed as
     * String.
     */
    public abstract List<MetadataColumn<String>> addUniquelyNamedColumns(MetadataTableObject table,
                                                                         int startAt,
                                                                         List<String> names);

    public abstract void addColumns(MetadataTableObject metadataTableObject,
                                    List<? extends MetadataColumn<?>> newColumns);

    /**
     * Differs from the overload above only by the startAt position.
     */
    public abstract void addColumns(MetadataTableObject table,
                                    int startAt,
                                    List<? extends MetadataColumn<?>> newColumns);

    public abstract void addRows(MetadataTableObject table, List<MetadataRow> rows);

    public abstract void mergeRows(MetadataTableObject table, List<MetadataRow> rows);

    public abstract void updateRow(MetadataTableObject table, long rowNumber, MetadataRow row);

    /**
     * A column with the specified name exists and all values could be used as keys
     */
    public abstract boolean isCandidateKeyColumn(MetadataTableObject table, String columnName);

    /**
     * A column with the specified name exists and there is at least one value in the column.
     */
    public abstract boolean hasValues(MetadataTableObject table, String columnName);

    /**
     * A column with the specified name exists and it can be converted to the specified type.
     *
     * @return a non-blank string describing why the column cannot be converted if it cannot be converted
     */
    public abstract Optional<String> canConvertColumn(MetadataTableObject table,
                                                      MetadataColumn<?> column,
                                                      MetadataColumnType<?> newColumnType,
                                                      MetadataColumnType.MetadataConversionParameter param);

    /**
     * canConvertColumn takes the same kind of conversion parameter and gives a non-blank reason
     * when a conversion is not possible.
     */
    public abstract void updateColumn(MetadataTableObject table,
                                      MetadataColumn<?> column,
                                      MetadataColumnType.MetadataConversionParameter conversionParameter);

    public abstract void removeRows(MetadataTableObject table, long[] rowNumbers);

    public abstract void removeColumn(MetadataTableObject table, String columnName);

    public abstract MetadataColumn<?> column(MetadataTableObject table, String column);

    public abstract MetadataRow row(MetadataTableObject table, long rowNumber);

    public abstract MetadataTable select(MetadataTableObject table, List<? extends MetadataColumn<?>> columns);

    public abstract MetadataAssociation associate(ClcObject targetObject, MetadataAssociation newAssociation);

    /**
     * Unlike associate, this names the association to remove by its table reference rather than by
     * a MetadataAssociation.
     */
    public abstract MetadataAssociation dissociate(ClcObject targetObject, MetadataTableReference association);

    public abstract MetadataAssociations associationsFor(ClcObject targetObject);

    public abstract boolean isAssociationChangeEvent(ObjectEvent event);

    public abstract boolean hasExternalReferences(MetadataTableObject table);

    public abstract List<MetadataRowExternalReference> getExternalReferences(Set<MetadataRowReference> refs,
                                                                             ApplicationContext context);

    /**
     * Table-level counterpart of getExternalReferences; its result is grouped per row reference.
     */
    public abstract Map<MetadataRowReference, List<MetadataRowExternalReference>> getAllExternalReferences(
            MetadataTableReference tableRef,
            ApplicationContext context);

    public static void setPerThreadInstance(MetadataBridge bridge) {
        // requireNonNull rejects null with a NullPointerException, so clearPerThreadInstance is
        // the only way to drop an override.
        THREAD_SCOPE.set(Objects.requireNonNull(bridge));
    }

    public static void clearPerThreadInstance() {
        // Removing rather than setting null drops this thread's entry. After that, instance()
        // falls back to the shared instance, on this thread only.
        THREAD_SCOPE.remove();
    }
}
