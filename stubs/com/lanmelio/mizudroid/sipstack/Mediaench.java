/*
 * Stand-in for the Mediaench module, the media engine that also maps ports by UPnP on the router.
 * The engine and the router are not rebuilt: this stand-in loads at once (state 2) and maps no
 * port, as there is no router here.
 */
package com.lanmelio.mizudroid.sipstack;

public final class Mediaench
{
	public volatile int state = 0; // 2 = loaded and initialised, 5 and up = UPnP port mapping made

	public Mediaench(int mode, ServerCore core, boolean start)
	{
		state = 2;
	}
}
