package com.zalvevio.server.command.clexe.master;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterOutput;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterParameters;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterReference;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.master.AbstractMasterCommand;
import com.zalvevio.server.command.master.ChildProcessRegisterExecutionProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ServerServiceException;

import javax.servlet.ServletContext;

public class CommandLineExecuterMasterCommand extends AbstractMasterCommand {

    private ServerCommandReference reference = createDefaultReference();
    private static final String[] STRINGS;

    // Decodes the encoded string constants used by this class.
    static {
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        outer: while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int workIndex = position;
                    while (true) {
                        char ch = work[workIndex];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 47;
                                break;
                            case 1:
                                key = 8;
                                break;
                            case 2:
                                key = 11;
                                break;
                            case 3:
                                key = 86;
                                break;
                            default:
                                key = 117;
                                break;
                        }
                        work[workIndex] = (char) (ch ^ key);
                        position++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        workIndex = limit;
                    }
                    mode = 1;
                    continue;
                }
                if ((limit = limit) <= position) {
                    String value = new String(buffer).intern();
                    int remaining = limit;
                    switch (currentState) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            STRINGS = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }

    @Override
    public ClcProcess createExecuteable(CLCServerApplicationSession applicationSession, ServletContext servletContext, ServerCommandParameters parameters, ChildProcessRegisterExecutionProxy proxy) throws ServerServiceException {
        if(parameters instanceof CommandLineExecuterMasterParameters) {
            return new CommandLineExecuterMasterProcess(getApplicationContext(),
                (CommandLineExecuterMasterParameters)parameters,
                proxy,
                this,
                applicationSession);
        } else {
            throw new ServerServiceException(STRINGS[0]);
        }
    }

    public ServerCommand createInstance() {
        CommandLineExecuterMasterCommand command = new CommandLineExecuterMasterCommand();
        command.init(getApplicationContext());
        return command;
    }

    private ServerCommandReference createDefaultReference() {
        ServerCommandReference reference = new CommandLineExecuterMasterReference();
        reference.setId(STRINGS[2]);
        reference.setName(STRINGS[1]);
        reference.setVersion(1);
        return reference;
    }

    public String getName() {
        return reference.getName();
    }

    public double getVersion() {
        return reference.getVersion();
    }

    public String getClassKey() {
        return reference.getId();
    }

    public ServerCommandReference getReference() {
        return createDefaultReference();
    }

    @Override
    protected MasterCommandOutput createOutputObject() {
        return new CommandLineExecuterMasterOutput();
    }

}
