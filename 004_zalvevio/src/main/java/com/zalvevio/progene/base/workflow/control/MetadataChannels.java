/*
 * Abstract source of metadata-driven channels: subclasses supply per-channel columns, a named
 * reference for each channel, and the mapping from metadata rows to workflow sources. ChannelIndex
 * pairs an owner with a channel number, and ChannelGroup is an inner class bound to its enclosing
 * instance. Both forward every lookup to the owner's abstract methods, with ChannelGroup first
 * choosing rows through rowsFor.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.progene.base.workflow.WorkflowSource;

import java.util.List;

/**
 * <p>Provides a list of channel groups for a set of metadata rows.</p>
 */
public abstract class MetadataChannels {

    public abstract int channelCount();

    /**
     * @return the channel groups
     */
    public abstract List<? extends ChannelGroup> getGroups();

    abstract NamedReference channelFor(int channel);

    protected abstract List<MetadataColumn<?>> columnsFor(int channel);

    protected abstract List<WorkflowSource> objectsFor(int channel, List<MetadataRow> rows);

    /**
     * Static, so the owner is passed explicitly; the index is not range-checked here, so an
     * invalid index fails only if the owner's methods check it.
     */
    public static class ChannelIndex {

        private final MetadataChannels owner;

        private final int channel;

        public ChannelIndex(MetadataChannels owner, int channel) {
            this.owner = owner;
            this.channel = channel;
        }

        public MetadataChannels getOwner() {
            return owner;
        }

        public int getChannel() {
            return channel;
        }

        protected List<MetadataColumn<?>> columns() {
            return owner.columnsFor(channel);
        }

        public NamedReference channelObject() {
            return owner.channelFor(channel);
        }

        protected List<WorkflowSource> objectsFor(List<MetadataRow> rows) {
            return owner.objectsFor(channel, rows);
        }

        public String toString() {
            return owner.toString() + " at " + channel;
        }
    }

    public ChannelIndex forChannel(int index) {
        return new ChannelIndex(this, index);
    }


    public abstract class ChannelGroup {

        private MetadataChannels owner() {
            return MetadataChannels.this;
        }

        public int channelCount() {
            return owner().channelCount();
        }

        protected abstract List<MetadataRow> rowsFor(int channel);

        /**
         * Rows come from this group's rowsFor and are resolved to sources by the enclosing
         * instance's objectsFor.
         */
        public List<WorkflowSource> objectsFor(int channel) {
            List<MetadataRow> rows = rowsFor(channel);
            return owner().objectsFor(channel, rows);
        }

        public NamedReference channelFor(int i) {
            return owner().channelFor(i);
        }
    }
}
