/*
 * Base for master commands that run child processes: the final createExecuteable creates the
 * output object, sets it on the process holder and wraps holder, session, context and execution
 * environment in a child register before delegating to the subclass's four-argument
 * createExecuteable. The stored register and output are then used by calculateMeanChildProgress,
 * which reads child statuses, sums their progress and rebuilds the cumulative status text.
 * createExecuteable must run before the progress methods, because childRegister stays null until
 * then.
 */
package com.zalvevio.server.command.master;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.MasterCommand;

import java.util.Collection;

import javax.servlet.ServletContext;

public abstract class AbstractMasterCommand extends AbstractServerCommand implements MasterCommand
{
  public static int masterExecutionFlag;
  private ChildProcessRegisterExecutionProxy childRegister;
  private static final String statusSeparator;
  private String cumulativeStatus = "";
  private MasterCommandOutput outputObject;
  @Override
  public final ClcProcess createExecuteable(CLCServerProcessHolder processHolder, CLCServerApplicationSession session, ServletContext context, ServerCommandParameters parameters)
    throws ServerServiceException
  {
    // The static flag is read once, so the counter step below uses the same value that was seen on
    // entry.
    int masterCommandFlagLocal = masterExecutionFlag;
    
    try
    {
      ServerExecutionEnvironment serverExecutionEnvironment = parameters.getExecutionEnvironment();
      
      this.outputObject = createOutputObject();
      // The holder receives the output before the subclass call, so it already carries it while
      // the subclass builds its process.
      processHolder.setProcessOutput(this.outputObject);
      this.childRegister = new ChildProcessRegisterExecutionProxy(processHolder, session, context, serverExecutionEnvironment);
    } catch (ServiceException e) {
      e.printStackTrace();
      // Failure here means no process is created, though outputObject may already have been
      // replaced.
      throw new ServerServiceException(e);
    }
    
    ClcProcess retValue = createExecuteable(session, context, parameters, this.childRegister);
    // Resolver's counter grows only when the flag read on entry was nonzero.
    if (masterCommandFlagLocal != 0) {
      Resolver.invocationCounter += 1;
    }
    return retValue;
  }
  
  public abstract ClcProcess createExecuteable(CLCServerApplicationSession session, ServletContext context, ServerCommandParameters parameters, ChildProcessRegisterExecutionProxy childRegister)
    throws ServerServiceException;
  
  @Override
  protected MasterCommandOutput createOutputObject()
  {
    return new MasterCommandOutput();
  }
  
  public String getCumulativeStatusOfActiveChildProcesses()
  {
    return this.cumulativeStatus;
  }
  
  public int calculateMeanChildProgress()
  {
    return calculateMeanChildProgress(0);
  }
  
  /**
   * With divisor above zero the progress sum is divided by it; otherwise it is divided by the
   * count of children seen, e.g. children at 40 and 60 with divisor 0 give 100 / 2 = 50.
   */
  public int calculateMeanChildProgress(int divisor)
  {
    int masterCommandFlagLocal = masterExecutionFlag;
    int countNotDoneProcesses = 0;
    
    String newStatus = "";
    int progressSum = 0;
    String sep1 = "";
    try
    {
      // Statuses are fetched anew on every call; a ServiceException part way through keeps the
      // partial sum and count.
      Collection<ClcProcessReflection> childProcesses = this.childRegister.getChildSessionProcessesStatus();
      for (ClcProcessReflection pr : childProcesses) {
        progressSum += pr.getProgress();
        if (masterCommandFlagLocal == 0) {
          // only children still running contribute to the status text
          if (!pr.isDone()) {
            newStatus = newStatus + sep1 + pr.getStatusDescription();
            sep1 = statusSeparator;
          }
          countNotDoneProcesses++; }
        // A nonzero flag stops the loop after the first child, and the method then returns divisor
        // unchanged.
        if (masterCommandFlagLocal != 0) {
          break;
        }
      }
    } catch (ServiceException e) {
      // keep what was gathered before the failure
    }
    this.cumulativeStatus = newStatus;
    if (masterCommandFlagLocal != 0) {
      return divisor; }
    if (divisor > 0) {
      return progressSum / divisor; }
    // Returns -1 instead of dividing by zero when no child was counted and divisor is not
    // positive.
    if (countNotDoneProcesses == 0) {
      return -1; }
    
    return progressSum / countNotDoneProcesses;
  }
  
  public MasterCommandOutput getOutputObject()
  {
    return this.outputObject;
  }
  
  /**
   * Sets the final separator once when the class loads; it is placed between status descriptions
   * of running children.
   */
  static
  {
    // Decodes the separator text with a repeating five-value key
    char[] arrayOfChar = "".toCharArray();
    for (int k = 0; k < arrayOfChar.length; k++) {
      int x;
      switch (k % 5)
      {
      case 0: 
        x = 82;
        break;
      case 1: 
        x = 103;
        break;
      case 2: 
        x = 75;
        break;
      case 3: 
        x = 8;
        break;
      default: 
        x = 54;
        break;
      }
      arrayOfChar[k] = (char) (arrayOfChar[k] ^ x);
    }
    
    statusSeparator = new String(arrayOfChar).intern();
  }
}
