package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The engine that the servers and the NAT check share: settings, logging and address helpers.
 * Settings live in the SharedPreferences of the application context it is made with.
 */
public final class ServerCore
{
	// STUN servers as "host" or "host:port". An empty stunHost makes the NAT check use its
	// built-in servers.
	public static String stunHost = "";
	public static String secondStunHost = "";
	public static int stunPort = 3478;
	public static int secondStunPort = 3478;
	public static int natMode = 2; // 0..5, how the NAT check compares the STUN answers
	public static int natTraversalMode = 1;
	public static int mediaenchMode = 0; // 0 = Mediaench not used
	public static boolean globalWidePortRange = false;

	public Context context = null;
	public SharedPreferences settings = null;

	public int logLevel = 5;
	public int maxEventLevel = 5;
	public int traceLevel = 5;

	// NAT check
	public long natCheckStartTime = 0;
	public NatCheckThread natCheckThread = null;
	public int natCheckState = 0; // 1 running, 2 done, 3 no free port
	public int natCheckPort = -12;
	public boolean useRandomPort = false;
	public boolean useWidePortRange = false;
	public int configuredPort = 0;
	public int preferredPort = 0;
	public int lastBoundPort = 0;
	public int detectedLocalPort = 0;
	public int localPort = 0;
	public int publicPort = 0;
	public String publicAddress = "";
	public String natAddress = "";
	public int natPort = 0;
	public int natMatch = 0;
	public String stunPublicAddress = "";
	public int stunPublicPort = 0;
	public String hairpinCheckAddr = "";
	public int serverIndex = 0;
	public Mediaench mediaench = null;
	public int mediaenchWaitTime = 0;
	public boolean stunAborted = false;
	public long lastReceiveTime = 0;
	public int receiveFailCount = 0;
	public int keyYear = 0;
	public int keyMonth = 0;
	public long keyExpiry = 0;
	public boolean networkAccessDenied = false;
	public final Set<String> knownAddresses = ConcurrentHashMap.newKeySet();

	// TCP servers
	public int blockIncoming = 0;
	public int tcpPacketMode = 0; // 3 = hand on the body alone
	public int tcpReceived = 0;
	public RequestHandler requestHandler = null;
	public int trafficClass = 0; // 0 none, 1 reliability, >1 that class
	public int tcpNoDelay = 1;
	public long lastKeepAliveTime = 0;

	public ServerCore(Context ctx)
	{
		context = ctx.getApplicationContext();
		settings = context.getSharedPreferences("sipstack", Context.MODE_PRIVATE);
	}

	// The flag is passed on as the callers give it; nothing here depends on it.
	public void writeLog(int level, String message, boolean flag)
	{
		Log.println(level <= 2 ? Log.WARN : Log.INFO, "sipstack", message);
	}

	public void log(int level, String message, boolean flag)
	{
		if (level <= logLevel) writeLog(level, message, flag);
	}

	public void logException(int level, String where, Throwable e)
	{
		if (level <= logLevel) writeLog(level, "ERROR," + where + " " + e, false);
	}

	public void reportException(int level, String where, Throwable e)
	{
		logException(level, where, e);
	}

	public static void logFatal(String message)
	{
		Log.e("sipstack", message);
	}

	public void registerThread(String name)
	{
		log(5, "EVENT,thread started: " + name, false);
	}

	public void onThreadStart(String name)
	{
		registerThread(name);
	}

	public static String toStr(int value)
	{
		return Integer.toString(value);
	}

	public static int parseInt(int def, String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (Throwable e)
		{
			return def;
		}
	}

	public static long now()
	{
		return System.currentTimeMillis();
	}

	// false when the sleep was interrupted
	public static boolean sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public static byte[] stringToBytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String bytesToString(int offset, byte[] bytes, int len)
	{
		return new String(bytes, offset, len, StandardCharsets.UTF_8);
	}

