/*
 * Sends notifications once a server process has finished. It reads the process's notification
 * preferences and builds one destiller over the process output, the result link template and the
 * job owner's details. It then passes that destiller to the manager singleton for every selected
 * channel whose error or success flag matches whether the output holds exceptions.
 */
package com.zalvevio.server.managers.notification;

import com.zalvevio.api.clientserver.session.facade.CommandOutputDestiller;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.command.NotificationPreferences;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.notification.message.JobOwnerMetainformation;
import com.zalvevio.client.thin.model.notification.plugin.ICommandOutputDestiller;
import com.zalvevio.client.thin.model.notification.user.UserNotificationPreference;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.model.CLCServerProcessHolder;

import java.util.List;

public class NotificationDistributer {

	public static void postProcessNotify(CLCServerProcessHolder process) {
		NotificationPreferences preferences = process.getNotificationPreferences();
		List<UserNotificationPreference> selectedChannels = preferences.getSelectedChannels();
		// Returning here means no destiller or owner object is built when the user chose no
		// channels.
		if (selectedChannels==null || selectedChannels.isEmpty()) {
			return;
		}
		ServerCommandOutput processOutput = process.getProcessOutput();

		UserMetainformation um = process.getUserMetainformation();
		JobOwnerMetainformation jobOwnerMetainformation = new JobOwnerMetainformation(process.getUsername(), um.getDisplayName(),um.getEmailAddress());
		ICommandOutputDestiller destiller = new CommandOutputDestiller(processOutput, preferences.getResultLinkTemplate(), jobOwnerMetainformation);
		// The exception check is done once and shared by all channels, so each channel decides on
		// the same outcome.
		boolean hasExceptions = destiller.hasExceptions();

		for(UserNotificationPreference selectedChannel: selectedChannels) {
			if (shouldNotify(selectedChannel, hasExceptions)) {
				try {
					NotificationManagerImpl.getInstance().notify(selectedChannel, destiller);
				} catch(Exception e) {
					// Catching per channel lets a refused or missing channel be logged without
					// stopping the loop over the remaining channels.
					ServerLoggers.serverLogger.warn("Could not notify for \"" + process + "\"." , e);
				}
			}
		}

	}

	/**
	 * Example: notifyError true, notifySuccess false and hasExceptions false gives (true && false)
	 * || (false && true), which is false, so no notification is sent.
	 */
	private static boolean shouldNotify(UserNotificationPreference preference, boolean hasExceptions) {
		return
				(preference.isNotifyError() && hasExceptions)
						||
						(preference.isNotifySuccess() && !hasExceptions);
	}
}
