/*
 * Serves one accepted TCP connection on its own thread: run configures the socket, reads chunks of
 * up to 10000 bytes and dispatches them by clientKind, which is copied from the owning TcpServer.
 * For signaling clients, onDataReceived appends each chunk to parseBuffer and calls parseInput
 * repeatedly. parseInput uses the Content-Length header (full or compact "l:" form) and the blank
 * line to cut complete messages into packetBuffer and hands them to core.requestHandler. Test
 * clients get a fixed HTTP reply or an echo, and a fixed 11-byte keepalive gets a short reply for
 * any kind. When the read loop ends, close marks the client stopped, removes it once from the
 * server's client list and closes the streams and socket.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;

/**
 * The constructor only copies settings from the server; the streams and remote address are filled
 * in by run, so isUsable and send return false until run has opened the streams.
 */
public final class TcpServerClient extends Thread
{
	public TcpServer server = null;
	public ServerCore core = null;
    
    public Socket socket = null; //the tcp socket
    public InputStream inputStream = null; //read stream
    public OutputStream outputStream = null; //write stream

    public byte[] readBuffer = null; //a temporary buffer to read input
	/**
	 * Volatile so a close from another thread is seen by the read loop; the loop checks it only
	 * between reads, so a blocked read ends when close shuts the socket.
	 */
	public volatile boolean stopped = false;
    public String remoteip = "";
    public int remoteport = -1;
    
    public final int maxReadSize = 10000;
    public int serverSetting = 1;
    public int localport = 0; // local port


    /**
     * Copied from the server in the constructor; run dispatches on it and log appends a matching
     * tag.
     */
    public int clientKind = 16; // 0=signaling 4=rtspvideo 5=test 15=other 16=unknown
    /**
     * Guards close so the client is taken out of server.clients at most once even if close runs
     * again.
     */
    public boolean removedFromServer = false;
    
    /**
     * Time of the previous signaling chunk; a gap over 8000 ms makes onDataReceived discard any
     * partial message still buffered.
     */
    public long lastReceiveTime = 0;

    /**
     * Accumulates signaling bytes until parseInput cuts whole messages off its front; the 350
     * spare bytes leave room for the zero written after the data.
     */
    public final byte[] parseBuffer = new byte[maxReadSize + 350];
    public int parseLength = 0; //number of bytes in buffer

    /**
     * Holds the message last extracted by parseInput; it is passed to the handler by reference and
     * overwritten by the next extraction.
     */
    public final byte[] packetBuffer = new byte[maxReadSize + 350];
    public int packetLength = 0; //number of bytes in buffer

    public TcpServerClient(TcpServer t, Socket s)
    {
		server = t;
		socket = s;
		clientKind = server.clientKind;
		core = server.core;
		localport = server.localPort;
		serverSetting = server.serverSetting;
    }
    
    public final void log(int loglevel, String mess)
    {
    	if (core.logLevel >= loglevel)
    	{
    		switch (clientKind)
    		{
    			case 0: mess += " (TCPServerClient signaling)"; break;
    			case 4: mess += " (TCPServerClient rtspvideo)"; break;
    			case 5: mess += " (TCPServerClient test)"; break;
    			case 15: mess += " (TCPServerClient other)"; break;
    			case 16: mess += " (TCPServerClient unknown)"; break;
    			default: mess += " (TCPServerClient unrecognized" + Integer.toString(clientKind) + ")";
    		}
    	    core.log(loglevel, mess, false);
    	}
	}

	public final boolean isUsable()
	{
	    // All must hold: not stopped, streams opened by run, the server still running with a bound
	    // port, and the socket connected and not closed.
	    return !stopped && server != null && socket != null && inputStream != null && outputStream != null && !server.stopped && server.localPort >= 1 && socket.isConnected() && !socket.isClosed();
	}
	
