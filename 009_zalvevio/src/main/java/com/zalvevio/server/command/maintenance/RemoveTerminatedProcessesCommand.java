package com.zalvevio.server.command.maintenance;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.maintenance.RemoveTerminatedProcessesCommandReference;
import com.zalvevio.client.thin.model.command.maintenance.RemoveTerminatedProcessesOutput;
import com.zalvevio.client.thin.model.command.maintenance.RemoveTerminatedProcessesParameters;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.command.exporter.AbstractSingleThreadedProcess;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.services.AdminHelper;

import javax.servlet.ServletContext;

public class RemoveTerminatedProcessesCommand extends AbstractServerCommand{

public static  String classKey;

public static int executionFlag;

/**
* Return the key for this RemoveTerminatedProcessCommand class
* @return The classKey
*/
@Override
public String getClassKey(){ 
  return classKey;
} 

// [0] the message for unsupported parameters, [1] the command name
private static final String[] texts = { decode(""), decode("") };

/** Decodes a stored text with a repeating five-value key. */
private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int k = 0; k < chars.length; k++) {
        int x;
        switch (k % 5) {
            case 0:
                x = 50;
                break;
            case 1:
                x = 86;
                break;
            case 2:
                x = 23;
                break;
            case 3:
                x = 50;
                break;
            default:
                x = 55;
                break;
        }
        chars[k] = (char) (chars[k] ^ x);
    }
    return new String(chars).intern();
}

@Override
public ClcProcess createExecuteable(CLCServerProcessHolder processHolder,CLCServerApplicationSession session,  ServletContext context, ServerCommandParameters parameters ) throws ServerServiceException {
    
    boolean hasOutput = false;
    if(executionFlag == 0 && parameters instanceof RemoveTerminatedProcessesParameters) {
            processHolder.setProcessOutput(new RemoveTerminatedProcessesOutput());
            hasOutput = true;
        } 
    if(executionFlag == 0 && hasOutput == false){
            throw new ServerServiceException(texts[0]);
        } else {
        return createProcess(processHolder,session,context,(RemoveTerminatedProcessesParameters)parameters);
    } 
} 

/**
* Creates the process that removes the terminated processes of the session.
*
*@return A {@code ClcProcess} which represents the running command
*/
private ClcProcess createProcess(final CLCServerProcessHolder processHolder,final CLCServerApplicationSession session,final ServletContext context,final RemoveTerminatedProcessesParameters parameters){
    
    return new AbstractSingleThreadedProcess<RemoveTerminatedProcessesOutput>(super.getApplicationContext(), getName(), processHolder) {
        
        protected void initProcess() {
        } 
        
        /**
        * Removes the inactive processes of the session; the output is published by the process holder.
        */
        protected RemoveTerminatedProcessesOutput executeProcess() throws Exception {
            RemoveTerminatedProcessesOutput output = new RemoveTerminatedProcessesOutput();
            for (ClcProcessReflection process : AdminHelper.getProcessReflections(context, session).getUserProcesses()) {
                if (process.isDone() && session.getUsername().equals(process.getUsername())) {
                    AdminHelper.removeProcess(context, session, process.getProcessID());
                }
            }
            output.setCompleted(true);
            return output;
        } 
        
        /**
        * Marks the output as not completed when the process is terminated.
        * @param progress Not used for RemoveTerminatedProcessesCommand
        */
        protected void cancelProcess(AppProgress progress) {
            RemoveTerminatedProcessesOutput output = new RemoveTerminatedProcessesOutput();
            output.setCompleted(false);
            processHolder.setProcessOutput(output);  
        } 
        
    } 
    ;
} 

public RemoveTerminatedProcessesCommand(){ 
} 

/**
* Command name.
* @return The Command name
*/
@Override
public String getName(){ 
  return texts[1];
} 

/** @return The command version */
@Override
public double getVersion(){ 
  return 1.0D;
} 

/**
* Builds the reference describing this command.
* @return A {@code ServerCommandReference}
*/
@Override
public ServerCommandReference getReference(){ 
    ServerCommandReference result = new RemoveTerminatedProcessesCommandReference(); 
    result.setId(this.getClassKey());
    result.setName(this.getName());
    result.setVersion(this.getVersion());
  return result;
} 

@Override
public ServerCommand createInstance(){ 
  return new RemoveTerminatedProcessesCommand();
} 
static{
  classKey = decode("");
} 
}
