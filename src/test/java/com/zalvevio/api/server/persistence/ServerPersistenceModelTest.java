/*
 * Runs a server persistence model against a proxy of the server API that records each called
 * method name and answers from a per-test map, failing the test on any call that has no answer.
 * Each test puts in answers for the server methods its path needs and builds a model over a facade
 * with a stubbed admin session. It then checks both the model's results and the exact sequence of
 * server calls. The last test uses the shared facade without a login instead of the proxy.
 */
package com.zalvevio.api.server.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceException;

import net.jpountz.lz4.LZ4FrameOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.NotLoggedInPersistenceException;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.base.process.GeneralActivity;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.server.facade.impl.ServerFacade;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.bulk.BulkInvocationRequest;
import com.zalvevio.client.thin.model.bulk.BulkInvocationResult;
import com.zalvevio.client.thin.model.bulk.MethodReturnValueCollection;
import com.zalvevio.client.thin.model.bulk.ServerApiMethodInvocation;
import com.zalvevio.client.thin.model.bulk.ServerApiMethodInvocationResult;
import com.zalvevio.client.thin.model.exceptions.NoSpaceLeftOnServerDeviceException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation;
import com.zalvevio.client.thin.model.persistence.TransportNeighborhoodMap;
import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;
import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray.TransportCompressionType;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceElement;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceFile;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportRecycleBin;
import com.zalvevio.client.thin.model.persistence.TransportSearchResult;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.services.local.LoginManagerStub;
import com.zalvevio.server.soap.CLCServerApi;

/**
 * The workbench's server location (028): a server folder listed, object data read in its transport
 * compression, several locations searched in one bulk request, and the errors a user sees when the
 * server can't answer.
 */
class ServerPersistenceModelTest {

    /**
     * An answer may throw any Throwable, so a test can make a server call fail with a checked
     * exception as well as return a value.
     */
    interface Answer {
        Object answer(Object[] args) throws Throwable;
    }

    /** Server calls made, by method name, in order. */
    private final List<String> calls = new ArrayList<>();
    /**
     * Answers are keyed by server method name. JUnit makes a new test instance per test method by
     * default, so both fields start empty. The proxy looks the answer up on every call, so a test
     * can replace an answer between steps.
     */
    private final Map<String, Answer> answers = new HashMap<>();

    /** A facade as the server builds its in-process one, over server calls that answer from {@link #answers}. */
    private CLCServerFacade facade() {
        // Each facade gets a new admin session whose last HTTP session ID, http-1, is the value
        // the server calls are expected to carry.
        CLCServerApplicationSession session = new CLCServerApplicationSession("pw".toCharArray(), "admin");
        session.setLastHttpSessionId("http-1");
        CLCServerApi api = (CLCServerApi) Proxy.newProxyInstance(CLCServerApi.class.getClassLoader(),
                new Class<?>[] { CLCServerApi.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    Answer answer = answers.get(method.getName());
                    if (answer == null) {
                        throw new AssertionError("unexpected server call " + method.getName());
                    }
                    return answer.answer(args);
                });
        return new ServerFacade(new LoginManagerStub(session), api);
    }

    /**
     * Each model gets a new facade, but every facade records into and answers from this test
     * instance's calls and answers.
     */
    private ServerPersistenceModel model() {
        return ServerPersistenceFactory.createServerPersistenceModel("pm-1", "Server data", facade(), 0, true);
    }

    /**
     * Sets the fields common to every listed item and returns the same object under its own type,
     * so subtype setters can follow.
     */
    private static <T extends TransportPersistenceStructure> T transport(T t, String id, String name) {
        t.setId(id);
        t.setName(name);
        t.setReadable(true);
        t.setWriteable(true);
        return t;
    }

    @Test
    void listsAServerFolder() throws Exception {
        TransportPersistenceContainer folder = transport(new TransportPersistenceContainer(), "c-1", "Reads");
        folder.setCount(4);
        TransportPersistenceFile file = transport(new TransportPersistenceFile(), "f-1", "notes.pdf");
        file.setType("application/pdf");
        TransportPersistenceElement element = transport(new TransportPersistenceElement(), "e-1", "contig 1");
        element.setDescription("assembled");
        element.setType("com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence");
        answers.put("list", args -> {
            // The listing sends the model ID twice, then false, then the session ID last.
            assertEquals(List.of("pm-1", "pm-1", false, "http-1"), Arrays.asList(args));
            return List.of(folder, file, element);
        });
        ServerPersistenceModel model = model();
        List<PersistenceStructure> listed = new ArrayList<>();
        // Only list has an answer, so any fetch would fail the test: the holder's name and
        // description come from the listing alone.
        model.list().forEachRemaining(listed::add);

        assertEquals(3, listed.size());
        // The three transport kinds map, in listing order, to a container that keeps its count, a
        // file object, and an object holder.
        assertInstanceOf(ServerPersistenceContainerImpl.class, listed.get(0));
        assertEquals("Reads", listed.get(0).getName());
        assertEquals(4, ((PersistenceContainer) listed.get(0)).count());
        assertInstanceOf(ServerPersistenceFileObject.class, listed.get(1));
        assertEquals("f-1", listed.get(1).getId());
        ClcObjectHolder holder = assertInstanceOf(ClcObjectHolder.class, listed.get(2));
        assertEquals("contig 1", holder.getName());
        assertEquals("assembled", holder.getDescription());
        assertEquals(3, model.count());
        for (PersistenceStructure s : listed) {
            // Every listed item has the model itself as its parent.
            assertEquals(model, s.getParent());
        }
    }

