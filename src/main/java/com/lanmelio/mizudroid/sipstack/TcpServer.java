package com.lanmelio.mizudroid.sipstack;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A listening TCP socket: accepts connections until terminated and serves each on its own
 * TcpServerClient thread.
 */
public final class TcpServer extends Thread
{
	public ServerCore core = null;
	public ServerSocket serverSocket = null;
	public int clientKind = 0; // 0=signaling 4=rtspvideo 5=test
	public int localPort = 0;
	public int serverSetting = 1;
	public volatile boolean stopped = false;
	public final ConcurrentLinkedQueue<TcpServerClient> clients = new ConcurrentLinkedQueue<TcpServerClient>();
	public long lastReceiveTime = 0;
	public long lastSendTime = 0;

	// port 0 asks for a free one; localPort holds the bound port
	public TcpServer(ServerCore c, int kind, int port) throws IOException
	{
		super();
		setName("TCPServer");
		core = c;
		clientKind = kind;
		serverSocket = new ServerSocket(port);
		localPort = serverSocket.getLocalPort();
	}

	@Override
	public void run()
	{
		core.registerThread("TCPServer");
		core.log(4, "EVENT,tcp server listening on port " + ServerCore.toStr(localPort), false);
		while (!stopped)
		{
			try
			{
				Socket s = serverSocket.accept();
				TcpServerClient client = new TcpServerClient(this, s);
				clients.add(client);
				client.start();
			}
			catch (Throwable e)
			{
				if (!stopped) core.logException(4, "(TCPServer) accept", e);
			}
		}
	}

	// stops accepting and closes the open clients
	public void terminate()
	{
		stopped = true;
		try
		{
			serverSocket.close();
		} catch (Throwable e) { }
		for (TcpServerClient client : clients)
			client.close(true);
	}
}
