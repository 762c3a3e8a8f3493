package com.lanmelio.mizudroid.sipstack;

/**
 * Set by the embedding app as ServerCore.requestHandler: it gets each message that a server takes.
 */
public interface RequestHandler
{
	/**
	 * Returns true when the message was taken. The three Object arguments are the connections of
	 * other transports; a TCP client passes them as null and itself as client.
	 */
	boolean handlePacket(String ip, int port, byte[] data, int length, int localPort, int serverSetting, Object transport1, Object transport2, Object transport3, TcpServerClient client);
}