	/**
	 * Tries to take one message off the front of parseBuffer. Returns 0 when the data is
	 * unparsable or an exception occurs (the caller then clears the buffer), 1 when more data is
	 * needed or input is blocked, 2 when a message was extracted but there is no handler or it
	 * returned false, and 3 when the handler accepted it.
	 */
	public final int parseInput()
    {
		// lv records the last step reached and is added to the exception log text.
		int lv = 1;
		byte uc;
    	try
    	{
    		int contentlength=-1,hpos=0;
    		packetLength=0;
			// Blocking returns 1 without touching parseBuffer, so the caller stops parsing but the
			// bytes stay buffered.
			if (core.blockIncoming > 0 && core.blockIncoming != 2)
			{
				if (core.traceLevel >= 5) log(5,"EVENT,dropp incoming TCP packet (blockincoming / test)");
				return 1;
			}
			// look for the first "l:" (compact form) or "Content-Length:" header
			for(int i=1; i<parseLength-4;i++)
			{
				uc = parseBuffer[i];
				// The compact "l:" form only counts after an LF; the long form is compared letter
				// by letter case-insensitively, and the i < parseLength-17 bound keeps those reads
				// inside the buffered data.
				if ((uc == 'l' && parseBuffer[i-1] == 10 && parseBuffer[i + 1] == ':') || (i < parseLength-17 && (uc == 'c' || uc == 'C')))
				{
					if (uc != 'l')
					{
						if (!(parseBuffer[i + 1] == 'o' || parseBuffer[i + 1] == 'O') || !(parseBuffer[i + 2] == 'n' || parseBuffer[i+2] == 'N') || !(parseBuffer[i + 3] == 't' || parseBuffer[i + 3] == 'T') || !(parseBuffer[i + 4] == 'e' || parseBuffer[i + 4] == 'E') || !(parseBuffer[i + 5] == 'n' || parseBuffer[i + 5] == 'N') || !(parseBuffer[i + 6] == 't' || parseBuffer[i + 6] == 'T') || parseBuffer[i + 7] != '-' || !(parseBuffer[i + 8] == 'l' || parseBuffer[i + 8] == 'L') || !(parseBuffer[i + 9] == 'e' || parseBuffer[i + 9] == 'E') || !(parseBuffer[i + 10] == 'n' || parseBuffer[i + 10] == 'N') || !(parseBuffer[i + 11] == 'g' || parseBuffer[i + 11] == 'G') || !(parseBuffer[i + 12] == 't' || parseBuffer[i + 12] == 'T') || !(parseBuffer[i + 13] == 'h' || parseBuffer[i + 13] == 'H') || parseBuffer[i + 14] != ':')
							continue;
					}

					// p points just after the colon: i+2 for "l:", i+15 for "Content-Length:".
					// Example: "Content-Length: 120" found at i=40 gives p=55 and the text " 120".
					int p=i+2;
					if (uc != 'l') p += 13;
					int hlen = 0;
					lv=4;
					// The value ends at CR or LF, or after six characters; " 120\r" trims to "120"
					// and sets contentlength to 120. An empty or negative value, or one of 10000
					// or more, clears parseLength instead.
					for(int j=p; j < parseLength;j++)
					{
						hlen++;
						uc = parseBuffer[j];
						if (uc == 13 || uc == 10 || hlen > 6)
						{
							hpos = p;
							String clen = ServerCore.bytesToString(p,parseBuffer,j-p).trim();
							int d = -1;
							if (clen.length() > 0) d = ServerCore.parseInt(-1,clen);
							if (d < 0 || d >= maxReadSize)
								parseLength = 0;
							else
								contentlength = d;
							lv=5;
							break;
						}
					}
					// Only the first matching header is used; without a line end after it
					// contentlength stays -1.
					break;
				}
			}
			// A zero-length body is only accepted outside packet mode 3, since mode 3 delivers the
			// body alone.
			if (contentlength > 0 || (contentlength == 0 && core.tcpPacketMode < 3))
			{
				if (hpos < 0) hpos = 0;
				int k = 0;
				lv=6;
				// The blank line (CR LF CR LF) is searched from the header value onward for at
				// most 1500 positions; the body starts right after it.
				for(int i=hpos; i< parseLength-3;i++)
				{
					k++;
					if (k > 1500) break;
					if (parseBuffer[i] == 13 && parseBuffer[i+1] == 10 && parseBuffer[i+2] == 13 && parseBuffer[i+3] == 10)
					{
						int p=i+4;
						lv=7;
						// Example: parseLength 300, blank line at i=180 gives p=184; with
						// contentlength 100 the message is 284 bytes (only the 100 body bytes in
						// mode 3), and the remaining 16 bytes move to the front for the next pass.
						if (parseLength-p >= contentlength)
						{
							if (core.tcpPacketMode == 3)
							{
								System.arraycopy(parseBuffer, p, packetBuffer, 0,contentlength);
								packetLength = contentlength;
							}
							else
							{
								System.arraycopy(parseBuffer, 0, packetBuffer, 0, p + contentlength);
								packetLength=p+contentlength;
							}
							int remainings = parseLength - p - contentlength;
							if (remainings < 0)
							{
								log(3, "ERROR, tcp minus remainings (" + Integer.toString(remainings) + ")");
								remainings = 0;
							}
							if (remainings > 0)
							{
								System.arraycopy(parseBuffer, p + contentlength, parseBuffer, 0, remainings);
							}
							parseLength = remainings;
						}
						break;
					}
				}
			}
			if (packetLength < 1)
			{
				// Without a complete message, more than 1500 buffered bytes beyond the announced
				// body are treated as unparsable and dropped instead of kept waiting.
				if (parseLength > 1500 + Math.max(contentlength, 0))
				{
					if (core.traceLevel >= 3) log(3,"ERROR, tcp no valid packet found (" + Integer.toString(parseLength) + " " + Integer.toString(packetLength) + " " + Integer.toString(contentlength) + " " + Integer.toString(core.tcpPacketMode) + ")");
					parseLength = 0;
					return 0;
				}
				// Otherwise the bytes are kept and 1 is returned until a later chunk completes the
				// message.
				if (core.traceLevel >= 9) log(9,"EVENT,tcp wait for more data (" + Integer.toString(parseLength) + " " + Integer.toString(packetLength) + " " + Integer.toString(contentlength) + " " + Integer.toString(core.tcpPacketMode) + ")");
				return 1;
			}
			else
			{
				lv=13;
				// Set whenever a whole message was extracted, even when no handler is set.
				core.tcpReceived = 1;
                RequestHandler h = core.requestHandler;
                if (h == null)
                	return 2;
                
				// The message is passed with the sender's address and port, this server's local
				// port and this client itself.
				boolean result = h.handlePacket(remoteip, remoteport, packetBuffer, packetLength, server.localPort, serverSetting, null, null, null, this);

				if (result)
				    return 3;
				else
				    return 2;
			}
    	}
        catch (Throwable ex)
        {
            // Exceptions fall through to return 0, so onDataReceived discards the buffer.
            core.logException(2, "tcp parse received inner" + Integer.toString(lv), ex);
        }
    	return 0;
    }

