package com.zalvevio.api.main.base.data.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.process.NullActivity;

/**
 * The enrichment p-values of the Hypergeometric Tests on Annotations tool: for each annotation category, the chance
 * of drawing at least as many of its features into a sub-list of that size from the universe.
 */
class HyperGeometricAnnotationTestTest {

    /**
     * Universe of 10 features, sub-list of 3. "kinase" has 4 features in the universe and 2 in the sub-list:
     * P(X >= 2) = (C(4,2)C(6,1) + C(4,3)C(6,0)) / C(10,3) = (36 + 4) / 120. "membrane" is not in the sub-list: 1.
     */
    @Test
    void pValuePerCategory() {
        Map<String, List<Integer>> universe = Map.of("kinase", List.of(0, 1, 2, 3), "membrane", List.of(4, 5));
        Map<String, List<Integer>> sublist = Map.of("kinase", List.of(0, 2));
        Map<String, Double> p = HyperGTestsOnAnnotsAlgo.hyperGtests(10, universe, 3, sublist, NullActivity.INSTANCE);
        assertEquals(2, p.size());
        assertEquals(40.0 / 120, p.get("kinase"), 1e-12);
        assertEquals(1.0, p.get("membrane"), 1e-12);
    }

    /** The upper tail: all 3 drawn from the category is C(4,3) / C(10,3); more than the category holds is 0. */
    @Test
    void tailEnds() {
        assertEquals(4.0 / 120, HyperGTestsOnAnnotsAlgo.hyperGpValue(10, 3, 4, 3), 1e-12);
        assertEquals(0.0, HyperGTestsOnAnnotsAlgo.hyperGpValue(10, 3, 2, 3), 1e-12);
    }
}
