/*
 * Checks connectivity by walking the device's network interfaces instead of asking a platform
 * service.
 */
package com.caldedex.lagusunda;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isOnline()
	{
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// A device whose only interface that is up is loopback counts as offline.
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException exc) {
			// no interface could be listed
		}
		return false;
	}
}
