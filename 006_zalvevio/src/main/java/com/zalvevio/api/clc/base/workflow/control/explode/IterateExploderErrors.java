/*
 * Message texts for IterateExploderException. IterateExploder appends lane indices or iterate
 * names to the first three constants, which are prefixes, so each message names the two
 * conflicting levels, e.g. "...got 1 on Outer vs 0 on Inner".
 */
package com.zalvevio.api.clc.base.workflow.control.explode;

public class IterateExploderErrors {

    public static final String NESTED_TANDEM_DIFFERENT_CONNECTED_CHANNEL_PREFIX = "Nested tandem iterations must be connected to same input/output on all levels when using imports: got ";

    public static final String NESTED_TANDEM_DIFFERENT_PRIMARY_CHANNEL_PREFIX = "Nested tandem iterations must have same primary channel on all levels: got ";

    public static final String NESTED_TANDEM_AND_NON_TANDEM = "It is not valid to have nested iterations with tandems and non-tandems, got ";

    public static final String NESTED_METADATA_ALL_THE_WAY =
            "Nested iterations starting with metadata must by metadata-driven on all levels; ";


}