    private static TransportObjectByteArray lz4(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the frame stream before toByteArray writes the frame's end, so the bytes hold a
        // complete LZ4 frame.
        try (LZ4FrameOutputStream out = new LZ4FrameOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        TransportObjectByteArray data = new TransportObjectByteArray();
        // The compression type tells the reader how to decode the bytes; plain marks raw UTF-8
        // bytes instead.
        data.setCompressionType(TransportCompressionType.COMPRESSION_LZ4);
        data.setData(bytes.toByteArray());
        return data;
    }

    private static TransportObjectByteArray plain(String text) {
        TransportObjectByteArray data = new TransportObjectByteArray();
        data.setCompressionType(TransportCompressionType.NO_COMPRESSION);
        data.setData(text.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    @Test
    void readsObjectDataInItsTransportCompression() throws Exception {
        ServerPersistenceModelImpl model = (ServerPersistenceModelImpl) model();
        answers.put("fetchLazyObjectByteArray", args -> lz4("first part of obj 1"));
        // The model returns the decompressed bytes, so the text matches what lz4 compressed, after
        // a single server call.
        assertEquals("first part of obj 1",
                new String(model.fetchLazyByteArray("main-1", 1), StandardCharsets.UTF_8));
        assertEquals(List.of("fetchLazyObjectByteArray"), calls);
    }

    @Test
    void neighboursOfAReadObjectComeFromOneServerCall() throws Exception {
        ServerPersistenceModelImpl model = (ServerPersistenceModelImpl) model();
        answers.put("fetchLazyObjectByteArray", args -> plain("one"));
        answers.put("fetchLazyByteArrayNeighborhood", args -> {
            // the first neighbourhood in the cache: half of the 3,000,000 bytes at most
            assertEquals(List.of("pm-1", "main-1", 2, 1500000L), Arrays.asList(args).subList(0, 4));
            TransportNeighborhoodMap map = new TransportNeighborhoodMap();
            // Part 2 is LZ4 and part 3 is plain, so each entry of one neighbourhood is decoded by
            // its own compression type.
            map.setMap(new HashMap<>(Map.of(2, lz4("two"), 3, plain("three"))));
            return map;
        });
        assertEquals("one", new String(model.fetchLazyByteArray("main-1", 1), StandardCharsets.UTF_8));
        assertEquals("two", new String(model.fetchLazyByteArray("main-1", 2), StandardCharsets.UTF_8));
        assertEquals("three", new String(model.fetchLazyByteArray("main-1", 3), StandardCharsets.UTF_8));
        // Three parts cost two server calls: parts 2 and 3 come from the neighbourhood answer, not
        // from another fetchLazyObjectByteArray.
        assertEquals(List.of("fetchLazyObjectByteArray", "fetchLazyByteArrayNeighborhood"), calls);
    }

    @Test
    void searchesSeveralLocationsInOneBulkRequest() throws Exception {
        answers.put("bulkServerApiInvocation", args -> {
            // The request carries the session ID first, then one invocation per location, in the
            // order the locations were given.
            assertEquals("http-1", args[0]);
            List<ServerApiMethodInvocation> invocations = ((BulkInvocationRequest) args[1]).getInvocations();
            assertEquals(2, invocations.size());
            assertEquals("searchForProperties", invocations.get(1).getMethodName());
            assertEquals(List.of("pm-2", "reads", 0, 10), invocations.get(1).getArguments());
            List<ServerApiMethodInvocationResult> results = new ArrayList<>();
            // Results are built in invocation order: pm-1 gets one hit and pm-2 an empty
            // collection, where an empty hit string means no hit.
            for (String hit : new String[] { "a", "" }) {
                MethodReturnValueCollection collection = new MethodReturnValueCollection();
                List<Object> found = new ArrayList<>();
                if (!hit.isEmpty()) {
                    TransportSearchResult r = new TransportSearchResult();
                    r.setId("id-" + hit);
                    r.setName("name-" + hit);
                    r.setPath("/reads/" + hit);
                    r.setSearchScore(0.5f);
                    r.setMetadataAssociations(List.of(new TransportMetadataAssociation("row-1", "role-1")));
                    found.add(r);
                }
                collection.setCollection(found);
                ServerApiMethodInvocationResult result = new ServerApiMethodInvocationResult();
                result.setMethodReturnValueCollection(collection);
                results.add(result);
            }
            BulkInvocationResult bulk = new BulkInvocationResult();
            bulk.setServerApiMethodInvocationResults(results);
            return bulk;
        });
        List<Pair<String, SearchResult>> found = ServerPersistenceTools.searchForPropertiesBulk(facade(),
                List.of("pm-1", "pm-2"), "reads", 0, 10);
        // Results are matched to locations by position, so the hit is reported under pm-1, and
        // pm-2's empty collection adds no pair.
        assertEquals(1, found.size());
        assertEquals("pm-1", found.get(0).left());
        assertEquals("id-a", found.get(0).right().id);
        assertEquals("/reads/a", found.get(0).right().path);
        assertEquals(List.of("bulkServerApiInvocation"), calls);
    }

    private TransportPersistenceElement uploadAnswer(ByteArrayOutputStream received) {
        TransportPersistenceElement stored = transport(new TransportPersistenceElement(), "e-9", "reads.fa");
        stored.setType("com.zalvevio.api.free.datatypes.project.FileObject");
        answers.put("insertFileObjectBefore", args -> {
            // The file's bytes arrive as the third argument; writing its data handler into
            // received lets the test compare them with the file on disk.
            SOAPBinaryData data = (SOAPBinaryData) args[2];
            assertEquals("reads.fa", data.getDataName());
            data.dataHandler.writeTo(received);
            return stored;
        });
        // the inserted object's listeners are told unless it went into the recycle bin
        answers.put("getRecycleBin", args -> transport(new TransportRecycleBin(), "bin-1", "Recycle bin (admin)"));
        answers.put("getFeatureSupportForPersistenceModel", args -> List.of());
        return stored;
    }

    @Test
    void uploadsAFileWithItsProgress(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("reads.fa");
        // A header line, 1000 bases and a newline make 1005 bytes, which must arrive in full with
        // the activity's progress ending at 1.0.
        Files.writeString(file, ">r1\n" + "ACGT".repeat(250) + "\n");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        uploadAnswer(received);
        GeneralActivity activity = new GeneralActivity();
        PersistenceStructure stored = ((ServerPersistenceModelImpl) model()).insertFileBefore(file.toFile(), null, null, activity);
        assertEquals("e-9", stored.getId());
        assertArrayEquals(Files.readAllBytes(file), received.toByteArray());
        assertEquals(1.0, activity.getProgress(), 1e-9);
    }

    @Test
    void aStoppedUploadEndsAsAnInterruption(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("reads.fa");
        Files.writeString(file, ">r1\nACGT\n");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        uploadAnswer(received);
        GeneralActivity activity = new GeneralActivity();
        // The activity is stopped before the insert starts, so the insert ends with
        // InterruptedException and no byte of the file reaches the insert answer.
        activity.stopProcess();
        ServerPersistenceModelImpl model = (ServerPersistenceModelImpl) model();
        assertThrows(InterruptedException.class, () -> model.insertFileBefore(file.toFile(), null, null, activity));
        assertEquals(0, received.size());
    }

    @Test
    void serverFailuresBecomeTheErrorsTheUserSees() {
        ServerPersistenceModel model = model();
        answers.put("list", args -> {
            throw new ServiceException(new WebServiceException("connection reset"));
        });
        // A ServiceException around a WebServiceException becomes an OperationNotAllowedException
        // whose message starts with the unreachable-server text.
        OperationNotAllowedException unreachable = assertThrows(OperationNotAllowedException.class, model::list);
        assertEquals(0, unreachable.getMessage().indexOf("The server could not be reached."));

        answers.put("list", args -> {
            // When the server message is an exception class name followed by a colon and text, the
            // model throws that type with only the text after the colon.
            throw new ServiceException(OperationNotAllowedException.class.getName() + ": Folder is locked");
        });
        assertEquals("Folder is locked", assertThrows(OperationNotAllowedException.class, model::list).getMessage());

        answers.put("list", args -> {
            throw new NoSpaceLeftOnServerDeviceException();
        });
        // A full server device surfaces as a PersistenceException that is a
        // NoSpaceLeftOnDeviceException.
        assertInstanceOf(NoSpaceLeftOnDeviceException.class, assertThrows(PersistenceException.class, model::list));
    }

    @Test
    void withoutALoginTheSharedFacadeRefusesTheLocation() {
        // Without a facade argument the model uses the shared facade, which has no login here, so
        // the model reports itself inactive, says e-1 does not exist, and refuses list and fetch.
        ServerPersistenceModel model = ServerPersistenceFactory.createServerPersistenceModel("pm-1", "Server data", 0, true);
        assertFalse(model.isActive());
        assertFalse(model.exists("e-1"));
        assertThrows(NotLoggedInPersistenceException.class, model::list);
        assertThrows(NotLoggedInPersistenceException.class, () -> model.fetch("e-1"));
    }
}
