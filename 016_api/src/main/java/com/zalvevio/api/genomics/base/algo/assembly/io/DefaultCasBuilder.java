/*
 * Collects matches and references into a DefaultCasData that is shared with the metadata setters
 * of the parent builder, so getData returns everything set through either.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

public class DefaultCasBuilder extends DefaultCasMetaDataBuilder implements CasBuilder {
    private final DefaultCasData data;

    public DefaultCasBuilder() {
        this(new DefaultCasData());
    }

    public DefaultCasBuilder(DefaultCasData data) {
        super(data);
        this.data = data;
    }
    
    @Override
    public void addMatch(CasBuilder.MatchInfo matchInfo) {
        this.data.matches.add(matchInfo);
    }

    @Override
    public void addNoMatch() {
        // A null entry marks a read with no match; CasWriter writes it as an empty match flag set.
        this.data.matches.add(null);
    }

    @Override
    public void addReference(CasBuilder.ReferenceInfo referenceInfo) {
        this.data.references.add(referenceInfo);
    }

    public DefaultCasData getData() {
        return this.data;
    }

}
