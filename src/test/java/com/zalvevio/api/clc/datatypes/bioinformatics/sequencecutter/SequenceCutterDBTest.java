/*
 * Looks up restriction enzymes by name in the cutter database and checks that EcoRI is found with
 * its name and AATT overhang.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class SequenceCutterDBTest {

    @Test
    void loadsTheShippedRestrictionTables() {
        SequenceCutter ecoRI = SequenceCutterDB.getSequenceCutter("EcoRI");
        assertNotNull(ecoRI);
        assertEquals("EcoRI", ecoRI.getName());
        // The overhang is upper-cased before comparing, so the check holds whatever letter case
        // the table stores it in.
        assertEquals("AATT", ecoRI.getOverhang().toUpperCase());
        // Lookup is case-sensitive, so the lower-case spelling finds nothing and gives null.
        assertNull(SequenceCutterDB.getSequenceCutter("ecori"));
    }
}
