/*
 * Checks that NIOSocket delivers a 16 MiB write whole. A ServerSocket listens on the address
 * NIOSocket connects to, the socket runs on its own thread, and the test writes once and reads
 * every byte back from the peer.
 */
package alranix.ufo.sdk.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import alranix.ufo.sdk.utils.SocketUtil;

/** The command link's socket against a plain peer on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NIOSocketTest {

    @Test
    public void aChunkLargerThanTheKernelTakesAtOnceArrivesWhole() throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            // Reuse lets the fixed port be bound again soon after an earlier run closed it.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(SocketUtil.HOST), SocketUtil.TCP_PORT));
            final CountDownLatch connected = new CountDownLatch(1);
            // Only the connect callback matters here: it releases the latch the test waits on
            // before writing.
            NIOSocket socket = new NIOSocket(new NIOSocket.NIOSocketCallback() {
                @Override
                public void socketDidConnected() {
                    connected.countDown();
                }

                @Override
                public void socketDidReadData(byte[] readData, int readLen) {
                }

                @Override
                public void socketDidDisconnected() {
                }

                @Override
                public void socketDidError(int errId) {
                }

                @Override
                public void socketKeepAlive() {
                }
            }, 5);
            new Thread(socket).start();
            try (Socket peer = server.accept()) {
                assertTrue(connected.await(5, TimeUnit.SECONDS));
                // 16 << 20 is 16 MiB. Mixing i >> 12 into the pattern means a misplaced or
                // repeated block would not match.
                byte[] chunk = new byte[16 << 20];
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = (byte) (i * 31 + (i >> 12));
                }
                // readFully blocks until every byte arrives. The 5000 ms read timeout turns a
                // short delivery into an exception instead of a hang.
                socket.write(chunk);
                peer.setSoTimeout(5000);
                byte[] received = new byte[chunk.length];
                new DataInputStream(peer.getInputStream()).readFully(received);
                assertArrayEquals(chunk, received);
            } finally {
                socket.closeSocket();
            }
        }
    }
}