	/**
	 * Socket option failures are only logged and the connection proceeds; any exception inside the
	 * read loop ends it, and the normal paths end in close(true).
	 */
	@Override
	public final void run()
	{
		int lv = 1;
		try
		{
			if (stopped || socket == null)
			{
			    close(true);
			    return;
			}

			lv = 2;
			core.registerThread("TCPServerClient");

			lv = 3;
			try
			{
				// trafficClass 1 maps to the reliability TOS bit, values above 1 are used as the
				// raw traffic class, and 0 leaves it unchanged.
				int prio = core.trafficClass;
				if (prio == 1)
				{
					lv = 18104;
					socket.setTrafficClass(0x04); //IPTOS_RELIABILITY
				}
				else if (prio > 1)
				{
					lv = 18105;
					socket.setTrafficClass(prio);
				}

				lv = 18106;
				socket.setPerformancePreferences(1, 5, 1);
				core.log(8, "EVENT,disable nagle 8", false);
                if (core.tcpNoDelay != 0)
                    socket.setTcpNoDelay(true);

				// Both buffer sizes are set only when core reports a positive receive size.
				if (core.getSocketBufferSize(1,1,false) > 0)
				{
					socket.setReceiveBufferSize(core.getSocketBufferSize(1,1,false));
					socket.setSendBufferSize(core.getSocketBufferSize(1,1,true));
				}
			}
			catch (Throwable ex)
			{
				core.logException(4, "(TCPServerClient) setparams", ex);
			}
			
			lv = 4;
			InetSocketAddress a = (InetSocketAddress)socket.getRemoteSocketAddress();
			remoteport = a.getPort();
			remoteip = a.getAddress().getHostAddress();

			lv = 5;
			inputStream = socket.getInputStream();
			lv = 6;
			outputStream = socket.getOutputStream();
			
			lv = 7;
			localport = socket.getLocalPort(); //my port open
			lv = 70544;
			if (outputStream != null && inputStream != null)
			{
				lv = 8;
				// Reads ask for at most maxReadSize bytes, so onDataReceived's length check never
				// rejects a full read.
				readBuffer = new byte[maxReadSize + 350];
				
				int read;
				lv = 8;
				log(5,"EVENT,TCPServerClient io started with " + core.formatAddress(remoteport, remoteip));
				while(!stopped)
				{
					try
					{
						lv = 9;
						read = inputStream.read(readBuffer, 0, maxReadSize); //Read something from the socket, this statement is blocking
						lv = 10;
						if (read == -1) { log(4,"EVENT, TCPServerClient read eof"); break; }
						// A zero-byte read is retried after a minimal sleep rather than treated as
						// end of stream.
						if (read < 1) { Thread.sleep(0, 1); continue; }
						lv = 11;

		                // Chunks whose first three bytes are all zero are ignored without any
		                // reply.
		                if (readBuffer[0] !=0 || readBuffer[1] !=0 || readBuffer[2] != 0)
		                {
		                    // Only a read of exactly 11 bytes with this pattern counts as
		                    // keepalive; it is answered with two spaces and CRLF.
		                    if (read == 11 && readBuffer[4] == 32 && readBuffer[5] == 13 && readBuffer[6] == 10 && readBuffer[0] == 'D' && readBuffer[1] == 'a' && readBuffer[2] == '6' && readBuffer[3] == 'A' && readBuffer[7] == 'D' && readBuffer[8] == 'a' && readBuffer[9] == '6' && readBuffer[10] == 'A')
		                    {
								// keepalive: answer it
								byte[] resp = ServerCore.stringToRawBytes("  \r\n");

								outputStream.write(resp,0,resp.length);

								// Keepalives from local addresses do not refresh
								// core.lastKeepAliveTime.
								if (!core.isLocalAddress(remoteip))
									core.lastKeepAliveTime = SystemClock.elapsedRealtime();
		                    }
		                    else
		                    {
		            			lv = 12;

		                        if (clientKind == 0) // signaling kind
		                        {
		                        	lv = 14;
		                        	onDataReceived(read, readBuffer);
		                        	// Server-wide receive time, separate from this client's
		                        	// lastReceiveTime used by the parser.
		                        	server.lastReceiveTime = SystemClock.elapsedRealtime(); //last data received
		                        }
		                        else if (clientKind == 4) //4 = rtspvideo kind
		                        {
		            				lv = 15;
		                            new String(readBuffer, 0, read);
		                            throw new NullPointerException();
		                        }
		                        else if (clientKind == 5) //5 = test kind
		                        {
		            				lv = 16;
		                            String s = new String(readBuffer, 0, read);
			            			log(5,"EVENT, test recv: " + s);

		                        	// A chunk containing " HTTP/" gets a fixed 200 response whose
		                        	// 50-character body matches its Content-Length; any other text
		                        	// is echoed back prefixed with "Echo: ".
		                        	if (s.contains(" HTTP/"))
		                        	{
		                                String resp = "HTTP/1.1" + " 200 OK\r\n";
		                                resp += "Server: " + "Examplesoft" + "\r\n";
			            				resp += "Access-Control-Allow-Origin: *\r\n";
		                                resp += "Content-Length: " + Integer.toString(50) + "\r\n";
		                                resp += "\r\n";
			            				resp += "The webphone built-in server is working correctly.";

			            				log(5,"EVENT, test send: " + resp);
		                                byte [] buffer = ServerCore.stringToBytes(resp);

		                                send(buffer.length, buffer);
		                        	}
		                        	else
		                        	{
		                        		String resp = "Echo: "+s;
			            				log(5,"EVENT, test send: " + resp);
		                                byte [] buffer = ServerCore.stringToBytes(resp);

		                                send(buffer.length, buffer);
		                        	}
		                        }
		                    }
		                }
					}
					catch (Throwable ex)
					{
						// Any read or dispatch error, including the one raised when close shuts
						// the socket during a blocking read, leaves the loop and reaches
						// close(true).
						core.logException(4, "(TCPServerClient) runInner ("+Integer.toString(lv)+")", ex);
						break;
					}
				}
			}
			else
			{
				close(true);
				return;
			}
		}
		catch (Throwable ex)
		{
	        try
	        {
	            core.logException(4, "(TCPServerClient) runExtern ("+Integer.toString(lv)+")", ex);
	        }
	        catch (Throwable e)
	        {
	        	// If even logging fails, the thread returns without calling close.
	        	ServerCore.logFatal("FATALCATCH: TCPServerClient.runex");
	        	return;
	        }
		}
		
		try
		{
			close(true);
		}
		catch (Throwable e) { ServerCore.logFatal("FATALCATCH: TCPServerClient.runex"); }
	}

