/*
 * Runs the servers and the NAT check the way an embedding app would. The handler is set first,
 * because clients hand every message to core.requestHandler. Both TcpServers then start, and the
 * NAT check runs to its end. Then the servers serve for the given seconds and both are terminated.
 */
package com.lanmelio.mizudroid.sipstack;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The embedding app's part, run in Robolectric as its Android host. The default test run skips
 * it; "mvn -q test -Dtest=SipstackExample" runs it. Properties and their defaults: stun
 * (127.0.0.1:3478), stun2 (127.0.0.2:3478), natMode (2), sipPort (5060), testPort (8080),
 * seconds (60).
 */
@RunWith(RobolectricTestRunner.class)
public class SipstackExample
{
	@Test
	public void serve() throws Exception
	{
		// Robolectric's ShadowLog copies the Log.println output of ServerCore.writeLog to standard
		// output.
		ShadowLog.stream = System.out;
		ServerCore core = new ServerCore(RuntimeEnvironment.getApplication());
		ServerCore.stunHost = System.getProperty("stun", "127.0.0.1:3478");
		ServerCore.secondStunHost = System.getProperty("stun2", "127.0.0.2:3478");
		ServerCore.natMode = Integer.getInteger("natMode", 2);
		core.requestHandler = new RequestHandler()
		{
			@Override
			public boolean handlePacket(String ip, int port, byte[] data, int length, int localPort, int serverSetting, Object transport1, Object transport2, Object transport3, TcpServerClient client)
			{
				System.out.println("message from " + ip + ":" + port + "\n" + new String(data, 0, length, StandardCharsets.UTF_8));
				return true;
			}
		};
		// Kind 0 is signaling and kind 5 is the test server. The ServerSocket constructor throws
		// if the fixed port is already taken.
		TcpServer signaling = new TcpServer(core, 0, Integer.getInteger("sipPort", 5060));
		TcpServer test = new TcpServer(core, 5, Integer.getInteger("testPort", 8080));
		signaling.start();
		test.start();

		NatCheckThread check = new NatCheckThread(core);
		core.natCheckThread = check;
		check.start();
		// join without a timeout blocks until the check ends.
		check.join();
		System.out.println("nat check: state " + core.natCheckState + ", public " + core.formatAddress(core.publicPort, core.publicAddress) + ", match " + core.natMatch);

		int seconds = Integer.getInteger("seconds", 60);
		System.out.println("serving signaling on tcp port " + signaling.localPort + " and the test page on " + test.localPort + " for " + seconds + " s");
		// The 1000L multiplies in long, so a large seconds value cannot overflow an int.
		Thread.sleep(seconds * 1000L);
		signaling.terminate();
		test.terminate();
	}
}
