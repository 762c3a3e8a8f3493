/*
 * Drives TcpServerClient over a real loopback connection. Each test starts a TcpServer of one kind
 * on a free port, connects a Socket and writes raw bytes to it. The handler queues "ip:port text"
 * for each message that it is handed, and next() takes these in order. The tests cover
 * Content-Length framing across split writes, keepalive replies, the test kind's HTTP and echo
 * replies, a client leaving the server's list when the peer closes, and input that gets dropped.
 */
package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TcpServerClientTest
{
	private ServerCore core;
	private TcpServer server;
	private Socket socket;
	/**
	 * A blocking queue is used because the handler runs on the client's thread while the test
	 * thread polls.
	 */
	private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@Before
	public void setUp()
	{
		core = new ServerCore(RuntimeEnvironment.getApplication());
		core.requestHandler = new RequestHandler()
		{
			@Override
			public boolean handlePacket(String ip, int port, byte[] data, int length, int localPort, int serverSetting, Object transport1, Object transport2, Object transport3, TcpServerClient client)
			{
				received.add(ip + ":" + port + " " + new String(data, 0, length, StandardCharsets.UTF_8));
				return true;
			}
		};
	}

	@After
	public void tearDown() throws Exception
	{
		if (socket != null) socket.close();
		if (server != null) server.terminate();
	}

	private void connect(int kind) throws Exception
	{
		// Port 0 binds a free port, and localPort holds the port that was bound.
		server = new TcpServer(core, kind, 0);
		server.start();
		socket = new Socket("127.0.0.1", server.localPort);
		socket.setSoTimeout(5000);
		// a keepalive answered: the client runs, is listed and has its streams open
		write("Da6A \r\nDa6A");
		read(4);
	}

	private void write(String text) throws Exception
	{
		socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
	}

	private String read(int length) throws Exception
	{
		byte[] b = new byte[length];
		InputStream in = socket.getInputStream();
		// read may return fewer bytes than asked, so it loops. At end of stream it stops early and
		// leaves the rest as zero bytes.
		for (int n = 0; n < length; )
		{
			int r = in.read(b, n, length - n);
			if (r < 0) break;
			n += r;
		}
		return new String(b, StandardCharsets.UTF_8);
	}

	// what the handler got next, with the peer's address and port
	private String next() throws Exception
	{
		String m = received.poll(5, TimeUnit.SECONDS);
		// The server sees this socket's local port as the peer's port. If the prefix does not
		// match, the whole string is returned, so a failed assertion shows it.
		String peer = "127.0.0.1:" + socket.getLocalPort() + " ";
		return m != null && m.startsWith(peer) ? m.substring(peer.length()) : m;
	}

	private static String sip(String method, String lengthHeader, String body)
	{
		// For example, sip("BYE", "Content-Length:", "") ends in "Content-Length: 0\r\n\r\n" with
		// an empty body.
		return method + " sip:bob@example.com SIP/2.0\r\nCall-ID: c1\r\n" + lengthHeader + " " + body.length() + "\r\n\r\n" + body;
	}

	@Test
	public void signalingFramesMessagesByContentLength() throws Exception
	{
		connect(0);
		String invite = sip("INVITE", "Content-Length:", "v=0 hello"), bye = sip("BYE", "Content-Length:", "");
		// Two messages in one write must come out as two separate messages.
		write(invite + bye);
		assertEquals(invite, next());
		assertEquals(bye, next());

		// The last 4 bytes are held back for 300 ms, so the message arrives in two reads but must
		// still be handed on whole.
		write(invite.substring(0, invite.length() - 4));
		Thread.sleep(300);
		write(invite.substring(invite.length() - 4));
		assertEquals(invite, next());

		StringBuilder body = new StringBuilder();
		for (int i = 0; i < 2000; i++) body.append('b');
		String large = sip("MESSAGE", "Content-Length:", body.toString());
		// A body of 2000 bytes is split at 1800, and the message must still arrive as one.
		write(large.substring(0, 1800));
		Thread.sleep(300);
		write(large.substring(1800));
		assertEquals(large, next());

		// The compact header "l:" must frame the message like Content-Length.
		String compact = sip("MESSAGE", "l:", "compact");
		write(compact);
		assertEquals(compact, next());

		// With mode 3, only the body after the blank line is expected.
		core.tcpPacketMode = 3;
		write(invite);
		assertEquals("v=0 hello", next());
	}

	@Test
	public void keepaliveIsAnsweredAndNotHandedOn() throws Exception
	{
		connect(0);
		write("Da6A \r\nDa6A");
		// The reply is four bytes. The OPTIONS is the next thing in the queue, which shows the
		// keepalive was not handed on.
		assertEquals("  \r\n", read(4));
		String options = sip("OPTIONS", "Content-Length:", "");
		write(options);
		assertEquals(options, next());
	}

	@Test
	public void testKindAnswersHttpAndEchoesOtherText() throws Exception
	{
		connect(5);
		write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		// Content-Length 50 matches the body: "The webphone built-in server is working correctly."
		// is 50 characters. "Echo: ping" is 10.
		String head = "HTTP/1.1 200 OK\r\nServer: Examplesoft\r\nAccess-Control-Allow-Origin: *\r\nContent-Length: 50\r\n\r\n";
		assertEquals(head + "The webphone built-in server is working correctly.", read(head.length() + 50));
		write("ping");
		assertEquals("Echo: ping", read(10));
	}

	@Test
	public void clientLeavesServerWhenPeerCloses() throws Exception
	{
		connect(0);
		TcpServerClient client = server.clients.peek();
		assertTrue(client.send(2, new byte[] { 'h', 'i' }));
		socket.close();
		// Polls up to 100 × 20 ms, 2 s in all, for the client to leave the list.
		for (int i = 0; i < 100 && !server.clients.isEmpty(); i++) Thread.sleep(20);
		assertTrue(server.clients.isEmpty());
		assertFalse(client.send(2, new byte[] { 'h', 'i' }));
	}

	@Test
	public void unusableInputIsDropped() throws Exception
	{
		connect(0);
		String options = sip("OPTIONS", "Content-Length:", "");
		StringBuilder junk = new StringBuilder();
		// 1600 bytes with no message in them must not block the OPTIONS that follows.
		for (int i = 0; i < 1600; i++) junk.append('x');
		write(junk.toString());
		Thread.sleep(300);
		write(options);
		assertEquals(options, next());

		// The header claims 10000 bytes but only 4 follow. The test expects the next OPTIONS to be
		// delivered anyway.
		write("INVITE sip:bob@example.com SIP/2.0\r\nContent-Length: 10000\r\n\r\nbody");
		Thread.sleep(300);
		write(options);
		assertEquals(options, next());

		// With incoming blocked, nothing may reach the handler within 500 ms.
		core.blockIncoming = 1;
		write(options);
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}
}
