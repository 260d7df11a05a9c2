package com.zalvevio.server.services;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceState;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValueState;
import com.zalvevio.client.thin.model.exceptions.MaintenanceModeException;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the maintenance mode of this server: whether it is on, the message shown to users, and
 * the maintenance step under way. While maintenance mode is on, only administrators and other
 * server nodes may log in.
 */
public final class MaintenanceModeHelper {

	/**
	 * The header a server sets on its own outgoing SOAP requests (see ServerBootstrap).
	 */
	private static final String PRODUCT_ID_HEADER = "Product-Id";

	private static volatile boolean maintenanceModeEnabled = false;
	private static volatile String maintenanceModeMessage = "";
	private static volatile MaintenanceState maintenanceState = null;

	private MaintenanceModeHelper() {
	}

	public static void setMaintenanceModeEnabled(boolean enabled) {
		maintenanceModeEnabled = enabled;
	}

	public static boolean isMaintenanceModeEnabled() {
		return maintenanceModeEnabled;
	}

	public static void setMaintenanceModeMessage(String message) {
		maintenanceModeMessage = message == null ? "" : message;
	}

	public static String getMaintenanceModeMessage() {
		return maintenanceModeMessage;
	}

	public static void setMaintenanceState(MaintenanceState state) {
		maintenanceState = state;
	}

	public static MaintenanceState getMaintenanceState() {
		return maintenanceState;
	}

	public static MaintenanceValueState getMaintenanceValueState() {
		MaintenanceValueState valueState = new MaintenanceValueState();
		valueState.setMaintenanceModeEnabled(maintenanceModeEnabled);
		valueState.setMaintenanceMessage(maintenanceModeMessage);
		valueState.setMaintenanceState(maintenanceState);
		return valueState;
	}

	/**
	 * True when the request comes from a server node of this product, which sets its product id
	 * as a header on every SOAP request it sends.
	 */
	public static boolean hasWhiteListedHeader(HttpServletRequest request) {
		if (request == null) {
			return false;
		}
		String productId = request.getHeader(PRODUCT_ID_HEADER);
		return productId != null && productId.equals(ProgramInfo.getProductId());
	}

	/**
	 * @throws MaintenanceModeException when maintenance mode is on and the caller is neither an
	 *             administrator nor another server node.
	 */
	public static void checkMaintenanceMode(HttpServletRequest request, boolean isAdmin) throws MaintenanceModeException {
		if (maintenanceModeEnabled && !isAdmin && !hasWhiteListedHeader(request)) {
			throw new MaintenanceModeException(maintenanceModeMessage);
		}
	}
}
