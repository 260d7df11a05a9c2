package com.zalvevio.api.genomics.referencedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.genomics.referencedata.StartOfSessionByLocationException.ExceptionForLocation;
import com.zalvevio.referencedata.ReferenceLocation;

/**
 * The failure a reference data manager contribution reports when its session cannot start at one or more
 * locations (local, server).
 */
class StartOfSessionByLocationExceptionTest {

    /** One failing location: its exception is the cause and the message names the location. */
    @Test
    void oneLocationCarriesItsCause() {
        IOException serverDown = new IOException("no server");
        List<ExceptionForLocation> failures = List.of(new ExceptionForLocation(ReferenceLocation.SERVER, serverDown));
        StartOfSessionByLocationException e = StartOfSessionByLocationException.create(failures);
        assertEquals("Error initializing for 'SERVER'", e.getMessage());
        assertSame(serverDown, e.getCause());
        assertSame(failures, e.getLocationAndExceptions());
    }

    /** Several locations: each is listed in order, no single cause. */
    @Test
    void severalLocationsAreListed() {
        StartOfSessionByLocationException e = StartOfSessionByLocationException.create(List.of(
                new ExceptionForLocation(ReferenceLocation.LOCAL, new IOException("disk")),
                new ExceptionForLocation(ReferenceLocation.SERVER, new IOException("net"))));
        assertEquals("Error initializing for: LOCAL; SERVER;", e.getMessage());
        assertNull(e.getCause());
        assertEquals(2, e.getLocationAndExceptions().size());
    }

    @Test
    void noFailureIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> StartOfSessionByLocationException.create(List.of()));
    }
}
