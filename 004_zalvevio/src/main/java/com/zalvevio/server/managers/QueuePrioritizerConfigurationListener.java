/*
 * Keeps a QueuePrioritizer's overtake limit in step with the scheduling configuration. It asks for
 * callbacks on the scheduling module, pushes the new limit when a change arrives, and pushes the
 * earlier limit back when a change fails.
 */
package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.SchedulingConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.model.CLCServerApplicationSession;

class QueuePrioritizerConfigurationListener implements ServerConfigurationChangeListener {
    private final QueuePrioritizer prioritizer;

    public QueuePrioritizerConfigurationListener(QueuePrioritizer prioritizer) {
        this.prioritizer = prioritizer;
    }

    @Override
    public ServerConfigurationModule getCallBackModuleOfInterest() {
        return ServerConfigurationModule.SUBSYSTEM_SCHEDULING_CONFIGURATION;
    }

    @Override
    public void serverConfigurationChange(ServerConfiguration configurationBefore, ServerConfiguration newConfiguration, CLCServerApplicationSession session) throws ServiceException {
        // The cast assumes the new configuration is a SchedulingConfiguration; any other type
        // throws ClassCastException.
        prioritizer.setMaxNumberOfOvertakesBeforeReservation(((SchedulingConfiguration) newConfiguration).getMaxNumberOfOvertakesBeforeReservation());
    }

    @Override
    public void serverConfigurationChangeFailed(ServerConfiguration configurationBefore, ServerConfiguration newConfiguration, CLCServerApplicationSession session) {
        // Restores the limit from the configuration as it was before the change, undoing a value
        // the change callback may already have applied.
        prioritizer.setMaxNumberOfOvertakesBeforeReservation(((SchedulingConfiguration) configurationBefore).getMaxNumberOfOvertakesBeforeReservation());
    }
}
