/*
 * Keeps the registered notification channel plugins and the enabled channel configurations, and
 * turns a user's channel preference into an asynchronous publish task. Plugins are keyed by their
 * channel id. Configurations are matched by their configured id, so several configurations can
 * share one plugin. Publish tasks go through a limited thread runner whose limit comes from the
 * notification configuration. Errors from refused or failed publications are kept per configured
 * channel until the next accepted configuration change, which also re-validates channels and
 * rebuilds the runner.
 */
package com.zalvevio.server.managers.notification;

import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.clientserver.tools.tasks.LimitedThreadRunner;
import com.zalvevio.api.clientserver.tools.tasks.LimitedThreadRunnerImpl;
import com.zalvevio.api.clientserver.tools.tasks.TaskCategoryLimitExceeded;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.notification.NotificationChannelConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.notification.NotificationConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.notification.NotificationChannelIdentifier;
import com.zalvevio.client.thin.model.notification.NotificationChannelIdentifierConfigured;
import com.zalvevio.client.thin.model.notification.NotificationException;
import com.zalvevio.client.thin.model.notification.NotificationValidationException;
import com.zalvevio.client.thin.model.notification.admin.AdminNotificationConfiguration;
import com.zalvevio.client.thin.model.notification.plugin.ICommandOutputDestiller;
import com.zalvevio.client.thin.model.notification.plugin.NotificationChannel;
import com.zalvevio.client.thin.model.notification.service.ConfiguredChannelsStatus;
import com.zalvevio.client.thin.model.notification.service.NotificationChannelsInstalled;
import com.zalvevio.client.thin.model.notification.service.NotificationManager;
import com.zalvevio.client.thin.model.notification.user.UserNotificationPreference;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationManagerImpl
implements NotificationManager, ServerConfigurationChangeListener {
	
	/**
	 * Used only when reading the notification configuration in the constructor throws a
	 * ServiceException.
	 */
	private static final Integer DEFAULT_CHANNEL_PUBLISH_LIMIT = 200;
	
	/**
	 * Created on the first call to getInstance.
	 */
	private static NotificationManagerImpl instance;
	/**
	 * Maps a plugin's notification channel id to its implementation. It is filled only by
	 * registerNotificationChannel and emptied only by unRegisterNotificationChannel.
	 */
	private Map<String,NotificationChannel> channels;
	/**
	 * Holds only configurations that have an installed configuration with the enabled flag set.
	 * The list is replaced as a whole on configuration events, never changed in place.
	 */
	private List<NotificationChannelConfiguration> channelConfigurations;
	/**
	 * notify passes the configured channel name as the task category. A TaskCategoryLimitExceeded
	 * from runTask is turned into a recorded ServiceException.
	 */
	private LimitedThreadRunner taskRunner;
	/**
	 * Holds the last known error per configured channel identifier. It is written when the publish
	 * limit is hit and when a publish task fails, cleared after an accepted configuration change,
	 * and copied out by getConfiguredChannelsStatus.
	 */
	private Map<NotificationChannelIdentifierConfigured,ThinException> channelErrors;
	
	private ExceptionSerializer exceptionSerializer;
	
	private NotificationManagerImpl() {
		exceptionSerializer = new ExceptionSerializer(BaseImplementationProvider.get());
		channels = Collections.synchronizedMap(new HashMap<String,NotificationChannel>());
		
		try {
			NotificationConfiguration configuration = (NotificationConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_NOTIFICATION);
			channelConfigurations = getEnabledChannelConfigurations(configuration);
			Integer limit = configuration.getConcurrentChannelPublishLimit();
			taskRunner = new LimitedThreadRunnerImpl(limit);
		} catch (ServiceException e) {
			e.printStackTrace();
			taskRunner = new LimitedThreadRunnerImpl(DEFAULT_CHANNEL_PUBLISH_LIMIT);
		}
		channelErrors = new HashMap<NotificationChannelIdentifierConfigured, ThinException>();

		// Registering as a listener is what routes later changes of the notification module into
		// serverConfigurationChange and serverConfigurationChangeFailed.
		ServerConfigurationHelper.getHelper().addListener(this);
	}
	
	public static NotificationManagerImpl getInstance() {
		if (instance==null) {
			instance = new NotificationManagerImpl();
		}
		return instance;
	}
	
	@Override
	public ServerConfigurationModule getCallBackModuleOfInterest() {
		return ServerConfigurationModule.SUBSYSTEM_NOTIFICATION;
	}
	
	public NotificationChannel unRegisterNotificationChannel(NotificationChannel channel) throws ServiceException {
		NotificationChannelIdentifier id = channel.getIdentifier();
		// Removal goes by the identifier's channel id, so any registered channel with the same id
		// is removed. Null is returned if none was registered.
		return channels.remove(id.getNotificationChannelId());
	}

	public NotificationChannel registerNotificationChannel(NotificationChannel channel) throws ServiceException {
		NotificationChannelIdentifier id = channel.getIdentifier();
		// A second channel with the same id replaces the first one, and the replaced channel is
		// returned.
		return channels.put(id.getNotificationChannelId(), channel); 
	}

	@Override
	public void serverConfigurationChange(
			ServerConfiguration currentConfiguration,
			ServerConfiguration newConfiguration,
			CLCServerApplicationSession serverSession) throws ServiceException {
		// Validation runs before any field is assigned. If it throws, the old configurations, the
		// runner and the recorded errors all stay as they were.
		NotificationConfiguration configuration = (NotificationConfiguration)newConfiguration;
		List<NotificationChannelConfiguration> enabledChannelConfigurations = getEnabledChannelConfigurations(configuration);
		
		validateChannels(enabledChannelConfigurations);
		
		this.channelConfigurations = enabledChannelConfigurations;
		Integer limit = configuration.getConcurrentChannelPublishLimit();
		// A fresh runner is built with the new limit, so tasks already handed to the old runner
		// are not counted against the new one.
		this.taskRunner = new LimitedThreadRunnerImpl(limit);
		this.channelErrors.clear();
	}

	private void validateChannels(
			List<NotificationChannelConfiguration> enabledChannelConfigurations) throws ServiceException {
		// For each enabled configuration whose plugin is registered, the plugin validates its
		// installed configuration first, and that validation may throw. Then its configured id
		// must not repeat. Example: two registered configurations both with configured id "x" pass
		// the first one and throw on the second.
		if (!enabledChannelConfigurations.isEmpty()) {
			Set<String> idSet = new HashSet<String>();
			for(NotificationChannelConfiguration channelConfiguration: enabledChannelConfigurations) {
				AdminNotificationConfiguration installedConfigration = channelConfiguration.getInstalledConfigration();
				NotificationChannelIdentifier channelIdentifier = installedConfigration.getChannel();
				String channelId = channelIdentifier.getNotificationChannelId();
				NotificationChannel notificationChannel = channels.get(channelId);
				// configurations of channels that are not registered are skipped entirely
				if (notificationChannel==null) {
					continue;
				}
				notificationChannel.validate(installedConfigration);
				
				String configuredId = channelConfiguration.getConfiguredId().getNotificationChannelConfiguredId();
				if (idSet.contains(configuredId)) {
					throw new NotificationValidationException("The configured channel ID '" + configuredId + "' must be unique. Please change this channels ID or delete the channel.");
				}
				idSet.add(configuredId);
			}
		}
	}

	/**
	 * Builds a new list and keeps the order of the source. A null or empty source yields an empty
	 * list. Entries with a null installed configuration, or with the channel disabled, are
	 * dropped.
	 */
	private List<NotificationChannelConfiguration> getEnabledChannelConfigurations(NotificationConfiguration configuration) {
		List<NotificationChannelConfiguration> result = new ArrayList<NotificationChannelConfiguration>();
		List<NotificationChannelConfiguration> notificationChannelConfigurations = configuration.getNotificationChannelConfigurations();
		if (notificationChannelConfigurations!=null && !notificationChannelConfigurations.isEmpty()) {
			for(NotificationChannelConfiguration notificationChannelConfiguration: notificationChannelConfigurations) {
				AdminNotificationConfiguration installedConfiguration = notificationChannelConfiguration.getInstalledConfigration();
				if (installedConfiguration!=null && installedConfiguration.isChannelEnabled()) {
					result.add(notificationChannelConfiguration);
				}
			}
		}
		return result;
	}

	@Override
	public void serverConfigurationChangeFailed(ServerConfiguration currentConfiguration, ServerConfiguration failedConfiguration, CLCServerApplicationSession serverSession) {
		// Rebuilds the configurations and the runner from the configuration still in force. Unlike
		// an accepted change, the recorded channel errors are not cleared here.
		NotificationConfiguration configuration = (NotificationConfiguration)currentConfiguration;
		this.channelConfigurations = getEnabledChannelConfigurations(configuration);
		Integer limit = configuration.getConcurrentChannelPublishLimit();
		this.taskRunner = new LimitedThreadRunnerImpl(limit);
	}
	
	public void notify(final UserNotificationPreference selectedChannel, final ICommandOutputDestiller destiller) throws ServiceException {
		// Resolution has two steps. The preference's configured id selects a configuration, and
		// then that configuration's plugin channel id selects the implementation. Either step can
		// fail with a ServiceException.
		NotificationChannelConfiguration channelConfiguration = findChannelConfiguration(selectedChannel);
		NotificationChannelIdentifierConfigured identifier = channelConfiguration.getConfiguredId();
		String id = identifier.getNotificationChannelId();
		final NotificationChannel channelImplementation = this.channels.get(id);
		if(channelImplementation==null) {
			throw new ServiceException("Preferred channel with name '" + selectedChannel.getSelectedChannel().getNotificationChannelConfiguredName() + "' was not found. Either it is not set up on the Aurora server or it is inactive. You can "
					+ "ask your server administrator to change this.");
		}
		// The configured name, not the plugin id, is the runner category, so configurations that
		// share one plugin are counted under their own names.
		String channelName = identifier.getNotificationChannelConfiguredName();
		try {
			final Runnable task = createPublishTask(selectedChannel,destiller,channelConfiguration,channelImplementation);
			// Only submission happens on this thread. A failure inside publish is handled by the
			// task and never reaches the caller.
			taskRunner.runTask(task , channelName);
		} catch (TaskCategoryLimitExceeded e) {
			ServiceException serviceException = new ServiceException("The limit for concurrent publications on the channel '" + selectedChannel.getSelectedChannel().getNotificationChannelConfiguredName() + "' has been reached.");
			// Here the error is keyed by the identifier from the configuration. Errors from failed
			// publish tasks are keyed by the identifier taken from the user's preference.
			channelErrors.put(identifier, exceptionSerializer.createSerializableException(serviceException));
			throw serviceException;
		}
	}

	/**
	 * The returned task calls the plugin's publish with the installed configuration. Only a
	 * NotificationException is caught: it is recorded under the preference's selected channel,
	 * when that is present, and logged with channel and process details.
	 */
	private Runnable createPublishTask(final UserNotificationPreference selectedChannel, final ICommandOutputDestiller destiller, final NotificationChannelConfiguration channelConf, final NotificationChannel channelImplementation) {
		return new Runnable() {
			
			@Override
			public void run() {
				try {
					channelImplementation.publish(selectedChannel, channelConf.getInstalledConfigration(), destiller);
				} catch (NotificationException e) {
					String channelName = "(no channel info)";
					if (selectedChannel!=null && selectedChannel.getSelectedChannel()!=null) {
						NotificationChannelIdentifierConfigured selectedChannelConf = selectedChannel.getSelectedChannel();
						channelErrors.put(selectedChannelConf, exceptionSerializer.createSerializableException(e));
						channelName = selectedChannelConf.getNotificationChannelConfiguredName();
					}
					String processInfo = " (no process info)";
					// Each null or empty check falls back to " (no process info)". Only the first
					// process status is described when several exist.
					if (destiller!=null && destiller.getDestilledOutput()!=null && destiller.getDestilledOutput().getProcessStatuses()!=null && !destiller.getDestilledOutput().getProcessStatuses().isEmpty()) {
						ClcProcessReflection r = destiller.getDestilledOutput().getProcessStatuses().get(0);
						processInfo = " for the process "
								+ r.getDescription() 
								+ ", " + r.getStatusDescription() 
								+ ", processId=" + r.getProcessID();
					}
					
					ServerLoggers.serverLogger.error("Job notification failed for channel \"" + channelName + "\"" + processInfo, e);
				}
			}
		};
	}

	private NotificationChannelConfiguration findChannelConfiguration(UserNotificationPreference selectedChannel)
			throws ServiceException {
		// The search is linear over the enabled configurations, and the first configuration whose
		// configured id equals the preference's id wins. Disabled configurations were already
		// filtered out, so they give the not-found exception.
		String configuredChannelIdFromPreferences = selectedChannel.getSelectedChannel().getNotificationChannelConfiguredId();
		for(NotificationChannelConfiguration channelConfiguration: this.channelConfigurations) {
			NotificationChannelIdentifierConfigured configuredId = channelConfiguration.getConfiguredId();
			String configuredIdFromConfiguration = configuredId.getNotificationChannelConfiguredId();
			if (configuredIdFromConfiguration.equals(configuredChannelIdFromPreferences)) {
				return channelConfiguration;
			}
		}
		throw new ServiceException("Preferred channel with name '" + selectedChannel.getSelectedChannel().getNotificationChannelConfiguredName() + "' was not found. Either it is not set up on the Aurora server or it is inactive. You can "
				+ "ask your server administrator to change this. (Selected Configured Channel ID="+configuredChannelIdFromPreferences+")");
	}

	public NotificationChannelsInstalled listInstalledChannels() throws ServiceException {
		// Holds one defaults entry, from createDefaults, for each registered channel.
		NotificationChannelsInstalled result = new NotificationChannelsInstalled();
		Collection<NotificationChannel> values = channels.values();
		for(NotificationChannel channel: values) {
			result.getInstalledChannelDefaults().add(channel.createDefaults());
		}
		return result ;
	}

	public ConfiguredChannelsStatus getConfiguredChannelsStatus() throws ServiceException {
		ConfiguredChannelsStatus result = new ConfiguredChannelsStatus();
		Map<NotificationChannelIdentifierConfigured, ThinException> responseMap = result.getLastKnownChannelErrors();
		// The response receives a copy of the entries, so later changes to channelErrors do not
		// change the returned status.
		responseMap.putAll(channelErrors);
		return result ;
	}
}
