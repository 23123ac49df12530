/*
 * Sends control packets over UDP. initUdp or initUdp2 opens a broadcast-enabled DatagramSocket and
 * resolves the target. sendCtrlData sends each byte array to that target on SocketUtil.CTRL_PORT,
 * and deInitUdp closes everything and clears the fields. Socket, address and packet are shared
 * across calls, so an init must succeed before sending.
 */
package alranix.ufo.sdk.socket;

import alranix.ufo.sdk.utils.SocketUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class FlyCtrlSocket
{
    private DatagramSocket ctrlSocket = null;
	private InetAddress address = null;
	private DatagramPacket sendPacket = null;

	public boolean initUdp()
	{
		// A repeat call returns true and keeps the open socket and its original target.
		if (ctrlSocket == null)
		{
			try
			{
				ctrlSocket = new DatagramSocket();
				ctrlSocket.setBroadcast(true);
				address = InetAddress.getByName(SocketUtil.HOST);
			} catch (SocketException e)
			{
				e.printStackTrace();
				// Cleanup on failure leaves every field null, so a later init can try again.
				deInitUdp();
				return false;
			} catch (UnknownHostException e)
			{
				e.printStackTrace();
				deInitUdp();
				return false;
			}
		}
		return true;
	}
	public boolean initUdp2(String ip)
	{
		// As in initUdp, an open socket is kept, so a new ip takes effect only after deInitUdp.
		if (ctrlSocket == null)
		{
			try
			{
				ctrlSocket = new DatagramSocket();
				ctrlSocket.setBroadcast(true);
				address = InetAddress.getByName(ip);
			} catch (SocketException e)
			{
				e.printStackTrace();
				deInitUdp();
				return false;
			} catch (UnknownHostException e)
			{
				e.printStackTrace();
				deInitUdp();
				return false;
			}
		}
		return true;
	}

	public boolean sendCtrlData(byte[] sendData)
	{
		if (ctrlSocket != null)
		{
			// The packet is built once, and later calls only swap its data, so address and port
			// stay as first set. setData also resets offset to 0 and length to the new array's
			// length.
			if (sendPacket == null)
			{
				sendPacket = new DatagramPacket(sendData, sendData.length,
						address, SocketUtil.CTRL_PORT);
			} else
			{
				sendPacket.setData(sendData);
			}

			try
			{
				ctrlSocket.send(sendPacket);
				return true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Returns false when no socket is open or the send threw.
		return false;
	}

	public void deInitUdp()
	{
		if (ctrlSocket != null)
		{
			ctrlSocket.close();
			ctrlSocket = null;
			sendPacket = null;
			address = null;
		}
	}
}
