/*
 * Runs a non-blocking TCP client on the thread that executes run. It connects to SocketUtil.HOST
 * on TCP_PORT, then loops on a selector: it writes queued data, reads into one shared buffer and
 * fires keep-alive ticks until mIsRuning drops. Other threads call write, which queues bytes and
 * wakes the selector, and closeSocket, which clears the flag. On exit the loop flushes, closes the
 * channel and selector, and reports socketDidDisconnected. Failures arrive through socketDidError
 * with the ERR_ codes.
 */
package alranix.ufo.sdk.socket;

import android.util.Log;

import alranix.ufo.sdk.utils.SocketUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class NIOSocket implements Runnable
{
	public static final int ERR_CONNECT = -1;
	public static final int ERR_SELECT  = -2;
	public static final int ERR_WRITE   = -3;
	public static final int ERR_READ    = -4;
	
	private NIOSocketCallback mCallback;
	
	private SocketChannel mSocketChannel = null;
	private Selector mSelector;
	
	/**
	 * The same buffer serves every read, so the array passed to socketDidReadData is overwritten
	 * on the next read. Receivers must copy the first readLen bytes if they keep them.
	 */
	private ByteBuffer mReadBuffer = ByteBuffer.allocate(8192);
	/**
	 * Chunks wait here until the selector thread writes them. The queue is unbounded, so offer
	 * never rejects.
	 */
	private LinkedBlockingQueue<byte[]> mWiteQueue = new LinkedBlockingQueue<byte[]>();
	
	private String mHost = SocketUtil.HOST;
	private int mPort = SocketUtil.TCP_PORT;
	
	/**
	 * Only run sets this to true, and any false value ends the loop on its next pass.
	 */
	private boolean mIsRuning;
	private int mAliveTime;
	
	public NIOSocket(NIOSocketCallback callback, int aliveSecInterval)
	{
		mCallback = callback;
		mAliveTime = aliveSecInterval;
	}
	
	public void setAliveTimeInterval(int interval)
	{
		mAliveTime = interval;
	}
	
	public void write(byte[] data)
	{
		// Before run starts, or after a close, data is dropped silently. The wakeup makes a
		// blocked select return at once, so the chunk goes out without waiting for the timeout.
		if (mIsRuning)
		{
			mWiteQueue.offer(data);
			if (mSelector != null)
			{
				mSelector.wakeup();
			}
		}
	}
	
	/**
	 * A connected channel is not closed here; the selector is woken only when data is queued, and
	 * run's exit path closes the channel. An unconnected channel is closed directly. If nothing
	 * wakes the selector, the loop may take up to one timeout to notice the cleared flag.
	 */
	public void closeSocket()
	{
		if (mSocketChannel != null)
		{
			if (mSocketChannel.isConnected())
			{
				if (mWiteQueue.size() > 0)
				{
					mSelector.wakeup();
				}
			}
			else
			{
				try
				{
					mSocketChannel.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}	
			}
		}
		mIsRuning = false;
	}

	@Override
	public void run()
	{
		// highest thread priority
		android.os.Process.setThreadPriority(-20);
		mIsRuning = true;
		// If connecting fails, mSocketChannel stays null and the flag false, so the loop is
		// skipped, yet socketDidDisconnected still fires after the error.
		initSocketChannel();
		long lastAliveSec = System.currentTimeMillis() / 1000;
		// This is the select timeout in milliseconds; mAliveTime 5 wakes the selector at least
		// every 5000 ms. An interval of 0 makes select block until something wakes it.
		int timeOut = mAliveTime * 1000;
		
		Log.e("SDK_LOG_TAG: ", " start " + mIsRuning);
		while (mIsRuning)
		{
			try
			{
				mSelector.select(timeOut);
			} catch (IOException e1)
			{
				e1.printStackTrace();
				sockErrorCallback(ERR_SELECT);
			}
			
			long nowSec = System.currentTimeMillis() / 1000;
			// The check works in whole seconds. With mAliveTime 5 and the last tick at 100, a pass
			// at 105 fires socketKeepAlive and moves the mark. A pass at 116, a gap over 15, ends
			// the loop as a timeout.
			if (nowSec >= (lastAliveSec + mAliveTime)) {
				if ((nowSec - lastAliveSec) > (mAliveTime * 3)) {
					Log.e("SDK_LOG_TAG: ", "Timeout to close socket");
					break;
				} else {
					if (mCallback != null) {
						mCallback.socketKeepAlive();
					}
					lastAliveSec = nowSec;
				}
			}

			// Queued chunks go out on every pass, whatever woke the selector. Write interest is
			// never registered, so readiness events never trigger sending.
			socketWrite();
			Set<SelectionKey> keys=mSelector.selectedKeys();
			Iterator<SelectionKey> iKeys=keys.iterator();
			while(iKeys.hasNext()){
				SelectionKey key=iKeys.next();
				// The selector never clears its selected set, so each key must be removed here or
				// it would be handled again next pass.
				iKeys.remove();
				if (!key.isValid()) {
					continue;
				}
				if (key.isConnectable()){
					socketConnected(key);
				}else if(key.isReadable()){
					socketRead(key);
				}else{
					key.isWritable();
				}
			}
		}
		
		// This final flush sends data queued just before closeSocket when the channel is
		// connected; socketWrite discards it otherwise.
		if (mSocketChannel != null)
		{
			socketWrite();
			try
			{
				mSocketChannel.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Anything still queued, including chunks added after the flush, is discarded here.
		mWiteQueue.clear();
		mReadBuffer.clear();
		mSocketChannel = null;
		if (mSelector != null)
		{
			try
			{
				mSelector.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Fires on every exit path, including failed connects, read errors and keep-alive
		// timeouts.
		if (mCallback != null) 
		{
			mCallback.socketDidDisconnected();
		}
		Log.e("SDK_LOG_TAG: ", "end socket thread  queue size :" + mWiteQueue.size());
	}
	
	private void socketWrite()
	{
		// Until finishConnect succeeds the channel is not connected, so chunks written during
		// connection setup are dropped rather than held.
		if (!mSocketChannel.isConnected()) 
		{
			mWiteQueue.clear();
			return;
		}
		
		while (!mWiteQueue.isEmpty()) 
		{
			byte[] data = mWiteQueue.poll();
			try
			{
				ByteBuffer buffer = ByteBuffer.wrap(data);
				// A non-blocking write may take part of the chunk; the rest follows as the kernel
				// takes it, since the chunk has already left the queue.
				while (buffer.hasRemaining()) {
					mSocketChannel.write(buffer);
				}
				mWiteQueue.remove(data);
			} catch (IOException e)
			{
				e.printStackTrace();
				// A write failure reports ERR_WRITE and stops the loop; the remaining chunks are
				// left for the shutdown flush.
				sockErrorCallback(ERR_WRITE);
				mIsRuning = false;
				break;
			}
		}
	}
	
	private void socketWrite(SelectionKey key) 
	{
		while (!mWiteQueue.isEmpty()) 
		{
			SocketChannel socketChannel = (SocketChannel) key.channel();
			byte[] data = mWiteQueue.poll();
			mWiteQueue.remove(data);
			try
			{
				ByteBuffer buffer = ByteBuffer.wrap(data);
				while (buffer.hasRemaining()) {
					socketChannel.write(buffer);
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				sockErrorCallback(ERR_WRITE);
				mIsRuning = false;
			}	
		}
		if (mWiteQueue.isEmpty()) {
			key.interestOps(SelectionKey.OP_READ);
		}
	}
	
	private void socketRead(SelectionKey key) {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		// clear resets the position to 0, so array() together with readLen covers exactly the new
		// bytes.
		mReadBuffer.clear();
		int readLen = 0;
		try
		{
			readLen = socketChannel.read(mReadBuffer);
		} catch (NotYetConnectedException e)
		{
			e.printStackTrace();
			sockErrorCallback(ERR_READ);
			mIsRuning = false;
		} catch (IOException e)
		{
			e.printStackTrace();
			sockErrorCallback(ERR_READ);
			mIsRuning = false;
		}
		// -1 means the peer closed its side. The key is cancelled and the loop ends without an
		// error callback. After a read exception readLen stays 0 and skips both branches.
		if (readLen == -1) {
			try
			{
				key.cancel();
				socketChannel.close();
				mIsRuning = false;
			} catch (IOException e)
			{
				e.printStackTrace();
				mIsRuning = false;
			}
			return;
		} else if(readLen > 0) {
			handleReadData(mReadBuffer.array(), readLen);
		}
		key.interestOps(SelectionKey.OP_READ);
	}
	
	private void handleReadData(byte[] readData, int len) 
	{
		if (mCallback != null) 
		{
			mCallback.socketDidReadData(readData, len);
		}
	}
	
	private void socketConnected(SelectionKey key) 
	{
		SocketChannel socketChannel = (SocketChannel) key.channel();
		// finishConnect completes the non-blocking connect. Only on success does
		// socketDidConnected fire and interest narrow to OP_READ, so the key stops being selected
		// as connectable.
		if (socketChannel.isConnectionPending()) 
		{
			try
			{
				socketChannel.finishConnect();
			} catch (IOException e)
			{
				e.printStackTrace();
				sockErrorCallback(ERR_CONNECT);
				mIsRuning = false;
				return;
			}
			if (mCallback != null) 
			{
				mCallback.socketDidConnected();
			}
			key.interestOps(SelectionKey.OP_READ);
		}
	}
	
	private void sockErrorCallback(int error) 
	{
		if (mCallback != null) 
		{
			mCallback.socketDidError(error);
		}
	}
	
	private void initSocketChannel()
	{
		try
		{
			mSocketChannel = SocketChannel.open();
			mSocketChannel.configureBlocking(false);
			mSelector = SelectorProvider.provider().openSelector();
			// The channel registers before connecting so the selector can report when the
			// connection completes. A non-blocking connect usually returns at once with the
			// connection pending.
			mSocketChannel.register(mSelector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
			mSocketChannel.connect(new InetSocketAddress(mHost, mPort));
		} catch (IOException e)
		{
			// On failure the channel is closed and cleared and the flag dropped, so run skips its
			// loop entirely.
			e.printStackTrace();
			if (mSocketChannel != null)
			{
				try
				{
					mSocketChannel.close();
				} catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			sockErrorCallback(ERR_CONNECT);
			mSocketChannel = null;
			mIsRuning = false;
		}
	}

	/**
	 * Every callback runs on the socket thread, so slow work inside one delays the following
	 * reads, writes and keep-alive checks.
	 */
	public interface NIOSocketCallback
	{
		void socketDidConnected();

		void socketDidReadData(byte[] readData, int readLen);
		
		void socketDidDisconnected();
		
		void socketDidError(int errId);

		void socketKeepAlive();
	}
}
