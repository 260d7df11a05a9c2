/*
 * Applies changes to the template-command configuration to a ServerCommandManager. installCommands
 * gets the diffs between the new and old configuration from TemplateCommandComparator, and
 * applyDiff turns each diff into an install or a removal. Commands that are created or updated and
 * enabled go through installTemplateCommand, while commands that are deleted or newly disabled are
 * removed by id. The constructor stores the command manager and then calls the subclass's
 * initConfigurationListening, which runs before any subclass field initialisers or constructor
 * body.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.CommandNotTemplateException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.model.command.ServerCommandManager;
import com.zalvevio.server.model.command.template.TemplateCommand;
import com.zalvevio.server.model.command.template.TemplateCommandComparator;
import com.zalvevio.server.model.command.template.TemplateCommandDiff;
import com.zalvevio.server.model.command.template.TemplateCommandManager;

public abstract class AbstractTemplateCommandManager implements TemplateCommandManager {

  private ServerCommandManager commandManager;

  protected AbstractTemplateCommandManager(ServerCommandManager commandManager) throws ServiceException {
    super();
    this.commandManager = commandManager;
    // Called after commandManager is assigned, so listener setup in a subclass can already install
    // or remove commands.
    initConfigurationListening();
  }

  protected abstract void initConfigurationListening() throws ServiceException;
  
  
  ////// Methods relating to Installing and unstalling template commands
  
  protected void installCommands(TemplateCommandManagerConfiguration config, TemplateCommandManagerConfiguration oldConfig, boolean throwException) throws CommandNotFoundException, CommandInstantiationException 
  {
    // Diffs are applied in the order returned; when throwException is false, a failing diff is
    // only printed and the loop moves on to the next one.
    for (TemplateCommandDiff dif : TemplateCommandComparator.createDiff(config, oldConfig)) {
      applyDiff(dif, throwException);
    }
  }
  
  /**
   * Installs, removes or updates a template command according to the diff.
   * Errors are rethrown if throwException is set, otherwise printed.
   */
  private void applyDiff(TemplateCommandDiff dif, boolean throwException) throws CommandInstantiationException, CommandNotFoundException {
    try {
      switch(dif.getDif()) {
      case CREATED:
        installEnabledCommand(dif.getNewCommand());
        break;
      case DELETED:
        InstalledTemplateCommand oldTC = dif.getOldCommand();
        if(oldTC.isEnabled()) {
          // Only an enabled old command is removed, using the id of its new template command;
          // deleting a disabled one does nothing.
          removeTemplateCommand(oldTC.getNewTemplateCommand().getId());
        }
        break;
      case UPDATED:
        InstalledTemplateCommand newTC = dif.getNewCommand();
        InstalledTemplateCommand oldTC2 = dif.getOldCommand();
        // An enabled new command is reinstalled whatever the old state was; going from disabled to
        // disabled changes nothing.
        if(newTC.isEnabled()) {
          installEnabledCommand(newTC);
        } else if(oldTC2.isEnabled()) {
          // disable, has gone from enabled->disabled
          removeTemplateCommand(newTC.getNewTemplateCommand().getId());
        }
        break;
      default:
        break;
      }
    }
    catch(CommandInstantiationException e) {
      if(throwException) {
        throw e;
      }
      else {
        e.printStackTrace();
      }
    } catch(CommandNotFoundException e) {
      if(throwException) {
        throw e;
      } 
      else {
        e.printStackTrace();
      }
    }
  }

  private void installEnabledCommand(
      InstalledTemplateCommand itc) throws CommandNotFoundException,
      CommandInstantiationException 
  {
    // Checks isEnabled again, so a CREATED diff for a disabled command installs nothing.
    if(itc.isEnabled()) {
      installTemplateCommand(itc.getNewTemplateCommand(), itc.getTemplateCommandIdBasedUpon());
    }
  }

  @Override
  public ServerCommandReference installTemplateCommand(ServerCommandReference config, String originalId) throws CommandNotFoundException, CommandInstantiationException {
    // Builds a fresh instance of the original command with a null application context; only a
    // TemplateCommand instance can take a new template.
    ServerCommand newTemplate = commandManager.createCommandInstance(originalId, (ApplicationContext) null);
  
    if(newTemplate instanceof TemplateCommand) { //test to ensure we have got original command
      @SuppressWarnings("unused")
      ServerCommandReference old = commandManager.getCommandReference(originalId); //make sure old exist
      TemplateCommand tc = (TemplateCommand)newTemplate; //test it is a template command
      tc.setCommandTemplate(config);
  
      try {
        // Fetching the reference checks that the applied template is usable; any exception here is
        // wrapped as CommandInstantiationException before the command is loaded.
        config = tc.getReference(); //test the new reference
      } catch (Exception e) {
        throw new CommandInstantiationException(e);
      }
      
      // If addToLoadedCommands returns null, tc itself is treated as the loaded command; otherwise
      // the returned command's reference is what the caller gets.
      ServerCommand newC = commandManager.addToLoadedCommands(tc);
      if(newC==null) { //if this one was added
        newC = tc;
      }
      return newC.getReference();
    } 
    else {
      throw new CommandNotTemplateException("Command with id " + originalId + " cannot be modified or copied since it is not a template command");
    }
  }

  @Override
  public ServerCommandReference removeTemplateCommand(String originalId) throws CommandNotFoundException, CommandNotTemplateException {
    // Delegates directly to the command manager, which supplies both the returned reference and
    // the exceptions.
    return commandManager.removeFromLoadedCommands(originalId);
  }
  
}
