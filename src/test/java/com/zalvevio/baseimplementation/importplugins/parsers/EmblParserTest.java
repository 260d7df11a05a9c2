package com.zalvevio.baseimplementation.importplugins.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.io.AbstractSequenceConsumer;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * An EMBL flat file read as the EMBL import reads it (SeqInputOutputTools.readEmbl).
 */
class EmblParserTest {

    private static final String EMBL = String.join("\n",
            "ID   X56734; SV 1; linear; mRNA; STD; PLN; 24 BP.",
            "XX",
            "AC   X56734;",
            "XX",
            "DE   test sequence",
            "XX",
            "OS   Arabidopsis thaliana",
            "OC   Eukaryota; Viridiplantae.",
            "XX",
            "FH   Key             Location/Qualifiers",
            "FT   CDS             join(2..7,10..15)",
            "FT                   /gene=\"abc\"",
            "FT                   /note=\"spans",
            "FT                   two lines\"",
            "FT   misc_feature    complement(18..20)",
            "XX",
            "SQ   Sequence 24 BP; 6 A; 6 C; 6 G; 6 T; 0 other;",
            "     acgtacgtac gtacgtacgt acgt                                        24",
            "//",
            "");

    @Test
    void readsNameSymbolsAndFeatures() throws Exception {
        FactoryManager.setInstance(new FactoryManagerImpl());
        List<BasicSequence> read = new ArrayList<>();
        AbstractSequenceConsumer consumer = new AbstractSequenceConsumer() {
            @Override
            protected void consumeInner(BasicSequence sequence) {
                read.add(sequence);
            }

            @Override
            protected void consumeInner(SequenceBuilder builder) {
                read.add(builder.finishBasic());
            }
        };
        SeqInputOutputTools.readEmbl(new LineNumberReader(new StringReader(EMBL)), consumer, null);
        assertEquals(1, read.size());
        BasicSequence sequence = read.get(0);
        assertEquals("X56734", sequence.getName());
        assertEquals("ACGTACGTACGTACGTACGTACGT", sequence.getString().toUpperCase());
        List<Feature> features = sequence.getFeatures();
        assertEquals(2, features.size());
        Feature cds = features.stream().filter(f -> f.getType().equals("CDS")).findFirst().orElseThrow();
        assertEquals(2, cds.getRegion().numIntervals());
        assertEquals(1, cds.getRegion().getFirstPos().getMin());
        assertEquals("abc", String.valueOf(cds.getFirstAnnotation("gene")));
        assertEquals("spans\ntwo lines", String.valueOf(cds.getFirstAnnotation("note")));
    }
}
