/*
 * Takes a snapshot of the host's network interfaces and their addresses as thin-client model
 * objects. getNetworksInfo walks every interface the JVM reports, and toClcNetworkInterface copies
 * each interface's names and converts its addresses. toClcInetAddress records each address's flags
 * and whether it is IPv4 or IPv6. Results keep the enumeration order.
 */
package com.zalvevio.server.services;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ClcInetAddress;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ClcNetworkInterface;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class NetworkInfoHelper {

    /**
     * Only static helpers are offered; the private constructor prevents instances.
     */
    private NetworkInfoHelper() {

    }

    /**
     * Each call enumerates the interfaces afresh, and a SocketException from the enumeration is
     * passed to the caller.
     */
    public static List<ClcNetworkInterface> getNetworksInfo() throws SocketException {
        List<ClcNetworkInterface> clcNetworkInterfaces = new ArrayList<ClcNetworkInterface>();

        Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
        while (enumeration.hasMoreElements()) {
            clcNetworkInterfaces.add(toClcNetworkInterface(enumeration.nextElement()));
        }

        return clcNetworkInterfaces;
    }

    private static ClcNetworkInterface toClcNetworkInterface(NetworkInterface networkInterface) {
        ClcNetworkInterface clcNetworkInterface = new ClcNetworkInterface();

        clcNetworkInterface.setName(networkInterface.getName());
        clcNetworkInterface.setDisplayName(networkInterface.getDisplayName());

        List<ClcInetAddress> list = new ArrayList<ClcInetAddress>();
        // An interface without addresses gets an empty list.
        Enumeration<InetAddress> addressesEnum = networkInterface.getInetAddresses();
        while (addressesEnum.hasMoreElements()) {
            InetAddress inetAddress = addressesEnum.nextElement();
            list.add(toClcInetAddress(inetAddress));
        }
        clcNetworkInterface.setInetAddresses(list);

        return clcNetworkInterface;
    }

    /**
     * Copies the address properties into the thin-client model.
     */
    private static ClcInetAddress toClcInetAddress(InetAddress inetAddress) {
        ClcInetAddress clcInetAddress = new ClcInetAddress();

        clcInetAddress.setHostAddress(inetAddress.getHostAddress());
        // getCanonicalHostName may perform a reverse name lookup, so this step can be slow for
        // each address.
        clcInetAddress.setCanonicalHostName(inetAddress.getCanonicalHostName());
        clcInetAddress.setLinkLocalAddress(inetAddress.isLinkLocalAddress());
        clcInetAddress.setLoopbackAddress(inetAddress.isLoopbackAddress());
        clcInetAddress.setAnyLocalAddress(inetAddress.isAnyLocalAddress());
        // Addresses that are neither IPv4 nor IPv6 are marked UNKNOWN.
        if (inetAddress instanceof Inet4Address) {
            clcInetAddress.setAddressType(ClcInetAddress.Type.IPV4);
        }
        else if (inetAddress instanceof Inet6Address) {
            clcInetAddress.setAddressType(ClcInetAddress.Type.IPV6);
        }
        else {
            clcInetAddress.setAddressType(ClcInetAddress.Type.UNKNOWN);
        }

        return clcInetAddress;
    }

}
