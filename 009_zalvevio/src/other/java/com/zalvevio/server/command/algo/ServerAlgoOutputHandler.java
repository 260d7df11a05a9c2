/*
 * Receives the objects, messages and status lines that a running algorithm posts on the server and
 * turns them into saved data and process output. Output objects are logged, saved in place when
 * they have a parent, or otherwise inserted through a SeparateFolderSaver built from the first
 * server destination; their URL references are then appended to the first output channel of the
 * process holder's ServerCommandAlgoOutput. Messages become timestamped postings whose full list
 * is copied into that output after each post, and every status ends up as an entry in the AlgoLog
 * via Edt. Failures are recorded on the process holder and the log rather than rethrown, and
 * saveLogObject stores the log itself at the end.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.SeparateFolderSaver;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.helper.ThinExceptionHelper;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.AlgoOutputPosting;
import com.zalvevio.client.thin.model.command.algo.AlgoReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.AugmentedApplicationContext;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.services.UrlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerAlgoOutputHandler implements OutputHandler {
    /**
     * Owns the ServerCommandAlgoOutput model, which gets the message list, channel references and
     * log reference, and collects every reported exception.
     */
    private CLCServerProcessHolder processHolder;
    private Activity activity;
    private ServerCommandAlgoParameters parameters;
    private CLCServerApplicationSession serverSession;
    /**
     * Wrapped in a synchronized list so that each add and the copy in updateMessages lock the
     * list.
     */
    private List<AlgoOutputPosting> postings;
    private ClcUrlParameter outputDestination;
    private AlgoLog log;
    /**
     * Stays null when the constructor finds no destination URL; in that case parentless outputs
     * and the log are never inserted anywhere.
     */
    private SeparateFolderSaver folderSaver;
    public static boolean bypassChecks = false;

    /**
     * Indexed by position: 0 and 1 are the activity texts after and before saving, 2 is the
     * activity text after a failure, 3 prefixes posted messages and 4 prefixes reported
     * exceptions.
     */
    private static final String[] statusTexts = new String[] {
            unmask("", 19, 52, 38, 12, 49),
            unmask("", 19, 52, 38, 12, 49),
            unmask("", 19, 52, 38, 12, 49),
            unmask("", 19, 52, 38, 12, 49),
            unmask("", 19, 52, 38, 12, 49),
    };

    // Prefix of the log entry written for each element being saved
    private static final String entryPrefix = unmask("", 100, 70, 99, 21, 64);

    // Reverses the character masking applied to the text constants
    private static String unmask(String masked, int key0, int key1, int key2, int key3, int key4) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // position 7 uses key2; applying the same keys again restores the input. An empty input
        // yields an empty result.
        char[] chars = masked.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = key0;
                    break;
                case 1:
                    key = key1;
                    break;
                case 2:
                    key = key2;
                    break;
                case 3:
                    key = key3;
                    break;
                default:
                    key = key4;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interning returns the canonical pooled instance of the decoded text.
        return new String(chars).intern();
    }

    public ServerAlgoOutputHandler(CLCServerProcessHolder processHolder, Activity activity,
            ServerCommandAlgoParameters parameters, AlgoLog log, CLCServerApplicationSession serverSession)
            throws ServiceException, PersistenceException, AuthenticationFailureException {
        // Created before anything else, so postings can be added even when a later step of the
        // constructor throws out.
        postings = Collections.synchronizedList(new ArrayList<AlgoOutputPosting>());
        this.processHolder = processHolder;
        this.activity = activity;
        // Only the first destination is used; an empty destination list makes get(0) throw
        // IndexOutOfBoundsException.
        outputDestination = ((ServerAlgoDestination) parameters.getServerAlgoDestinations().get(0)).getDestination();
        this.parameters = parameters;
        this.serverSession = serverSession;
        this.log = log;

        PersistenceStructure outStructure = null;
        // A null parameter, null URL or zero-length URL leaves outStructure null, so no folder
        // saver is created.
        if (outputDestination != null && outputDestination.getClcUrl() != null) {
            if (outputDestination.getClcUrl().length() > 0) {
                outStructure = UrlHelper.getFrom(outputDestination, serverSession);
            }
        }
        // A container is used as the saving root directly; any other structure is replaced by its
        // parent container.
        if (outStructure instanceof PersistenceContainer) {
            folderSaver = new SeparateFolderSaver((PersistenceContainer) outStructure);
        } else if (outStructure != null) {
            folderSaver = new SeparateFolderSaver(outStructure.getParent());
        }
    }

    @Override
    public void postOutputObjects(ClcObject output, Algo algo) throws AlgoException, InterruptedException {
        postOutputObjects(Collections.singletonList(output), algo);
    }

    public void postOutputObjects(ClcObject output, Algo algo, OutputInfo info)
            throws AlgoException, InterruptedException {
        postOutputObjects(Collections.singletonList(output), algo, info);
    }

    @Override
    public void postOutputObjects(List<? extends ClcObject> outputObjects, Algo algo) {
        postOutputObjects(outputObjects, algo, null);
    }

    /**
     * The Algo argument is not used when saving objects.
     */
    public void postOutputObjects(List<? extends ClcObject> outputObjects, Algo algo, OutputInfo info) {
        addAndSaveNewObjects(outputObjects, info);
    }

    protected void addAndSaveNewObjects(List<? extends ClcObject> objects, OutputInfo info) {
        try {
            activity.checkStop();
            processNewObjects(objects, info);
        } catch (Exception e) {
            // An OutOfMemoryError that arrives wrapped is unwrapped and rethrown, so it is not
            // turned into a status line.
            if (e.getCause() instanceof OutOfMemoryError) {
                throw (OutOfMemoryError) e.getCause();
            }
            // An interrupt from checkStop or from saving ends the call silently, without a report
            // or activity change, even though it is not rethrown.
            if (!(e instanceof InterruptedException)) {
                reportException(e);
                activity.setCurrentActivity(statusTexts[2] + e.getMessage());
            }
        }
    }

    private void reportException(Exception e) {
        // Each exception goes to three places: standard error, the process holder's exception
        // list, and the log via postStatus.
        e.printStackTrace();
        processHolder.addException(e);
        postStatus(statusTexts[4] + e.getMessage(), null);
    }

    private void updateMessages() {
        ServerCommandAlgoOutput output = (ServerCommandAlgoOutput) processHolder.getProcessOutput();
        // A full copy replaces the output's list each time, so the output never shares the live
        // synchronized list.
        output.setMessages(new ArrayList<AlgoOutputPosting>(postings));
    }

    private void addOutputReferences(List<? extends ClcObject> outputObjects) {
        // Create output channels if they don't exist
        ServerAlgoChannelOutput outputChannel = getOutputChannel();

        // Existing references are kept and the new ones are appended after them, in the order of
        // outputObjects; with 3 existing and 2 new the list is sized to 5.
        List<ClcUrlParameter> channelReferences = outputChannel.getChannelOutputObjectReferences();

        int copySize = 0;
        if (channelReferences != null && channelReferences.size() > 0) {
            copySize = channelReferences.size();
        }

        List<ClcUrlParameter> references = new ArrayList<ClcUrlParameter>(outputObjects.size() + copySize);

        if (channelReferences != null)
            references.addAll(channelReferences);

        for (ClcObject object : outputObjects) {
            ClcUrlParameter reference = createUrlParameter(object);
            references.add(reference);
        }
        outputChannel.setChannelOutputObjectReferences(references);
    }

    /**
     * Retrieves or initializes the AlgoOutput-part of the ServerCommandAlgoOutput model
     */
    protected ServerAlgoChannelOutput getOutputChannel() {
        List<ServerAlgoChannelOutput> outputChannels = ((ServerCommandAlgoOutput) processHolder.getProcessOutput())
                .getServerAlgoOutputChannels();
        ServerAlgoChannelOutput outputChannel;
        // The first call creates and registers a channel, and every later call returns that same
        // index-0 channel. The list from the output model must therefore accept add.
        if (outputChannels.size() == 0) {
            outputChannel = new ServerAlgoChannelOutput();
            outputChannels.add(outputChannel);
        } else {
            outputChannel = outputChannels.get(0);
        }
        return outputChannel;
    }

    private ClcUrlParameter createUrlParameter(ClcObject object) {
        String name = object.getName();
        String id = object.getId();
        PersistenceModel objectModel = object.getPersistenceModel();
        // Without a persistence model, an empty category is passed to the URL builder.
        String category = objectModel == null ? "" : objectModel.getId();
        ClcServerObjectUrl url = UrlHelper.createServerUrl(category, id, serverSession);
        ClcUrlParameter reference = new ClcUrlParameter();
        reference.setClcUrl(url.asString());
        reference.setResourceName(name);
        return reference;
    }

    @Override
    public void postStatus(final String status, Algo algo) {
        // Null, empty and whitespace-only statuses are dropped before anything is logged.
        if (status == null || status.trim().length() <= 0) {
            return;
        }
        String unicodeValidStatus = ThinExceptionHelper.stripNonValidXMLCharacters(status);

        // Copied into a final local so the anonymous Runnable can capture it.
        final String finalStatus = unicodeValidStatus;

        // The log entry is queued through Edt.execute rather than written on the calling thread.
        Edt.execute(new Runnable() {
            @Override
            public void run() {
                log.addEntry(finalStatus);
            }
        });

    }

    @Override
    public void postMessage(String message, Algo algo) {

        if (message == null || message.trim().length() <= 0) {
            return;
        }
        message = ThinExceptionHelper.stripNonValidXMLCharacters(message);

        // The stripped text, not the raw input, is stored as the last posted message.
        processHolder.setLastPostedMessage(message);

        // createPosting reads algo.getName(), so this method needs a non-null Algo, unlike
        // postStatus.
        AlgoOutputPosting posting = createPosting(message, algo);
        postings.add(posting);

        updateMessages();

        postStatus(statusTexts[3] + message, algo); // Let the poster record the posting

    }

    private AlgoOutputPosting createPosting(String message, Algo algo) {
        AlgoReference reference = new AlgoReference();
        reference.setAlgoName(algo.getName());

        AlgoOutputPosting posting = new AlgoOutputPosting();
        posting.setAlgoReference(reference);
        posting.setPosting(message);
        posting.setTimestampMilis(System.currentTimeMillis());

        return posting;

    }

    private void processNewObjects(final List<? extends ClcObject> objects, OutputInfo info) throws InterruptedException, Exception {

        // A null or empty list does nothing: no activity text, saving or references.
        if (objects != null) {
            if (!objects.isEmpty()) {

                String activityString;
                String savingActivity;
                activityString = statusTexts[1];
                savingActivity = statusTexts[0];

                activity.setCurrentActivity(activityString);

                Edt.executeAndWait(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                // References are added only after saveObjects returns, so a propagated exception
                // leaves the channel without references for this batch.
                saveObjects(objects, info);
                addOutputReferences(objects);
                activity.setCurrentActivity(savingActivity);
            }
        }
    }

    protected void saveObjects(List<? extends ClcObject> objects, OutputInfo info)
            throws PersistenceException, AuthenticationFailureException, InvalidClcUrlException,
            ServiceException {
        List<ClcObject> objectsForGrouping = new ArrayList<ClcObject>();
        // The loop variable is captured by the anonymous Runnable below, which relies on it being
        // effectively final.
        for (ClcObject co : objects) {
            try {
                // Log the generation of an object
                Edt.execute(new Runnable() {
                    @Override
                    public void run() {
                        log.addEntry(entryPrefix + co.getName());
                    }
                });

                // Objects without a parent are placed in the output folder below
                if (co.getParent() == null) {
                    objectsForGrouping.add(co);
                    continue;
                }
                // Save the object
                beginSession(co);
                try {
                    // The usage count is raised around save and always lowered in finally,
                    // together with ending the authenticator session, even when save fails.
                    co.increaseUsage();
                    co.save();
                } catch (PersistenceException e) {
                    // A save failure is reported and the loop moves on to the next object.
                    reportException(e);
                } finally {
                    co.decreaseUsage();
                    endSession(co);
                }
            } catch (PersistenceException e) {
                throw e;
            }
        }

        AugmentedApplicationContext ctx = UrlHelper.createFrom(serverSession);
        // Save the rest in the grouped output
        if (folderSaver != null) {
            for (ClcObject object : objectsForGrouping) {
                try {
                    // Group placement needs grouped output turned on, a non-null info and a
                    // non-empty group name; grouped output with a null or empty name uses the
                    // saver's default insert, and everything else goes to the destination root.
                    if (parameters.isUseGroupedOutput() && (info != null)) {
                        String group = info.getGroupName();
                        if (group != null && group.length() > 0) {
                            folderSaver.insert(object, group, ctx);
                        } else {
                            folderSaver.insert(object, ctx);
                        }
                    } else {
                        folderSaver.insertAtDestinationRoot(object, ctx);
                    }
                } catch (PersistenceException e) {
                    throw e;
                }
            }
        }
    }

    public void setNewObjectsOutputDestination(ClcUrlParameter outputDestination) {
        // Only the field changes: the folder saver was built from the constructor's destination
        // and is not rebuilt here.
        this.outputDestination = outputDestination;
    }

    public void setServerSession(CLCServerApplicationSession serverSession) {
        // Later URLs and authenticator sessions use the new session's username and password.
        this.serverSession = serverSession;
    }

    public CLCServerApplicationSession getServerSession() {
        return serverSession;
    }

    /**
     * @return the processHolder
     */
    public CLCServerProcessHolder getServerProcessHolder() {
        return processHolder;
    }

    /**
     * @param processHolder the processHolder to set
     */
    public void setServerProcessHolder(CLCServerProcessHolder processHolder) {
        this.processHolder = processHolder;
    }

    public void endSession(ClcObject object) {
        // The object must have a persistence model; the authenticator may be null, in which case
        // no session is ended.
        Authenticator authenticator = object.getPersistenceModel().getAuthenticator();
        if (authenticator != null) {
            authenticator.endSession();
        }
    }

    public void beginSession(ClcObject object) throws AuthenticationFailureException {
        Authenticator authenticator = object.getPersistenceModel().getAuthenticator();
        if (authenticator != null) {
            // Credentials come from the server session, and the password is turned into a String
            // for the authenticator call.
            authenticator.beginSession(serverSession.getUsername(),
                    new String(serverSession.createPlainTextPassword()));
        }

    }

    public void setaAlgoController(Activity activityProxy) {
        // Replaces the activity used for stop checks and activity texts by every later posting.
        this.activity = activityProxy;
    }

    public void saveLogObject() {
        List<ClcObject> objects = new ArrayList<ClcObject>();
        objects.add(log);
        try {
            AugmentedApplicationContext ctx = UrlHelper.createFrom(serverSession);
            // The log is inserted only when a folder saver exists, but its reference is recorded
            // in the output either way.
            if (folderSaver != null)
                folderSaver.insertAtDestinationRoot(log, ctx);
            ServerCommandAlgoOutput output = (ServerCommandAlgoOutput) processHolder.getProcessOutput();
            output.setLogObjRef(createUrlParameter(log));
        } catch (Exception e) {
            // Failures here are reported like other output failures and are not thrown to the
            // caller.
            reportException(e);
        }
    }
}
