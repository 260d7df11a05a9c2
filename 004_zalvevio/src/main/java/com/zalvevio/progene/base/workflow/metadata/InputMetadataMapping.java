/*
 * Maps named input elements to per-channel lists of metadata column/value pairs, and answers
 * lookups by element name and channel index. Each element mapping holds a list of channel
 * mappings. A lookup first scans the elements for an equal name, then scans that element's
 * channels. A missing element or channel gives an empty collection rather than null.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMapping;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Data object for storing metadata information.
 * 
 */
public class InputMetadataMapping implements InputObjectMetadataMapping {

    /**
     * Channel index that findChannel treats as a wildcard, so the mapping applies to every channel
     * index.
     */
    public static final int ALL_INPUTS = -1;

    private final List<InputElementMapping> elements;

    public InputMetadataMapping(List<InputElementMapping> elements) {
        this.elements = elements;
    }

    @Override
    public boolean hasAnyForInputElement(String inputElement) {
        // This is true as soon as an element with this name exists, even when its channel list is
        // empty or has no matching channel.
        return findInputElement(inputElement) != null;
    }

    @Override
    public Collection<MetadataColumnAndValue> getForInputObject(String inputElement, int channelIndex) {
        InputElementMapping element = findInputElement(inputElement);
        if (element == null)
            return Collections.emptySet();
        else {
            // The channel lookup can fall back to an ALL_INPUTS mapping when no exact index
            // matches first.
            ChannelMapping channel = element.findChannel(channelIndex);
            return channel == null ? Collections.emptySet() : channel.getColumnValues();
        }
    }

    /**
     * Linear scan that returns the first element whose name equals the argument, so with duplicate
     * names the earlier entry wins. A null argument throws NullPointerException from equals.
     */
    private InputElementMapping findInputElement(String inputElement) {
        for (InputElementMapping candidate : elements)
            if (inputElement.equals(candidate.getInputElement()))
                return candidate;
        return null;
    }

    public List<InputElementMapping> getElements() {
        return elements;
    }

    /**
     * Data object for linking an element to applied metadata.
     */
    public static class InputElementMapping {
        private final String inputElement;
        private final List<ChannelMapping> channels;

        public InputElementMapping(String inputElement, List<ChannelMapping> channels) {
            this.inputElement = inputElement;
            this.channels = channels;
        }

        public String getInputElement() {
            return inputElement;
        }

        public List<ChannelMapping> getChannels() {
            return channels;
        }

        /**
         * Returns the first channel in list order that has either the exact index or ALL_INPUTS. A
         * wildcard placed earlier therefore shadows a later exact match: channels [-1, 2] queried
         * for 2 return the -1 mapping.
         */
        public ChannelMapping findChannel(int channelIndex) {
            for (ChannelMapping channel : channels) {
                int target = channel.getChannelIndex();
                if (channelIndex == target)
                    return channel;
                else if (ALL_INPUTS == target)
                    return channel;
            }
            return null;
        }

        @Override
        public String toString() {
            return "For input element " + inputElement + ": " + channels;
        }
    }

    /**
     * Data object for linking a channel to applied metadata.
     */
    public static class ChannelMapping {
        private final int channelIndex;
        private final List<MetadataColumnAndValue> columnValues;

        public ChannelMapping(int channelIndex, List<MetadataColumnAndValue> columnValues) {
            this.channelIndex = channelIndex;
            this.columnValues = columnValues;
        }

        public int getChannelIndex() {
            return channelIndex;
        }

        public List<MetadataColumnAndValue> getColumnValues() {
            return columnValues;
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            // A wildcard mapping prints as "all input" instead of showing its -1 index.
            if (channelIndex == ALL_INPUTS)
                out.append("For all input: ");
            else
                out.append("For input ").append(channelIndex).append(": ");
            out.append(columnValues);
            return out.toString();
        }
    }
}
