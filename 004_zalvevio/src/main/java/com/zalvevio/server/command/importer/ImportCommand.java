/*
 * A server command under the key "import" that builds an ImportProcess for each run. It accepts
 * only ServerImporterParameters and puts an empty ServerImporterOutput on the holder. It then
 * wires the parameters, session, holder and servlet context into the new process. getReference
 * describes the command by key, name and version, createInstance gives a fresh command, and
 * qualify defers to ImportCommandQualifier.
 */
package com.zalvevio.server.command.importer;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.importer.ServerImportCommandReference;
import com.zalvevio.client.thin.model.command.importer.ServerImporterOutput;
import com.zalvevio.client.thin.model.command.importer.ServerImporterParameters;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;

import javax.servlet.ServletContext;

public class ImportCommand extends AbstractServerCommand implements CommandReferenceQualifier {

    public static final String CLASS_KEY = "import";

    @Override
    public String getName() {
        return "Standard Data Import";
    }
    
    @Override
    public double getVersion() {
        return 1.0;
    }
    
    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public ClcProcess createExecuteable(CLCServerProcessHolder holder, CLCServerApplicationSession session, ServletContext context, ServerCommandParameters params) throws ServerServiceException {
        // Any other parameter type goes to the else branch and is rejected with a
        // ServerServiceException.
        if ((Object) params instanceof ServerImporterParameters) {
            // The output is set before the process is built, so it stays on the holder even if
            // building fails.
            holder.setProcessOutput(new ServerImporterOutput());
            try {
                ImportProcess process = new ImportProcess(this.getApplicationContext());
                process.setServerImporterParameters((ServerImporterParameters) (Object) params);
                process.setSession(session);
                process.setServerProcessHolder(holder);
                // This overload receives the servlet context; the holder itself was passed on the
                // line before.
                process.setServerProcessHolder(context);
                return process;
            } catch (Exception e) {
                // Any exception while building is printed and rethrown as a ServerServiceException
                // that carries only its message.
                e.printStackTrace();
                throw new ServerServiceException(e.getMessage());
            }
        } else {
            throw new ServerServiceException("Cannot execute Importer without ServerImporterParameters");
        }
    }

    @Override
    public ServerCommandReference getReference() {
        ServerImportCommandReference ref = new ServerImportCommandReference();
        // The reference id is the class key, so it matches getClassKey.
        ref.setId(getClassKey());
        ref.setName(getName());
        ref.setVersion(getVersion());
        return ref;
    }

    @Override
    public ServerCommand createInstance() {
        // A new command object is returned each time, and no state is carried over from this one.
        return new ImportCommand();
    }

    @Override
    public QualificationReport qualify(CLCServerApplicationSession session, ServerCommandReference commandReference) {
        // A new qualifier is created for each call and does all the checking.
        return new ImportCommandQualifier().qualify(session, commandReference);
    }
}
