/*
 * Scans java.net interfaces rather than Android's connectivity APIs, so it knows only that an
 * interface is up, not that it reaches the internet. A SocketException while listing counts as no
 * network.
 */
package com.belvotor.kangenbandlengkap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether some network interface other than loopback is up. Needs no Context.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
