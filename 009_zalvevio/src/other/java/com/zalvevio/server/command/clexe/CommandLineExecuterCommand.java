package com.zalvevio.server.command.clexe;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterOutput;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.ServerCommandClExeReference;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.template.TemplateCommand;

import javax.servlet.ServletContext;

public class CommandLineExecuterCommand extends AbstractServerCommand implements TemplateCommand {

    private ServerCommandReference commandTemplate = createDefaultTemplete();
    private static final String[] STRINGS;

    // Decodes the encoded string constants used by this class.
    static {
        String[] decoded = new String[2];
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
                                key = 24;
                                break;
                            case 1:
                                key = 119;
                                break;
                            case 2:
                                key = 89;
                                break;
                            case 3:
                                key = 89;
                                break;
                            default:
                                key = 103;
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

    public ClcProcess createExecuteable(CLCServerProcessHolder processHolder, CLCServerApplicationSession applicationSession, ServletContext servletContext, ServerCommandParameters parameters) throws ServerServiceException {
        if (parameters instanceof CommandLineExecuterParameters) {
            processHolder.setProcessOutput(new CommandLineExecuterOutput());
        } else {
            throw new ServerServiceException(STRINGS[1]);
        }
        return new CommandLineExecuterProcess(applicationSession,
                servletContext,
                getApplicationContext(),
                (CommandLineExecuterParameters) parameters,
                processHolder,
                this);
    }

    public ServerCommand createInstance() {
        CommandLineExecuterCommand command = new CommandLineExecuterCommand();
        command.init(getApplicationContext());
        command.setCommandTemplate(commandTemplate);
        return command;
    }

    public ServerCommandReference createDefaultTemplete() {
        ServerCommandClExeReference t = new ServerCommandClExeReference();
        t.setId(STRINGS[0]);
        t.setVersion(1);
        t.setCommandOutputType(new CommandLineExecuterOutput());
        t.setCommandParameters(new CommandLineExecuterParameters());
        return t;
    }

    public String getName() {
        return commandTemplate.getName();
    }

    public double getVersion() {
        return commandTemplate.getVersion();
    }

    public String getClassKey() {
        return commandTemplate.getId();
    }
    public ServerCommandReference getReference() {
        ServerCommandReference ref = createDefaultTemplete();
        ref.setCommandOutputType(commandTemplate.getCommandOutputType());
        ref.setCommandParameters(commandTemplate.getCommandParameters());
        ref.setId(commandTemplate.getId());
        ref.setMasterCommand(commandTemplate.isMasterCommand());
        ref.setName(commandTemplate.getName());
        ref.setVersion(commandTemplate.getVersion());
        return ref;
    }

    public void setCommandTemplate(ServerCommandReference commandTemplate) {
        this.commandTemplate = commandTemplate;
    }

    public String getTemplateCommandIdBasedUpon() {
        return STRINGS[0];
    }

}
