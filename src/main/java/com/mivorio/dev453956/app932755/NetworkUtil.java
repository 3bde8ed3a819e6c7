/*
 * Reports whether any network interface other than loopback is up, using the Java list of network
 * interfaces. An error reading that list prints its stack trace and counts as not connected.
 */
package com.mivorio.dev453956.app932755;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network state without a Context: connected means some network interface other than loopback
 * is up.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interfaces are found, which counts as not
            // connected.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
