/*
 * Exposes the inputs of one workflow element as a single metadata channel with one group
 * containing all rows. Rows map to workflow sources through an insertion-ordered map. That map is
 * built either by inverting a source-to-row mapping taken with existing metadata, or by generating
 * one row per source with ID, name and workflow input name columns. Per-channel lookups accept
 * only channel 0, and equality depends on the metadata and the row mapping, not on the element.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.progene.base.workflow.WorkflowSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataBuildException;
import com.zalvevio.progene.base.workflow.metadata.MetadataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Single-channel metadata table of the inputs of one workflow element, with
 * all rows in one group.
 */
public class WorkflowInputTable extends MetadataChannels {

    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, WorkflowInputTable.class);

    public static final String ID_KEY = "ID";

    /**
     * Columns of the generated table built by the second constructor; they are not used when a
     * MetadataSource is given.
     */
    private static final MetadataColumn<Long> ID_COLUMN = MetadataColumn.newInstance(
            ID_KEY,
            ID_KEY,
            null,
            MetadataColumnType.LONG);

    public static final String NAME_KEY = "Name";

    private static final MetadataColumn<String> NAME_COLUMN = MetadataColumn.newInstance(
            NAME_KEY,
            NAME_KEY,
            null,
            MetadataColumnType.STRING);

    public static final String INPUT_NAME_KEY = "Workflow input name";

    private static final MetadataColumn<?> INPUT_NAME_COLUMN = MetadataColumn.newInstance(
            INPUT_NAME_KEY,
            INPUT_NAME_KEY,
            null,
            MetadataColumnType.STRING);

    private final WorkflowElement element;

    private final MetadataSource metadata;

    private final List<MetadataColumn<?>> columns;

    /**
     * Insertion-ordered, so rows and sources come back in the order they were added.
     */
    private final Map<MetadataRow, List<WorkflowSource>> rowsToObjects;

    private final ChannelGroup allRowsGroup = new AllRowsGroup();

    public WorkflowInputTable(MetadataSource metadata,
                              Map<? extends WorkflowSource, MetadataRow> mapping,
                              WorkflowElement element)
            throws MetadataBuildException {
        this.element = element;
        this.columns = metadata.getColumns();
        this.rowsToObjects = new LinkedHashMap<MetadataRow, List<WorkflowSource>>();
        // Inverts the mapping so that sources sharing a row are collected under it. Example: s1
        // and s2 mapped to r1 and s3 to r2 give r1 with [s1, s2] and r2 with [s3].
        for (Map.Entry<? extends WorkflowSource, MetadataRow> entry : mapping.entrySet()) {
            MetadataRow row = entry.getValue();
            List<WorkflowSource> sources = rowsToObjects.get(row);
            if (sources == null) {
                sources = new ArrayList<WorkflowSource>();
                rowsToObjects.put(row, sources);
            }
            sources.add(entry.getKey());
        }
        this.metadata = metadata;
    }

    public WorkflowInputTable(Collection<? extends  WorkflowSource> sources,
                              WorkflowElement element) {
        // No MetadataSource here; getMetadata returns null for tables built this way.
        this.metadata = null;
        this.columns = CreateList.of(ID_COLUMN, NAME_COLUMN, INPUT_NAME_COLUMN);
        // IDs start at 1: incrementAndGet is called once per row, so the third source gets ID 3.
        AtomicInteger counter = new AtomicInteger();
        this.rowsToObjects = new LinkedHashMap<MetadataRow, List<WorkflowSource>>();
        for (WorkflowSource source : sources) {
            MetadataRow row = buildRow(source, element, counter);
            // Each row maps to a singleton list holding just its own source.
            this.rowsToObjects.put(row, Collections.singletonList(source));
        }
        this.element = element;
    }

    private MetadataRow buildRow(WorkflowSource source,
                                 WorkflowElement element,
                                 AtomicInteger counter) {
        return MetadataRow.build()
                .put(ID_COLUMN, counter.incrementAndGet())
                .put(NAME_COLUMN, source.getName())
                .put(INPUT_NAME_COLUMN, element.getName())
                .done();
    }

    public MetadataSource getMetadata() {
        return metadata;
    }

    @Override
    NamedReference channelFor(int i) {
        checkChannel(i);
        // A new reference to the element is created on every call.
        return new WorkflowElementReference(element);
    }

    @Override
    protected List<MetadataColumn<?>> columnsFor(int i) {
        checkChannel(i);
        return columns;
    }

    public ChannelGroup getAllRowsGroup() {
        return allRowsGroup;
    }

    @Override
    public List<ChannelGroup> getGroups() {
        return Collections.<ChannelGroup>singletonList(allRowsGroup);
    }

    /**
     * Collects sources for the given rows in the order the rows are given; rows with no mapping
     * are logged and skipped. The channel argument is not checked here.
     */
    @Override
    protected List<WorkflowSource> objectsFor(int i, List<MetadataRow> rows) {
        List<WorkflowSource> workflowSources = new ArrayList<WorkflowSource>();
        for (MetadataRow row : rows) {
            List<WorkflowSource> mapped = rowsToObjects.get(row);
            if (mapped != null) {
                workflowSources.addAll(mapped);
            } else {
                LOG.warn("No objects for row " + row);
            }
        }
        return workflowSources;
    }

    private void checkChannel(int channel) {
        if (channel != 0) {
            throw new IllegalArgumentException("Channel must be zero. Was " + channel);
        }
    }

    private class AllRowsGroup extends ChannelGroup {

        @Override
        protected List<MetadataRow> rowsFor(int i) {
            checkChannel(i);
            // Returns a copy of the row keys, so callers cannot change the mapping through it.
            return new ArrayList<MetadataRow>(rowsToObjects.keySet());
        }

        @Override
        public List<WorkflowSource> objectsFor(int i) {
            checkChannel(i);
            List<WorkflowSource> objects = new ArrayList<WorkflowSource>();
            for (Collection<WorkflowSource> sources : rowsToObjects.values()) {
                objects.addAll(sources);
            }
            return objects;
        }
    }

    @Override
    public int hashCode() {
        // Standard 31-based hash over the same two fields equals compares, so equal tables hash
        // alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
        result = prime * result + ((rowsToObjects == null) ? 0 : rowsToObjects.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // The element and columns are not compared, so tables for different elements with the same
        // metadata and mapping are equal.
        WorkflowInputTable other = (WorkflowInputTable) obj;
        if (metadata == null) {
            if (other.metadata != null) {
                return false;
            }
        } else if (!metadata.equals(other.metadata)) {
            return false;
        }
        if (rowsToObjects == null) {
            if (other.rowsToObjects != null) {
                return false;
            }
        } else if (!rowsToObjects.equals(other.rowsToObjects)) {
            return false;
        }
        return true;
    }

    /**
     * Shows only the element's name, which is also what ChannelIndex.toString prints before the
     * channel number.
     */
    public String toString() {
        return element.getName();
    }

    @Override
    public int channelCount() {
        return 1;
    }
}
