/*
 * Replacement for the STUN servers that the NAT check asks, for tests and tries on this machine.
 * It answers each request, to its sender, with "your address is <ip>:<port>;": the address and
 * port it saw the request come from. It never sends a key.
 * Start it with one address:port per server, port 0 for a free one:
 *   java stubs/com/lanmelio/mizudroid/sipstack/StunServer.java 127.0.0.1:3478 127.0.0.2:3478
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StunServer extends Thread
{
	public final DatagramSocket socket;

	public StunServer(String hostPort) throws Exception
	{
		super("Stunserver");
		int c = hostPort.lastIndexOf(':');
		socket = new DatagramSocket(new InetSocketAddress(hostPort.substring(0, c), Integer.parseInt(hostPort.substring(c + 1))));
	}

	@Override
	public void run()
	{
		byte[] buf = new byte[1600];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket request = new DatagramPacket(buf, buf.length);
				socket.receive(request);
				String text = "your address is " + request.getAddress().getHostAddress() + ":" + request.getPort() + ";";
				byte[] answer = text.getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
			}
			catch (Throwable e) { }
		}
	}

	public static void main(String[] args) throws Exception
	{
		for (String hostPort : args)
		{
			StunServer server = new StunServer(hostPort);
			server.start();
			System.out.println("stun server listening on " + server.socket.getLocalSocketAddress());
		}
	}
}
