package com.mirono.AlfarizkiDev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device is connected now. It needs no Context: a network interface that is up
 * and is not the loopback one means a connection.
 */
final class NetworkGate
{
	private NetworkGate()
	{
	}
	static boolean isAvailable()
	{
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when the device has no interfaces at all; that
			// counts as no connection.
			while ( interfaces != null && interfaces.hasMoreElements() ) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// Any non-loopback interface that is up counts, whatever its kind.
				if ( networkInterface.isUp() && ! networkInterface.isLoopback() ) {
					return true;
				}
			}
		} catch (SocketException e) {
			// the interfaces cannot be listed: no network to rely on
		}
		return false;
	}
}
