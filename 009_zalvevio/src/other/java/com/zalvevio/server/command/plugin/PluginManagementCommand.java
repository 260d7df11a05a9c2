/*
 * A server command that checks whether the caller may manage plugins and, if so, builds the
 * process that carries out the request. createExecuteable stores the session and checks admin
 * rights on at least one model. It then requires the application context to wrap a ServerSession
 * and the parameters to be plugin-management parameters. After that it gives the holder an empty
 * ServerCommandOutput and builds the process. The name and class key come from constants built in
 * the static initializer, and getReference bundles them with version 1.0. Inner cleanup deletes
 * install files when a process is removed, and getLocalFile turns uploaded binary data into a
 * local file.
 */
package com.zalvevio.server.command.plugin;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementCommandReference;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementParameters;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerSession;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.AugmentedApplicationContext;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.CleanupWhenProcessRemoved;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.tools.SoapAttachmentHandler;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

public class PluginManagementCommand extends AbstractServerCommand {

    public PluginManagementCommand() {
    }

    /**
     * Index 0 is the message thrown when the checks fail, index 1 is the message thrown for the
     * wrong context type, and index 2 is the command name.
     */
    private static final String[] strings;

    static {
        // These are built in static initialization, so getName and getClassKey can use them before
        // any instance exists.
        strings = new String[]{decrypt(""), decrypt(""), decrypt("")};
        classKey = decrypt("");
    }

    /**
     * Returned by getClassKey and used as the id in getReference.
     */
    public static String classKey;

    /**
     * Zero enables the full checks in createExecuteable. A non-zero value skips them, advances
     * Resolver.counter, and makes cleanup delete the install directory itself without checks.
     */
    public static int flag;

    /**
     * Restores an obfuscated string constant by XOR-ing each character with a repeating five-value key.
     */
    private static String decrypt(final String value) {
        final char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // For example, index 6 gives 6 % 5 = 1, so key 7.
            switch (index % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }


    @Override
    public String getName() {

        return strings[2];
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return classKey;
    }

    @Override
    public ClcProcess createExecuteable(final CLCServerProcessHolder serverProcessHolder, final CLCServerApplicationSession session, final ServletContext context, final ServerCommandParameters serverCommandParameters) throws ServerServiceException {
        // The flag is read once into a local, so the whole call follows one branch even if the
        // static value changes meanwhile.
        final int flag = PluginManagementCommand.flag;
        final ApplicationContext applicationContext = getApplicationContext();
        // The session is stored on the instance before any check, so it is set even when the call
        // later throws.
        this.session = session;
        // allowed starts as the result of the admin check and, when the flag is zero, is reused
        // for the parameter type check.
        boolean allowed = session.isAdminOnAtLeastOneModel();
        if (flag == 0) {
            if (!allowed) {
                throw new ServerServiceException(new NotAuthorizedException());
            }
            // This guarantees that the later casts to AugmentedApplicationContext and
            // ServerSession succeed.
            if (!(applicationContext instanceof AugmentedApplicationContext)
                    || !(((AugmentedApplicationContext) applicationContext).getUnAugmentedApplicationContext() instanceof ServerSession)) {
                throw new ServerServiceException(strings[1]);
            }
            // The admin check has already passed at this point, so allowed now depends only on the
            // parameter type, and a wrong type leads to the strings[0] error.
            allowed = serverCommandParameters instanceof ServerPluginManagementParameters;
        }
        if (allowed) {
            // The holder receives its output object before the process is built.
            serverProcessHolder.setProcessOutput(new ServerCommandOutput());
            final ClcProcess clcProcess = this.createProcess((ServerSession) ((AugmentedApplicationContext) applicationContext).getUnAugmentedApplicationContext(), context, (ServerPluginManagementParameters) serverCommandParameters, serverProcessHolder);
            // The counter advances only on the non-zero flag path.
            if (flag != 0) {
                Resolver.counter++;
            }
            return clcProcess;
        }
        throw new ServerServiceException(strings[0]);
    }

    private ClcProcess createProcess(final ServerSession serverSession, final ServletContext context, final ServerPluginManagementParameters parameters, final CLCServerProcessHolder serverProcessHolder) {
        // serverSession is passed twice, together with this command, the parameters, the holder
        // and the servlet context.
        return new PluginManagementCommand$1(this, serverSession, parameters, serverProcessHolder, context, serverSession);
    }

    @Override
    public ServerPluginManagementCommandReference getReference() {
        // A new reference is built on each call, with id, name and version taken from getClassKey,
        // getName and getVersion.
        ServerPluginManagementCommandReference ref = new ServerPluginManagementCommandReference();
        ref.setId(this.getClassKey());
        ref.setName(this.getName());
        ref.setVersion(this.getVersion());
        return ref;
    }

    @Override
    public ServerCommand createInstance() {
        // Returns a fresh instance each time, since createExecuteable stores per-call session
        // state on the instance.
        return new PluginManagementCommand();
    }


    /**
     * Read by getLocalFile to unpack SOAP attachments.
     */
    SoapAttachmentHandler attachmentHandler;

    /**
     * Set by createExecuteable on each call.
     */
    CLCServerApplicationSession session;

    /**
     * A terminated-process record that also removes the install files once the process is removed.
     */
    class InstallCleanupTerminatedProcess extends TerminatedProcess implements CleanupWhenProcessRemoved {
        private File installDirectory;


        public InstallCleanupTerminatedProcess(final ClcProcess clcProcess, final ServerSession serverSession, final File _installDirectory) {
            super(clcProcess, serverSession);
            installDirectory = _installDirectory;
        }

        @Override
        public void processRemovedAfterThiscleanup() {
            // With the flag at zero, the directory must be non-null and exist, and its parent is
            // deleted; for example, for tmp/a/b the whole tmp/a tree is removed. With a non-zero
            // flag the directory itself is deleted without those checks.
            if (flag != 0 || installDirectory != null) {
                if (flag != 0 || installDirectory.exists()) {
                    final File installFile = flag != 0 ? installDirectory : installDirectory.getParentFile();
                    FileUtil.deleteDirectory(installFile);
                }
            }
        }
    }

    /**
     * SOAP data is written into the temp directory through the attachment handler. Any other data
     * is taken from its local file path.
     */
    final File getLocalFile(ThinBinaryData data) throws ServiceException, IOException {
        File localFile;
        if (data instanceof SOAPBinaryData) {
            SOAPBinaryData soapBinaryData = (SOAPBinaryData) data;
            // Only the first file in the returned list is used.
            localFile = (File) (attachmentHandler.getasLocalFilesWithRightNames(FileUtil.getTempDir(), soapBinaryData).get(0));
        } else {
            localFile = new File((data.getLocalFilePath()));
        }
        return localFile;
    }
}
