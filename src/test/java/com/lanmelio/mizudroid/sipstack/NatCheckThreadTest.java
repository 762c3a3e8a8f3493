package com.lanmelio.mizudroid.sipstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NatCheckThreadTest
{
	private ServerCore core;
	private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();

	@Before
	public void setUp() throws Exception
	{
		core = new ServerCore(RuntimeEnvironment.getApplication());
		// keeps the check from looking up the server names that it has built in
		core.hairpinCheckAddr = "127.0.0.1";
		ServerCore.stunHost = "127.0.0.1:" + stun("127.0.0.1");
		ServerCore.secondStunHost = "127.0.0.2:" + stun("127.0.0.2");
		ServerCore.natMode = 2;
		ServerCore.mediaenchMode = 0;
	}

	@After
	public void tearDown()
	{
		for (DatagramSocket s : sockets) s.close();
	}

	private int stun(String ip) throws Exception
	{
		// Port 0 makes the socket bind a free port.
		StunServer server = new StunServer(ip + ":0");
		server.start();
		sockets.add(server.socket);
		// One answer first, so that both servers are up before the check's five rounds run out.
		DatagramSocket probe = new DatagramSocket();
		sockets.add(probe);
		probe.setSoTimeout(5000);
		// The StunServer answers any datagram, so a single byte is enough. receive blocks until
		// that answer arrives, and after 5000 ms it throws and fails setUp.
		probe.send(new DatagramPacket(new byte[] { 'G' }, 1, server.socket.getLocalSocketAddress()));
		probe.receive(new DatagramPacket(new byte[100], 100));
		return server.socket.getLocalPort();
	}

	// A server of the test's own that sends these answers in turn, "%s" standing for the address
	// and port that it saw, then stays silent.
	private int responder(final String... answers) throws Exception
	{
		final DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		sockets.add(s);
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// n counts every datagram received. After the scripted answers are used up,
					// later requests are still read but get no reply.
					for (int n = 0; ; n++)
					{
						DatagramPacket p = new DatagramPacket(new byte[100], 100);
						s.receive(p);
						if (n >= answers.length) continue;
						byte[] a = String.format(answers[n], p.getAddress().getHostAddress() + ":" + p.getPort()).getBytes(StandardCharsets.UTF_8);
						s.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
					}
				}
				catch (Throwable e) { }
			}
		}.start();
		return s.getLocalPort();
	}

	private NatCheckThread start()
	{
		NatCheckThread check = new NatCheckThread(core);
		// The field is set before the start, and the first test expects the check to clear it
		// again when it ends.
		core.natCheckThread = check;
		check.start();
		return check;
	}

	private void runCheck() throws Exception
	{
		NatCheckThread check = start();
		// Waits at most 15 s, so a check that hangs fails the assertion instead of blocking the
		// run.
		check.join(15000);
		assertFalse(check.isAlive());
	}

	@Test
	public void twoServersConfirmThePublicAddress() throws Exception
	{
		runCheck();
		assertEquals(2, core.natCheckState);
		assertNull(core.natCheckThread);
		assertEquals(0, core.localPort % 2);
		assertEquals("127.0.0.1", core.publicAddress);
		assertEquals(core.localPort, core.publicPort);
		assertEquals(2, core.natMatch);
		assertEquals("127.0.0.1", core.stunPublicAddress);
		assertEquals(core.localPort, core.stunPublicPort);
	}

	@Test
	public void natModeZeroOnlyRecordsTheStunAnswer() throws Exception
	{
		ServerCore.natMode = 0;
		// natMatch is preset to 1 to show that mode 0 leaves it alone and leaves publicAddress
		// empty.
		core.natMatch = 1;
		runCheck();
		assertEquals("127.0.0.1", core.stunPublicAddress);
		assertEquals(core.localPort, core.stunPublicPort);
		assertEquals("", core.publicAddress);
		assertEquals(1, core.natMatch);
	}

	@Test
	public void unusableAnswersAreSkipped() throws Exception
	{
		ServerCore.natMode = 0;
		// The answers come in order: a private address, an address with an octet above 255, a
		// wrong word ("was"), and then the real address. Only the fourth answer is expected to be
		// recorded.
		ServerCore.stunHost = "127.0.0.1:" + responder("yours is 192.168.1.5:5000;", "yours is 999.1.2.3:5000;", "yours was %s;", "yours is %s;");
		ServerCore.secondStunHost = "";
		runCheck();
		assertEquals("127.0.0.1", core.stunPublicAddress);
		assertEquals(core.localPort, core.stunPublicPort);
	}

	@Test
	public void noFreePortEndsInStateThree() throws Exception
	{
		List<DatagramSocket> taken = new ArrayList<DatagramSocket>();
		// Looks for a base at which the 15 even ports base, base+2 … base+28 can all be bound. If
		// any bind fails, fewer than 15 are held and the next base, 30 higher, is tried. The check
		// starts at the last base tried, finds every port held and is expected to end in state 3.
		for (int base = 20000; taken.size() < 15; base += 30)
		{
			for (DatagramSocket s : taken) s.close();
			taken.clear();
			try
			{
				for (int port = base; port < base + 30; port += 2) taken.add(new DatagramSocket(port));
			}
			catch (Throwable e) { }
			core.configuredPort = base;
		}
		sockets.addAll(taken);
		runCheck();
		assertEquals(3, core.natCheckState);
	}

	@Test
	public void aSilentServerIsNoReceiveAndTerminateEndsTheCheck() throws Exception
	{
		ServerCore.stunHost = "127.0.0.1:" + responder();
		ServerCore.secondStunHost = "";
		// responder() without answers never replies. The preset count staying at 3 and
		// lastReceiveTime staying 0 show that silence is not counted as a failed receive.
		core.receiveFailCount = 3;
		NatCheckThread check = start();
		// past the first 1200 ms receive timeout
		Thread.sleep(2000);
		long begin = System.currentTimeMillis();
		check.terminate();
		check.join(3000);
		assertFalse(check.isAlive());
		// terminate must end the check within 1000 ms.
		assertTrue(System.currentTimeMillis() - begin < 1000);
		assertEquals(3, core.receiveFailCount);
		assertEquals(0, core.lastReceiveTime);
	}

	@Test
	public void mediaenchFailuresAreCountedAcrossRuns() throws Exception
	{
		ServerCore.mediaenchMode = 1;
		// The first run raises the stored count from 6 to 7. A new ServerCore reads it back, which
		// proves it was written to SharedPreferences. The second run leaves it at 7, and state 5
		// (a port mapping made) resets it to 0.
		core.writeIntSetting(6, "stat_mediaenchfailcount");
		runCheck();
		assertEquals(7, new ServerCore(RuntimeEnvironment.getApplication()).readIntSetting(0, "stat_mediaenchfailcount"));
		runCheck();
		assertEquals(7, core.readIntSetting(0, "stat_mediaenchfailcount"));
		core.mediaench.state = 5;
		runCheck();
		assertEquals(0, core.readIntSetting(0, "stat_mediaenchfailcount"));
	}
}
