/*
 * Runs on its own thread as a one-shot check. It binds a local UDP port, may wait for a Mediaench
 * helper, and then sends a short payload to one or two servers. It parses text replies of the form
 * "... is addr:port;" to learn the public address and port mapped to that local port. Progress and
 * results go into fields of the shared ServerCore, and static ServerCore settings such as natMode
 * steer the outcome and can be changed by it. run calls detectNat once, while terminate can be
 * called from another thread to set stopRequested and close the socket. The step variable records
 * how far the check got, so the exception logs can show it.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

public final class NatCheckThread extends Thread
{
	public ServerCore engine=null;
	/**
	 * Volatile so that a flag set by terminate on another thread is seen by the checks in
	 * detectNat, which test it between bind attempts, sends and receives.
	 */
	public volatile boolean stopRequested=false;
	/**
	 * Owned by detectNat, which creates it, closes it and sets it to null at the end; terminate
	 * may also close it and set it to null.
	 */
	public DatagramSocket socket=null;
	
	public NatCheckThread(ServerCore eng)
	{
		super();
		setName("Natcheck");
		engine=eng;
	}
	
	public void logEvent(int level,String message)
	{
		// Levels 0 and 1 are always written, and higher levels only when they do not exceed
		// engine.maxEventLevel; for example, with maxEventLevel 3, level 3 is logged and level 5
		// is dropped.
		if (engine!=null && (level<=1 || level<=engine.maxEventLevel))
		{
			engine.writeLog(level, message+" [stun natcheck]", false);
		}	
	}
	
	public void terminate()
	{ 
		try
		{ 
			// The flag is set before the close so that when the pending receive in detectNat
			// fails, the loop sees stopRequested and leaves instead of starting another round.
			stopRequested=true;
		
			if (socket!=null)
			{
				logEvent(5,"EVENT,udp nat terminated");
				try
				{
					// Closing here makes a blocked receive in detectNat throw; that exception is
					// swallowed there and the packet is treated as null.
					socket.close();
				} catch (Throwable e) { }
				socket=null;
			}  
		}
		catch (Throwable e) { } 
	}			

	@Override
	public void run()
	{
		try
		{
			engine.onThreadStart("natcheck");
			if (engine!=null)
				engine.natCheckStartTime=SystemClock.elapsedRealtime();
			detectNat();
			if (engine!=null)
			{
				// After detectNat returns, natCheckStartTime changes from the start timestamp to 1
				// and natCheckThread is cleared in the shared state.
				engine.natCheckStartTime=1;
				engine.natCheckThread=null;
			}
		}
		catch (Throwable e){}
	}
	
	public void detectNat()
	{
		// Stays true until probing starts at step 8. It is set to true again once a reply from a
		// queried server arrives, and the final block resets natCheckPort only while it is false.
		boolean done=true;
		boolean portOK=true;
		int i;			
		try
		{
			socket=null;
			int step=1;
			try
			{
				// pick the starting local port
				int localport;
				int byfind;
				// natCheckState is 1 while running, 3 when no port could be bound and 2 when the
				// probe loop finishes, whether or not it got an answer.
				engine.natCheckState=1;
				// The first matching rule picks the port: random, configuredPort above 70 unless
				// it is 16100, preferredPort above 70, lastBoundPort above 1024, then any positive
				// configured, preferred, detected or public port, and otherwise random. For
				// example, with useRandomPort false and configuredPort 5060, localport is 5060 and
				// byfind is 2. byfind is used only in log lines.
				if (engine.useRandomPort)
				{
					localport=engine.randomInt(10000,20000);
					byfind=1;
				}
				else if (engine.configuredPort>70 && engine.configuredPort!=16100)
				{
					localport=engine.configuredPort;
					byfind=2;
				}
				else if (engine.preferredPort>70)
				{
					localport=engine.preferredPort;
					byfind=3;
				}
				else if (engine.lastBoundPort>1024)
				{
					localport=engine.lastBoundPort;
					byfind=4;
				}
				else if (engine.configuredPort>0 && engine.configuredPort!=16100)
				{
					localport=engine.configuredPort;
					byfind=5;
				}
				else if (engine.preferredPort>0)
				{
					localport=engine.preferredPort;
					byfind=6;
				}
				else
				if (engine.detectedLocalPort>0)
				{
					localport=engine.detectedLocalPort;
					byfind=7;
				}
				else
				if (engine.publicPort>0)
				{
					localport=engine.publicPort;
					byfind=8;
				}
				else
				{	
					if (engine.useWidePortRange || ServerCore.globalWidePortRange)
					{
						localport=engine.randomInt(10000,63000);
						byfind=9;
					}	
					else
					{
						localport=engine.randomInt(10000,20000);
						byfind=10;
					}	
					if ((localport % 2)!=0) localport+=1;
				}	
				
				// Rounds up to an even port, for example 5061 becomes 5062; because the loop steps
				// by 2, every candidate stays even.
				if ((localport % 2)!=0) localport+=1;
				
				engine.natCheckPort=-12;
				step=2;
				boolean bindFailed=false;
				// Tries at most 15 ports, localport, localport+2 and so on up to localport+28; for
				// example, 5060 tries 5060 to 5088.
				for (i=localport ; i<localport+30 ; i+=2)
				{
					step=102;
					try
					{	
						engine.natCheckPort=i;
						// the first port is tried with address reuse
						if (i==localport)
						{
							step=103;
							try
							{
								socket=new DatagramSocket(null);
								try
								{
									socket.setReuseAddress(true);
								} catch (Throwable e) { }
								step=104;
								InetSocketAddress sAddr=new InetSocketAddress(i);
								step=105;
								socket.bind(sAddr);
								if (engine.logLevel>=3)
									logEvent(3,"EVENT,udp nat bind to port "+ServerCore.toStr(i)+" (lst: "+ServerCore.toStr(localport)+" byf: "+ServerCore.toStr(byfind)+")");
								localport=i;
								portOK=true;
								step=106;
								break;
							}
							catch (Throwable e) 
							{ 
								// Closes the socket that failed to bind before the plain
								// constructor retries the same port.
								if (socket!=null) socket.close();
								if (engine.logLevel>=5)
									engine.logException(5,"udp nat bind inner ("+ServerCore.toStr(i)+"/"+ServerCore.toStr(localport)+"/"+ServerCore.toStr(byfind)+" "+ServerCore.toStr(step)+")",e); 
								bindFailed=true;
							}
						}
						step=107;
						socket=new DatagramSocket(i);
						step=108;
						if (engine.logLevel>=3)
							logEvent(3,"EVENT,udp nat bind to port "+ServerCore.toStr(i)+" (lst: "+ServerCore.toStr(localport)+" byf: "+ServerCore.toStr(byfind)+")");
						localport=i;
						portOK=true;
						break;
					}
					catch (Throwable e) 
					{ 
						if (engine.logLevel>=3)
							engine.logException(3,"udp nat bind ("+ServerCore.toStr(i)+"/"+ServerCore.toStr(localport)+"/"+ServerCore.toStr(byfind)+" "+ServerCore.toStr(step)+")",e); 
						bindFailed=true;
						// A later success sets portOK back to true, so after the loop it reflects
						// only the last attempt.
						portOK=false; 
					}
				
					if (stopRequested) break;
				}

				// The success message is logged only when at least one earlier attempt had failed.
				if (portOK && bindFailed)
				{
					if (engine.logLevel>=3)
						logEvent(3,"EVENT,udp nat bind succ to port "+ServerCore.toStr(localport)+" (byf: "+ServerCore.toStr(byfind)+")");
				}
				// With every attempt failed, the method returns here. socket is null and done is
				// still true, so nothing later runs.
				if (!portOK) // no free port
				{
					socket=null;
					engine.natCheckState=3;
					engine.natCheckPort=-12;
					return;
				}

				// The bound port is stored as both localPort and lastBoundPort; lastBoundPort
				// feeds the fourth port rule on the next check.
				if (localport>0)
				{	
					engine.localPort=localport;
					engine.lastBoundPort=localport;
				}	

				step=4;
				try
				{	
					// This Mediaench block is optional. Exceptions in it are logged at level 2 and
					// probing still goes on.
					if (ServerCore.mediaenchMode>0 && engine.canUseMediaench())
					{	
						step=5;
						long startwait=ServerCore.now();
						
						if (engine.mediaench==null)
						{
							engine.mediaench=new Mediaench(0,engine,true);
						}

						// A persisted failure count controls the wait. The count is cleared when
						// state reaches 5 or more and is raised by one on each failure only while
						// it is below 7. Waiting happens only while the count is below 4, and is
						// skipped when it is 17 or more.
						int failcount=engine.readIntSetting(0, "stat_mediaenchfailcount");
						if (failcount>=17)
							engine.mediaenchWaitTime=0;
						if (engine.mediaenchWaitTime>0 && failcount<4)
						{
							step=6;
							// Polls every 100 ms; for example, a wait time of 3000 gives up to 30
							// polls. The wait ends early when the time is used up, state reaches 2
							// or sleep returns false.
							int maxPolls=engine.mediaenchWaitTime/100;

							// wait for mediaench to load and init
							boolean first=true;
							for (i=0 ; i<maxPolls ; i++)
							{
								if ((ServerCore.now()-startwait)>engine.mediaenchWaitTime) break;
								if (engine.mediaench.state>=2) break;

								if (first)
								{
									if (engine.logLevel>=4) logEvent(4,"EVENT,waiting for mediaench to load and init");
									first=false;
								}	
								if (!ServerCore.sleep(100)) break;
							}
						}
						
						step=7;
						if (engine.mediaench.state>=5)
						{
							if (engine.logLevel>=4) logEvent(4,"EVENT,mediaench upnp ok "+ServerCore.toStr(engine.mediaench.state)+" "+ServerCore.toStr(-1));
						    if (failcount>0)
						      engine.writeIntSetting(0, "stat_mediaenchfailcount");
						}	
						else 
						{
							if (engine.logLevel>=4) logEvent(4,"EVENT,mediaench upnp fail "+ServerCore.toStr(engine.mediaench.state)+" "+ServerCore.toStr(-1));
								
							if (failcount<7)
								engine.writeIntSetting(failcount+1, "stat_mediaenchfailcount");
						}	
					} 	
				}
				catch (Throwable e)
				{
					engine.logException(2,"upnp nat inin ("+ServerCore.toStr(step)+")",e);
				}
	
				step=8;
				byte buf[] = ServerCore.stringToBytes("GG2");
				byte[] recvbuf = new byte[1600];
				long startTime = ServerCore.now();
				// Each receive blocks for up to 1200 ms. A timeout throws, which is caught below
				// as a null packet, and the loop moves on to the next round.
				socket.setSoTimeout(1200);

				done=false;
				// The address is resolved once and cached in engine; a fixed fallback is used when
				// the result is not a valid IP.
				if (engine.hairpinCheckAddr.length()<1)
				{
					engine.hairpinCheckAddr=engine.resolveHost("mnt."+engine.serverIndex);
					if (!engine.isValidIp(engine.hairpinCheckAddr))
						engine.hairpinCheckAddr="203.0.113.180";
				}

				step=9;
				String firstIP="";
				String lastip="";
				// Every address a datagram was sent to is collected here, and replies from any
				// other address are ignored.
				Set<InetAddress> queried=new HashSet<InetAddress>();
				// query the STUN servers
				for (int round=0 ; round<5 ; round++)
				{
					step=10;
					if (stopRequested) break;

					// Without a configured stunHost, the built-in pair is used. The first target
					// is skipped once lastip equals hairpinCheckAddr. The second target gets
					// secondStunPort unless lastip equals its fixed fallback, and then, from round
					// 2 on, the first target is sent on secondStunPort instead. The loop ends when
					// nothing was sent.
					if (ServerCore.stunHost.length()<=1)
					{
						step=14;
						String solvedServerHost=engine.resolveHost(engine.hairpinCheckAddr);
						if (stopRequested) break;
						
						step=1401;
						if (!engine.isValidIp(solvedServerHost)) 
							solvedServerHost="203.0.113.180";

						step=1402;
						boolean sent=false;
						if (!lastip.equals(engine.hairpinCheckAddr))
						{
							step=1408;
							InetAddress addr=InetAddress.getByName(solvedServerHost);
							step=addr==null ? 1423 : 1409;
							queried.add(addr);
							socket.send(new DatagramPacket(buf, buf.length, addr, ServerCore.stunPort));
							sent=true;
						}
						
						step=1403;
						String secondServerHost=engine.resolveHost("voipserver.example");
						if (stopRequested) break;
						
						step=1404;
						if (!engine.isValidIp(secondServerHost)) 
							secondServerHost="203.0.113.179";

						if (!lastip.equals("203.0.113.179"))
						{
							step=1406;
							InetAddress addr=InetAddress.getByName(secondServerHost);
							step=addr==null ? 1421 : 1410;
							queried.add(addr);
							socket.send(new DatagramPacket(buf, buf.length, addr, ServerCore.secondStunPort));
							sent=true;
						}
						else if (round>1 && !lastip.equals("203.0.113.180"))
						{
							step=1407;
							InetAddress addr=InetAddress.getByName(solvedServerHost);
							step=addr==null ? 1422 : 1411;
							queried.add(addr);
							socket.send(new DatagramPacket(buf, buf.length, addr, ServerCore.secondStunPort));
							sent=true;
						}

						step=15;
						if (!sent) break;
					}	
					else
				    {
				    	step=11;
						// A host:port value is split once, and the static fields are rewritten so
						// later rounds see the bare host and the extracted port.
						if (engine.hasPort(ServerCore.stunHost))
						{
							ServerCore.stunPort=engine.extractPort(ServerCore.stunPort,ServerCore.stunHost);
							ServerCore.stunHost=engine.stripPort(ServerCore.stunHost);
						}	
						InetAddress stunAddr=InetAddress.getByName(ServerCore.stunHost);
						queried.add(stunAddr);
						socket.send(new DatagramPacket(buf, buf.length, stunAddr, ServerCore.stunPort));	 

						step=12;
						if (ServerCore.secondStunHost.length()>1)
						{
							if (engine.hasPort(ServerCore.secondStunHost))
							{
								ServerCore.secondStunPort=engine.extractPort(ServerCore.secondStunPort,ServerCore.secondStunHost);
								ServerCore.secondStunHost=engine.stripPort(ServerCore.secondStunHost);
							}	
							InetAddress secondStunAddr=InetAddress.getByName(ServerCore.secondStunHost);
							queried.add(secondStunAddr);
							socket.send(new DatagramPacket(buf, buf.length, secondStunAddr, ServerCore.secondStunPort));	 
							step=13;
						}	
					}	
					
					if (stopRequested) break;

					DatagramPacket packet=null; 
					try
					{
						packet = new DatagramPacket(recvbuf, 1600);
						socket.receive(packet);
					}
					catch (Throwable e) { packet=null; }

					step=16;
					if (stopRequested || engine.stunAborted) break;
					if ((ServerCore.now() - startTime)>10000) break;

					if (packet==null) continue;

					step=17;
					// Any non-empty datagram refreshes lastReceiveTime and clears
					// receiveFailCount, even if it is then dropped below.
					if (packet.getLength()>0)
					{	
						engine.lastReceiveTime = ServerCore.now();
						engine.receiveFailCount=0;
					}
					
					if (packet.getLength()>1550) continue;
					
					// Empty datagrams are retried until 5 s have passed since startTime.
					if (packet.getLength()<1)
					{	
						if ((ServerCore.now() - startTime)>5000) break;
						ServerCore.sleep(1);
						continue;
					}

					if (!queried.contains(packet.getAddress())) continue;
				
					step=18;
					// done is set before parsing, so a reply from a queried server counts even if
					// it cannot be used.
					done=true;
					String stunServer = engine.addressToString(packet.getAddress());
					int stunServerPort = packet.getPort();
					
					String answer=ServerCore.bytesToString(0,packet.getData(),packet.getLength());

					step=19;
					if (answer.indexOf(" is ")<=0) continue;
					step=20;
					answer=answer.substring(answer.indexOf(" is ")+4);
					String addr=answer.substring(0,answer.indexOf(':'));
					String port=answer.substring(answer.indexOf(':')+1,answer.indexOf(';'));
					step=21;
					// The optional field is passed through decodeKey and read as year-month. It is
					// stored only when the year is 2021 to 2069 and the month is 0 to 13, with
					// keyExpiry set to now plus an option value in seconds (default 186). Any
					// error is ignored.
					if (answer.indexOf(";k1= ")>0)
					{
						try
						{
							String key=answer.substring(answer.indexOf(";k1= ")+5,answer.indexOf(";k2="));
							String date=engine.decodeKey(key);
							int y=ServerCore.parseInt(0,date.substring(0,date.indexOf('-')));
							int m=ServerCore.parseInt(99,date.substring(date.indexOf('-')+1));
							if (y>2020 && y<2070 && m>=0 && m<14)
							{
								engine.keyYear=y;
								engine.keyMonth=m;	
								engine.keyExpiry=ServerCore.now()+engine.getIntOption(5, 186)*1000;
							}	
						}
						catch (Throwable e){}
					}		
					
					step=22;
					addr=engine.cleanAddress(10,addr);
					int mappedPort=ServerCore.parseInt(0,port);
					
					step=23;
					// Unusable mappings, such as a non-positive port or a short, invalid, private
					// or ignored address, skip to the next round.
					if (mappedPort<=0) continue;
					if (addr.length()<=3) continue;
					if (!engine.isValidIp(addr)) continue;
					if (engine.isPrivateAddress(addr)) continue;
					if (engine.isIgnoredAddress(addr)) continue;

					step=24;
					engine.stunPublicAddress=addr;
					engine.stunPublicPort=mappedPort;
					engine.addKnownAddress(addr);

					if (engine.logLevel>=6)				
						logEvent(6,"EVENT,stun answer received for local: "+engine.formatAddress(localport,engine.getLocalIp())+" as extern: "+engine.formatAddress(mappedPort,addr)+" from server: "+engine.formatAddress(stunServerPort,stunServer));				
					else
					if (engine.logLevel>=5)				
						logEvent(5,"EVENT,stun answer received for local: "+engine.formatAddress(localport,engine.getLocalIp())+" as extern: "+engine.formatAddress(mappedPort,addr)+" from server port: "+ServerCore.toStr(stunServerPort));				
					
					step=25;
					// The comparison runs only when natMode is above 0 and the mode is 2 or at
					// least 4, or the mapping kept the local port; every other case goes on to the
					// final check below.
					if (ServerCore.natMode>0 && (ServerCore.natMode==2 || ServerCore.natMode>=4 || mappedPort==localport))
					{	
						step=26;
						// When the mapping equals the current public address and port, natMatch
						// may be set to 1 or 2. No break follows, so the flow reaches the firstIP
						// update and queries the next server.
						if (mappedPort==engine.publicPort && addr.equalsIgnoreCase(engine.publicAddress))
						{	
							if (mappedPort==localport && lastip.length()>0 && !lastip.equals(stunServer) && firstIP.equals(engine.formatAddress(mappedPort,addr)))
								engine.natMatch=2;
							else if (ServerCore.natMode==2 && lastip.length()>0 && !lastip.equals(stunServer) && firstIP.equals(engine.formatAddress(mappedPort,addr)))
								engine.natMatch=2;
							else if (ServerCore.natMode==3 && mappedPort==localport)
						    	engine.natMatch=2;
							else if (ServerCore.natMode>=4)
						    	engine.natMatch=1;
						    	
					    	if (engine.logLevel>=3)	
					    		logEvent(3,"EVENT,stun addr is same as already changed addr: "+engine.formatAddress(engine.publicPort,engine.publicAddress)+" match: "+ServerCore.toStr(engine.natMatch));
						}
						else 
						if (ServerCore.natMode>=3 || (lastip.length()>0 && !lastip.equals(stunServer) && firstIP.equals(engine.formatAddress(mappedPort,addr))))
						{	
							// the public address is confirmed
							step=27;
							if (engine.publicAddress.length()<3)
							{
								engine.natAddress=addr;
								engine.publicAddress=addr;
							}	
							
							if (engine.publicPort<3 && (ServerCore.natMode==2 || ServerCore.natMode>=4 || localport==engine.configuredPort))
							{	
								engine.natPort=mappedPort;
								engine.publicPort=mappedPort;
							}

							if (addr.equalsIgnoreCase(engine.publicAddress))
							{
								engine.natMatch=1;
								
								// natMatch becomes 2 only when a second server confirmed the same
								// mapping and the port matches either the local port or the public
								// port.
								if ((mappedPort==localport || engine.publicPort==mappedPort) && (lastip.length()>0 && !lastip.equals(stunServer) && firstIP.equals(engine.formatAddress(mappedPort,addr))))
									engine.natMatch=2;
							}

							if (!engine.useRandomPort)
								engine.detectedLocalPort=localport;
							step=28;
							engine.addKnownAddress(addr);

							engine.addKnownAddress(engine.formatAddress(mappedPort,addr));
							
							if (engine.logLevel>=3)				
								logEvent(3,"EVENT,udp nat detected public: "+engine.formatAddress(mappedPort,addr)+" match: "+ServerCore.toStr(engine.natMatch)+" private: "+engine.formatAddress(localport,engine.getLocalIp())+" public: "+engine.formatAddress(engine.publicPort,engine.publicAddress));
							// A confirmed mapping ends probing.
							break;
						}	
						else 
						if (ServerCore.natMode>=4)
						{	
							// In mode 4 or higher, an unconfirmed mapping is adopted
							// provisionally, the port only from mode 5, and querying goes on.
							step=29;
							if (engine.publicAddress.length()<4)
							{
								engine.natAddress=addr;
								engine.publicAddress=addr;
								engine.addKnownAddress(addr);
							}	

							if (ServerCore.natMode>=5 && engine.publicPort<4)
							{
								engine.natPort=mappedPort;
								engine.publicPort=mappedPort;
							}	

							if (addr.equalsIgnoreCase(engine.publicAddress))
								engine.natMatch=1;
						}	
						else
						if (firstIP.length()>0 && !firstIP.equals(engine.formatAddress(mappedPort,addr)))
						{
							// the servers reported different public addresses
							step=30;
							if (engine.logLevel>=3)
								logEvent(3,"EVENT,udp nat not stable. local: "+engine.formatAddress(localport,engine.getLocalIp())+" public: "+engine.formatAddress(mappedPort,addr)+" oldchanged: "+engine.formatAddress(engine.publicPort,engine.publicAddress));
								
							engine.natMatch=0;
							if (ServerCore.natTraversalMode==1)
								ServerCore.natTraversalMode=0;
							break;
						}

						// remember the first answer and ask the next server
						step=31;
						// Remembers the first answer as addr:port and the server that sent it, so
						// the next round's checks compare against a different server.
						firstIP=engine.formatAddress(mappedPort,addr);
						if (engine.logLevel>=3)
							logEvent(3,"EVENT,udp nat from first server "+firstIP);
						lastip=stunServer; 
						continue;
					}
					
					// This check is reached when natMode is 0 or less, or when mode 1 or 3 got a
					// mapped port different from the local one. Either way the loop ends after
					// this first usable answer.
					if (mappedPort!=localport)
					{	
						if (engine.logLevel>=3)
							logEvent(3,"EVENT,udp nat not simmetric. local: "+engine.formatAddress(localport,engine.getLocalIp())+" public: "+engine.formatAddress(mappedPort,addr)+" oldchanged: "+engine.formatAddress(engine.publicPort,engine.publicAddress));
							
						engine.natMatch=0;
						if (ServerCore.natTraversalMode==1)
							ServerCore.natTraversalMode=0;
					}	
					else
					{	
						if (engine.logLevel>=3)
							logEvent(3,"EVENT,udp nat skip stun detect");
					}	
					break;
				}
				engine.natCheckState=2;
				engine.natCheckPort=-12;
			}
			catch(Throwable e)
			{
				if (engine!=null)
					engine.logException(2,"udp nat in ("+ServerCore.toStr(step)+") ",e);
				// Unless stopping, an exception whose message contains the substring checked here
				// sets networkAccessDenied.
				if (!stopRequested && engine!=null && e.getMessage()!=null && e.getMessage().indexOf("cess deni")>0)
					engine.networkAccessDenied=true;
			}	
	
			// Closes the socket on both the normal path and the caught-exception path.
			if (socket!=null)
			{
				socket.close();
				socket=null;
			}	
		}
		catch (Throwable e)
		{
			if (engine!=null)
				engine.logException(2,"udp nat ex ",e);
		}
		// When probing started but no reply was accepted, natCheckPort is reset to -12; this
		// matters when an exception skipped the reset after the loop.
		if (!done)
		{
			if (engine!=null)
			{
				try
				{
					engine.natCheckPort=-12;
				} catch (Throwable e) { }
			}
		}	
	}
}
