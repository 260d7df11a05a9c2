/*
 * Stores a list of KnownUrlContext values on a sequence as an annotation and reads it back, and
 * checks that contexts built in different orders are equal and hash equally. The second test
 * writes a raw annotation under the key the reader uses. It shows that reading skips the entry
 * that is not a map and the entry whose value is not a string.
 */
package com.zalvevio.api.clc.url;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The link contexts an imported object carries (KnownUrlContext.putDefaultContextAnnotation, as the track import
 * task sets them) and reads back to look up its links.
 */
class KnownUrlContextTest {

    @BeforeAll
    static void factories() {
        FactoryManager.setInstance(new FactoryManagerImpl());
    }

    private static Sequence object() {
        return FactoryManager.getInstance().getSequenceFactory().createSequence("s", "ACGT", AlphabetTools.DNATYPE);
    }

    @Test
    void contextsStoredOnAnObjectAreReadBackEqual() {
        Sequence sequence = object();
        // Each with call returns the context that the next call builds on, so genes ends up with
        // two entries and plain has none.
        KnownUrlContext genes = KnownUrlContext.empty().withProvider("ensembl").withOrganism("human");
        KnownUrlContext plain = KnownUrlContext.empty();
        KnownUrlContext.putDefaultContextAnnotation(sequence, List.of(genes, plain));
        // The read-back list keeps the stored order, and the empty context survives as its own
        // element.
        assertEquals(List.of(genes, plain), KnownUrlContext.getDefaultContextAnnotation(sequence));
        // the same entries in another order are the same context
        assertEquals(genes, KnownUrlContext.empty().withOrganism("human").withProvider("ensembl"));
        // Equal contexts must also hash equally, as they would need to when used as map keys.
        assertEquals(genes.hashCode(), KnownUrlContext.empty().withOrganism("human").withProvider("ensembl").hashCode());
    }

    @Test
    void onlyMapsOfStringsAreReadAsContexts() {
        Sequence sequence = object();
        // A sequence with no such annotation reads back as an empty list, not null.
        assertEquals(List.of(), KnownUrlContext.getDefaultContextAnnotation(sequence));
        Map<Object, Object> mixed = new LinkedHashMap<>();
        mixed.put("k", "v");
        mixed.put("n", 3);
        List<Object> stored = new ArrayList<>();
        stored.add("not a map");
        stored.add(mixed);
        // Writing under the raw key skips putDefaultContextAnnotation, which lets the test hand
        // the reader a non-map entry and a map holding an Integer.
        sequence.addAnnotation("clc_url_ctx", stored);
        assertEquals(List.of(KnownUrlContext.empty().with("k", "v")), KnownUrlContext.getDefaultContextAnnotation(sequence));
    }
}
