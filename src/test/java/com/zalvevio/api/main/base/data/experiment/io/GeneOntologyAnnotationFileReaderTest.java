package com.zalvevio.api.main.base.data.experiment.io;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.process.NullActivity;

/**
 * What the Gene Ontology annotation import refuses before it reads any annotation.
 */
class GeneOntologyAnnotationFileReaderTest {

    private static void parse(String text) throws IOException, ParseException {
        GeneOntologyAnnotationFileReader.parse(new BufferedReader(new StringReader(text)), "go", NullActivity.INSTANCE);
    }

    @Test
    void refusesAFileWithoutAGafHeader() {
        assertThrows(IOException.class, () -> parse("!some comment\nUniProtKB\tP1\tABC\t\tGO:0008150\n"));
    }

    /** After the header a line of 15 (1.x) or 17 (2.x) columns must follow. */
    @Test
    void refusesAGafFileWithoutAnAnnotationLine() {
        assertThrows(ParseException.class, () -> parse("!gaf-version: 2.1\nUniProtKB\tP1\tABC\n"));
    }
}
