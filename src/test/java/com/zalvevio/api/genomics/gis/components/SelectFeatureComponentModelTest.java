/*
 * Two 10-symbol DNA sequences are built for each test: one with Gene and CDS features, one with
 * CDS only. They are set as the input of a SelectFeatureComponentModel, and its ChangeEvents are
 * collected in a list through a listener. The first test checks that chosen types are limited to
 * those the input carries, and that a new input removes choices it no longer has. The second
 * checks that setting current values again fires nothing, and that switching feature tracks fires
 * an event of its own kind.
 */
package com.zalvevio.api.genomics.gis.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The feature track choice when sequences become tracks: only feature types the input sequences carry can be
 * chosen, and a change of input drops chosen types it no longer has.
 */
class SelectFeatureComponentModelTest {

    private Sequence geneAndCds;
    private Sequence cdsOnly;

    private static Sequence sequence(String name, String... types) {
        // Every sequence has the same symbols, and every feature covers region 1 to 5, so only the
        // feature types differ between inputs.
        Sequence s = FactoryManager.getInstance().getSequenceFactory().createSequence(name, "ACGTACGTAC", AlphabetTools.DNATYPE);
        for (String type : types) {
            // Each feature is named after its type plus 1. A sequence carries one feature per type
            // given.
            s.addFeature(new Feature(type + "1", new Region(1, 5), type));
        }
        return s;
    }

    @BeforeEach
    void setUp() {
        // The sequences are created through the factory manager, so an instance is set before they
        // are built.
        FactoryManager.setInstance(new FactoryManagerImpl());
        geneAndCds = sequence("a", "Gene", "CDS");
        cdsOnly = sequence("b", "CDS");
    }

    @Test
    void onlyTypesOfTheInputCanBeChosen() {
        SelectFeatureComponentModel model = new SelectFeatureComponentModel(null);
        List<ChangeEvent> events = new ArrayList<>();
        // The listener is added before any setter, so every change is recorded. events::add serves
        // as the ChangeListener.
        model.addChangeListener(events::add);

        model.setSequences(Set.of(geneAndCds));
        assertEquals(Set.of("Gene", "CDS"), model.getAvailableFeatureTypes());
        // mRNA is not carried by the input, so only Gene is kept.
        model.setFeatureTypes(Set.of("Gene", "mRNA"));
        assertEquals(Set.of("Gene"), model.getFeatureTypes());

        // the new input has no Gene features
        model.setSequences(Set.of(cdsOnly));
        assertEquals(Set.of(), model.getFeatureTypes());
        // Three events are expected, one for each of the three setter calls. The last one, where
        // Gene is dropped, is marked as a change of feature types.
        assertEquals(3, events.size());
        assertTrue(model.isFeatureTypesChange(events.get(2)));
    }

    /** Setting what is already set fires nothing; the track switch fires its own kind of event. */
    @Test
    void unchangedValuesFireNoEvent() {
        SelectFeatureComponentModel model = new SelectFeatureComponentModel(null);
        model.setSequences(Set.of(geneAndCds));
        List<ChangeEvent> events = new ArrayList<>();
        // The listener is added only after the first input is set, so that change is not counted.
        model.addChangeListener(events::add);
        model.setSequences(Set.of(geneAndCds));
        // Setting false fires nothing here, so false is already the current value. Setting true
        // below then fires one event.
        model.setCreateFeatureTracks(false);
        assertEquals(0, events.size());
        model.setCreateFeatureTracks(true);
        assertEquals(1, events.size());
        assertTrue(model.isCreateTracksChange(events.get(0)));
    }
}