    /**
     * Writes the first len bytes on the caller's thread and records server.lastSendTime; returns
     * false without writing when the client is not usable, and turns write errors into a logged
     * false.
     */
    public final boolean send(int len, byte [] bytes)
    {
        try
        {
            if (!isUsable()) return false;

            outputStream.write(bytes, 0, len);
            server.lastSendTime = SystemClock.elapsedRealtime();
            return true;
        }
        catch (Throwable ex)
        {
            core.logException(4, "(TCPServerClient) send", ex);
            return false;
        }
    }

	/**
	 * Can run more than once: stopped stays true, list removal is guarded by removedFromServer,
	 * and close errors are swallowed; close(false) leaves the client in server.clients.
	 */
	public final void close(boolean removeFromServer)
	{
		log(5, "EVENT,tcpserverclient close");
		
		stopped = true;

		try
		{
			if (removeFromServer && !removedFromServer && server != null)
			{
				removedFromServer = true;
				if (server.clients != null)
				{
					try
                    {
						// Removal compares by identity and stops at the first match.
						Iterator<TcpServerClient> i = server.clients.iterator();
						while (i.hasNext())
						{
		                    TcpServerClient o = i.next();
							if (o == this)
							{
								i.remove();
								break;
							}
						}
					}
					catch (Throwable ex)
                    {
                        server.core.reportException(2, "TCPServer.RemoveFromClientList", ex);
                    }
				}
			}
		}
		catch (Throwable ex) { }

		try
		{
			if (outputStream != null)
			{
		        try {outputStream.close();} catch (Throwable e) { }
			}

			if (inputStream != null)
			{
		        try {inputStream.close();} catch (Throwable e) { }
			}
			if (socket != null) {socket.close();}
		}
		catch (Throwable e) { }

		try
		{
			// Nulling the streams makes isUsable false, so later send calls return false.
			outputStream = null;
			inputStream = null;
			socket = null;
			readBuffer = null;
		}
		catch (Throwable ex) { }
	}	
	
