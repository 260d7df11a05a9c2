/*
 * Checks the result that ApiClcUrlParser.parseClcUrl returns for server object URLs, server file
 * URLs and URLs naming another host and port, giving the kind, the root string and the folders
 * below it. It also checks that a malformed URL comes back as a ServiceException whose cause is an
 * InvalidClcUrlException. Every test reaches the parser through one helper, so all of them pass
 * the same parameter name.
 */
package com.zalvevio.server.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.client.thin.model.ClcUrlParsed;
import com.zalvevio.client.thin.model.ClcUrlParsedType;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * The server's answer to a client's request to parse a CLC URL (the facade's parseClcUrl): its
 * kind, the location or path it starts at, and the folders below.
 */
class ApiClcUrlParserTest {

    /**
     * Wraps the URL text in a ClcUrlParameter named "input", so each test supplies only the URL.
     */
    private static ClcUrlParsed parse(String url) throws ServiceException {
        return ApiClcUrlParser.parseClcUrl(new ClcUrlParameter("input", url));
    }

    @Test
    void splitsAServerObjectUrlIntoLocationAndFolders() throws Exception {
        // The first segment after "server" becomes the root, and the later segments become
        // folders; the space in "run 1" is kept unchanged.
        ClcUrlParsed parsed = parse("clc://server/pm-1/Reads/run 1");
        assertEquals(ClcUrlParsedType.OBJECT_SERVER, parsed.getClcUrlParsedType());
        assertEquals("pm-1", parsed.getRootString());
        assertEquals(List.of("Reads", "run 1"), parsed.getSubPathStrings());
    }

    @Test
    void fileUrlsGiveTheirPathAndUrlsOfAnotherServerTheirLocation() throws Exception {
        ClcUrlParsed file = parse("clc://serverfile/data/reads.fa");
        assertEquals(ClcUrlParsedType.FILE_SERVER, file.getClcUrlParsedType());
        // For a file URL the whole path, with its leading slash, is the root, and no folders are
        // split off from it.
        assertEquals("/data/reads.fa", file.getRootString());
        assertEquals(List.of(), file.getSubPathStrings());

        // A host with a port in place of "server" still yields an object server result, with the
        // same split into root and folders.
        ClcUrlParsed remote = parse("clc://localhost:7777/pm-2/Samples");
        assertEquals(ClcUrlParsedType.OBJECT_SERVER, remote.getClcUrlParsedType());
        assertEquals("pm-2", remote.getRootString());
        assertEquals(List.of("Samples"), remote.getSubPathStrings());
    }

    @Test
    void aUrlWithoutProtocolOrLocationIsRefused() {
        // Each refusal is checked by its cause, so the test does not depend on how the
        // ServiceException message is worded.
        ServiceException noProtocol = assertThrows(ServiceException.class, () -> parse("no/such/file/here.fa"));
        assertInstanceOf(InvalidClcUrlException.class, noProtocol.getCause());
        ServiceException noLocation = assertThrows(ServiceException.class, () -> parse("clc://server"));
        assertInstanceOf(InvalidClcUrlException.class, noLocation.getCause());
        // Port 70000 lies above 65535, the largest TCP port, so this URL must also be refused.
        ServiceException badPort = assertThrows(ServiceException.class, () -> parse("clc://localhost:70000/pm-2"));
        assertInstanceOf(InvalidClcUrlException.class, badPort.getCause());
    }
}
