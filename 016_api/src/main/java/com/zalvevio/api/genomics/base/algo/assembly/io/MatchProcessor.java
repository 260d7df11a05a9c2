/*
 * Strategy that MatchCasBuilder and MatchManager use to turn match and no-match records, with
 * their read and the reference list, into MatchHandler calls; checkWrapping runs for each match
 * before its read is looked up.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import java.util.List;

public interface MatchProcessor
{
    public void checkWrapping(final CasBuilder.MatchInfo matchInfo, final List<CasBuilder.ReferenceInfo> references);

    public void handleNoMatch(
            final MatchCasBuilder.ReadDescriptor currentRead,
            final List<CasBuilder.ReferenceInfo> refs,
            final MatchCasBuilder.MatchHandler matchHandler);

    public void handleMatch(
            final MatchCasBuilder.ReadDescriptor currentRead,
            final CasBuilder.MatchInfo m,
            final List<CasBuilder.ReferenceInfo> refs,
            final MatchCasBuilder.MatchHandler matchHandler);
}
