/*
 * Registers the expression comparison track type with the wider track system. The instance method
 * hands out builders for expression comparison tracks. The two static lists give persistence the
 * replacer and the resolvable that store and restore those tracks.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.ClcTrackFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;

public class ClcTrackFactoryImpl implements ClcTrackFactory
{
    @Override
    public ExpressionComparisonTrackBuilder createExpressionComparisonTrackBuilder(String name, Genome genome, ExpressionComparisonTrack.ExpressionType type) {
        return new ExpressionComparisonTrackBuilderImpl(name, genome, type);
    }

	public static final int UNOBFUSCATED = 0;
    
    /**
     * Returns a one-element list holding the replacer that expression comparison tracks use when
     * they are persisted.
     */
    public static Collection<? extends Replacer<?>> getReplacers() {
		return CreateList.with(
				ExpressionComparisonTrackImpl.REPLACER
		).done();
    }

    /**
     * Returns a one-element list holding the resolvable for the expression comparison track type,
     * so stored tracks can be restored.
     */
    public static Collection<? extends Resolvable> getResolvables() {
		return CreateList.with(
				ExpressionComparisonTrackType.RESOLVABLE
		).done();
    }
}
