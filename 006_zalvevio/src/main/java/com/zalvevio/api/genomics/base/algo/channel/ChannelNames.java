package com.zalvevio.api.genomics.base.algo.channel;

/**
 * Holds channel names shared by algorithms that take mappings as input.
 */
public class ChannelNames
{
    /**
     * The name of a channel containing mappings or mapping tracks.
     */
    
    public static final String READ_MAPPING_OBJECT_INPUT = "Read Mapping or Reads Track";
}
// ChannelNames