	// one byte a char
	public static byte[] stringToRawBytes(String s)
	{
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) b[i] = (byte)s.charAt(i);
		return b;
	}

	public int readIntSetting(int def, String key)
	{
		return settings.getInt(key, def);
	}

	public void writeIntSetting(int value, String key)
	{
		settings.edit().putInt(key, value).commit();
	}

	public int getIntOption(int def, int number)
	{
		return readIntSetting(def, "option" + toStr(number));
	}

	// the configured socket buffer size, 0 keeps the system's
	public int getSocketBufferSize(int transport, int kind, boolean send)
	{
		return readIntSetting(0, send ? "sendbuffersize" : "receivebuffersize");
	}

	// The Mediaench module ships with the library, so it can be used on every device.
	public boolean canUseMediaench()
	{
		return true;
	}

	// Keys are not accepted: this library has no key decoder, so the caller drops every key.
	public String decodeKey(String key)
	{
		return "";
	}

	public int randomInt(int min, int max)
	{
		return ThreadLocalRandom.current().nextInt(min, max + 1);
	}

	// the IP text of a host, "" when it can't be resolved
	public String resolveHost(String host)
	{
		return addressToString(toAddress(host));
	}

	// an IPv4 or IPv6 literal; never looks up a name
	public boolean isValidIp(String s)
	{
		if (s == null || s.length() < 2) return false;
		if (s.indexOf(':') >= 0) return s.matches("[0-9a-fA-F:.]+") && toAddress(s) != null;
		String[] parts = s.split("\\.", -1);
		if (parts.length != 4) return false;
		for (String p : parts)
		{
			if (!p.matches("[0-9]{1,3}") || parseInt(256, p) > 255) return false;
		}
		return true;
	}

	private InetAddress toAddress(String ip)
	{
		try
		{
			return InetAddress.getByName(ip);
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	private InetAddress literal(String ip)
	{
		return isValidIp(ip) ? toAddress(ip) : null;
	}

	// "host:port" or "[v6]:port"
	public boolean hasPort(String s)
	{
		int c = s.lastIndexOf(':');
		return c > 0 && (s.indexOf(':') == c || s.charAt(c - 1) == ']') && parseInt(-1, s.substring(c + 1)) > 0;
	}

	public int extractPort(int def, String s)
	{
		return hasPort(s) ? parseInt(def, s.substring(s.lastIndexOf(':') + 1)) : def;
	}

	public String stripPort(String s)
	{
		return hasPort(s) ? s.substring(0, s.lastIndexOf(':')) : s;
	}

	public String addressToString(InetAddress a)
	{
		return a == null ? "" : a.getHostAddress();
	}

	public String formatAddress(int port, String addr)
	{
		return addr + ":" + toStr(port);
	}

	// the address text of a reply without blanks or brackets
	public String cleanAddress(int kind, String addr)
	{
		return addr.replaceAll("[\\s\\[\\]]", "");
	}

	// 10/8, 172.16/12, 192.168/16
	public boolean isPrivateAddress(String ip)
	{
		InetAddress a = literal(ip);
		return a instanceof Inet4Address && a.isSiteLocalAddress();
	}

	// an address that no peer can have: 0.0.0.0/8, multicast, broadcast
	public boolean isIgnoredAddress(String ip)
	{
		InetAddress a = literal(ip);
		if (a == null) return false;
		if (a instanceof Inet4Address && (a.getAddress()[0] == 0 || ip.equals("255.255.255.255"))) return true;
		return a.isAnyLocalAddress() || a.isMulticastAddress();
	}

	// loopback, or one of this device's own addresses
	public boolean isLocalAddress(String ip)
	{
		if (knownAddresses.contains(ip)) return true;
		InetAddress a = literal(ip);
		try
		{
			return a != null && (a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null);
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public void addKnownAddress(String addr)
	{
		knownAddresses.add(addr);
	}

	// this device's LAN address: the first IPv4 address of an interface that is up, not loopback
	public String getLocalIp()
	{
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
				{
					if (a instanceof Inet4Address) return a.getHostAddress();
				}
			}
		}
		catch (Throwable e)
		{
			logException(4, "getlocalip", e);
		}
		return "127.0.0.1";
	}
}
