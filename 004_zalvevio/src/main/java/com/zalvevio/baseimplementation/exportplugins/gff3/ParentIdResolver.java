/*
 * Resolves IDs and parent links for features that carry explicit ID and Parent annotations, which
 * is the non-transcript path that RecordConverter routes to. Problems go to the inherited
 * reporting method.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

final class ParentIdResolver extends IdResolver {

    private static final Set<String> reservedAttributes = Collections.unmodifiableSet(CreateSet.of("ID", "type", "source", "Parent", "score"));

    @Override
    String getId(Feature feature) {
        Object[] ids = feature.getAnnotation("ID");

        // When there are several ID values, a MULTIPLE_IDS problem is reported and only the first
        // is kept. With no ID the empty string is returned, which index building treats as having
        // no ID.
        if (!Null.isEmpty(ids)) {
            if (ids.length > 1)
                reportProblem(ProblemType.MULTIPLE_IDS, "Multiple IDs found for feature "
                        + feature.getName() + ". Discarding all but the first.");
            return ids[0].toString();
        }
        return "";
    }

    @Override
    Set<String> getReservedAttributes() {
        return reservedAttributes;
    }

    @Override
    List<String> getParentIds(Feature feature) {
        return Arrays.stream(feature.getAnnotation("Parent"))
        .map(o -> o.toString())
        .collect(Collectors.toList());
    }

}
