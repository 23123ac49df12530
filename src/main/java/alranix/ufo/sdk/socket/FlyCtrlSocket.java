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
    private DatagramSocket searchBroadcast = null;
	private InetAddress address = null;
	private DatagramPacket sendPacket = null;

	/**
	 * Once the socket exists, later calls return true without changing the target address.
	 */
	public boolean initUdp()
	{
		if (searchBroadcast == null)
		{
			try
			{
				searchBroadcast = new DatagramSocket();
				searchBroadcast.setBroadcast(true);
				address = InetAddress.getByName(SocketUtil.HOST);
			} catch (SocketException e)
			{
				e.printStackTrace();
				// Clears the partly opened socket so a later call can try again.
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
	/**
	 * Same as initUdp but with a caller-given host; it has no effect while a socket is already
	 * open.
	 */
	public boolean initUdp2(String ip)
	{
		if (searchBroadcast == null)
		{
			try
			{
				searchBroadcast = new DatagramSocket();
				searchBroadcast.setBroadcast(true);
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
		if (searchBroadcast != null)
		{
			// The packet is built once with port 8898; later sends only swap the data, and setData
			// also resets the length to the new array's length.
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
				searchBroadcast.send(sendPacket);
				return true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	public void deInitUdp()
	{
		if (searchBroadcast != null)
		{
			searchBroadcast.close();
			searchBroadcast = null;
			sendPacket = null;
			address = null;
		}
	}
}
