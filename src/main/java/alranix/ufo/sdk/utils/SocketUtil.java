/*
 * Holds connection settings: two hosts that can be overridden with the system properties
 * "ufo.host" and "ufo.host2", three ports, and a 32 KB UDP receive size.
 */
package alranix.ufo.sdk.utils;

public final class SocketUtil {
	
	public static final String HOST = System.getProperty("ufo.host", "203.0.113.1");
	public static final String HOST2 = System.getProperty("ufo.host2", "192.168.1.1");
	public static final int CTRL_PORT = 8898;
	public static final int VIDEO_PORT = 8989;
	public static final int TCP_PORT = 6320;
	public static final int UDP_RECV_PACKET_SIZE = 32 * 1024;
	
}