	public final boolean isReady()	{ return isUsable(); }		
	
	/**
	 * Called when new data is received
	 */
	public final void onDataReceived(int len, byte [] bytes)
	{
		if (len < 1 || len > maxReadSize) return;

        long parseStart = 0;
        int i = 0;
        int loopcount = 0;
        int lv = 1;

        try
        {
			// Example: a partial message buffered at t=0 and the next chunk at t=9000 ms, so the
			// old bytes are dropped and the new chunk starts a fresh buffer.
			if (SystemClock.elapsedRealtime() - lastReceiveTime> 8000) parseLength = 0;
			lastReceiveTime = SystemClock.elapsedRealtime();
			// When the new bytes would not fit, the buffer is cleared instead of overflowing.
			// After this parseLength is at most maxReadSize, so the terminator write below stays
			// inside the 10350-byte buffer.
			if (parseLength + len >= maxReadSize) parseLength = 0;
			System.arraycopy(bytes, 0, parseBuffer, parseLength, len);
			parseLength += len;
			parseBuffer[parseLength] = 0;
			// Below 20 buffered bytes parsing is skipped until more data arrives.
			if (parseLength < 20) return;

			lv = 6;
			if (core.traceLevel > 4) parseStart = SystemClock.elapsedRealtime();
			do
			{
				if (i >= 60) break;
				loopcount++;
				if (loopcount > 80) break;
				// The loop continues only while parseInput extracted a message (result 2 or 3); a
				// result of 0 also discards the buffered bytes.
				int res = parseInput();
				if (res == 0)
				{
					parseLength = 0;
				}
				if (res < 2) break;
				i++;
			}
			while (true);

			// After more than 50 passes any leftover bytes are discarded.
			if (loopcount > 50)
			{
				log(4, "WARNING, (tcp) recv too many loops");
				parseLength = 0;
			}
			// Only reported when traceLevel is above 4, since parseStart is recorded only then.
			if (core.traceLevel > 4 && SystemClock.elapsedRealtime() - parseStart > 180) log(4,"WARNING, (tcp) parsing time was " + Long.toString(SystemClock.elapsedRealtime() - parseStart) + " msec");
        }
        catch (Throwable ex) { core.logException(2,"tcp parse received" + Integer.toString(lv),ex); }
	}

}
