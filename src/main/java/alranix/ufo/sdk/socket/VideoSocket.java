/*
 * Receives video over UDP on its own thread. openUDPVideo starts UDPSocketThread unless one is
 * already running. The thread creates a socket, sends a one-byte 0x01 packet to SocketUtil.HOST on
 * VIDEO_PORT, and passes every received datagram to addToParse. closeUDPVideo closes the socket,
 * which ends the loop. The thread then calls reInit on the handler and clears isStarted, so a
 * later open can start a new thread.
 */
package alranix.ufo.sdk.socket;

import android.util.Log;

import alranix.ufo.sdk.utils.SocketUtil;
import alranix.ufo.sdk.utils.UDPVideoHandle;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class VideoSocket
{
    private DatagramSocket mVideoSocket = null;
	private UDPVideoHandle mHandler = null;
	private DatagramPacket mSendPacket = null;
	/**
	 * Set before the thread starts and cleared only as it exits, so openUDPVideo calls in between
	 * are ignored.
	 */
	private boolean isStarted;

	public VideoSocket(UDPVideoHandle handler)
	{
		mHandler = handler;
	}

	private class UDPSocketThread extends Thread 
	{
		@Override
		public void run() 
		{
			initSocket();
			// closeUDPVideo may null the field from another thread at any time; a closed socket
			// makes receive throw, which ends the loop below.
			DatagramSocket socket = mVideoSocket;
			try {
				if (socket != null) {
					// The one-byte packet goes out before any receive; a failed send is only
					// printed, and receiving starts anyway.
					socket.send(mSendPacket);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.e("SDK_LOG_TAG: ", "UDPSocketThread start");
			// One buffer and packet are reused for every datagram, so addToParse receives the same
			// array each time. It must consume or copy the bytes before the next receive
			// overwrites them. Datagrams longer than UDP_RECV_PACKET_SIZE are cut to that size.
			byte[] recvBuffer = new byte[SocketUtil.UDP_RECV_PACKET_SIZE];
			DatagramPacket recvPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
			while (true) 
			{
				// If initSocket failed, socket is null, nothing is sent, and the thread goes
				// straight to its cleanup.
				if (socket != null) 
				{
					try
					{
						socket.receive(recvPacket);
					} catch (IOException e)
					{
						e.printStackTrace();
						break;
					}
					if (recvPacket.getLength() > 0) 
					{
						mHandler.addToParse(recvPacket.getData(), recvPacket.getLength());
					}
				} 
				else
				{
					break;
				}
			}
			// Runs on every exit, so the handler is reinitialised before isStarted allows another
			// thread.
			mHandler.reInit();
			isStarted = false;
			Log.e("SDK_LOG_TAG: ", "UDPSocketThread end");
		}
	}

	private void initSocket()
	{
		try
		{
			mVideoSocket = new DatagramSocket();
			byte[] data = new byte[1];
			data[0] = 0x01;
			// The local socket binds to any free port, so replies must come back to the port this
			// packet was sent from.
			mSendPacket = new DatagramPacket(data, data.length, InetAddress.getByName(SocketUtil.HOST), SocketUtil.VIDEO_PORT);
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
			// Failure closes any socket created so far and leaves mVideoSocket null, so the thread
			// skips sending and exits.
			closeUDPVideo();
		} catch (SocketException e)
		{
			e.printStackTrace();
			closeUDPVideo();
		}
	}
	
	public void openUDPVideo() 
	{
		if (!isStarted) {
			isStarted = true;
			new UDPSocketThread().start();
		}
	}
	
	public void closeUDPVideo() 
	{
		// This only closes the socket and clears the field. The thread's cleanup runs once its
		// blocked receive throws.
		if (mVideoSocket != null)
		{
			mVideoSocket.close();
			mVideoSocket = null;
		}
	}
}
