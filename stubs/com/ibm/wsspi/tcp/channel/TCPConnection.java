/*
 * A small stand-in for the hosting server's TCP channel: one connection over a java.net.Socket,
 * with its virtual connection and its read and write interfaces. A read whose bytes are already
 * waiting in the socket completes at once (read returns the virtual connection); any other read is
 * queued to the connection's own I/O thread, which blocks on the socket until the asked number of
 * bytes has come and then calls the callback's complete, or its error on end of stream or an I/O
 * failure. Reads are served one after the other, in the order asked.
 */
package com.ibm.wsspi.tcp.channel;

import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TCPConnection implements TCPConnectionContext {

    private static final int DEFAULT_READ_SIZE = 8192;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final VirtualConnection vc = new VirtualConnection();
    private final ReadContext readContext = new ReadContext();
    private final WriteContext writeContext = new WriteContext();
    /** One I/O thread at most, ended when idle, so reads complete in order. */
    private final ThreadPoolExecutor ioThread;

    public TCPConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
        socket.setTcpNoDelay(true);
        final String name = "TCPChannel-read-" + socket.getLocalPort() + "-" + socket.getPort();
        ioThread = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public VirtualConnection getVirtualConnection() {
        return vc;
    }

    /** Closes the socket; a pending read then ends with an error callback. */
    public void close() {
        try {
            socket.close();
        } catch (IOException ignore) {
            // already closed
        }
    }

    public TCPReadRequestContext getReadInterface() {
        return readContext;
    }

    public TCPWriteRequestContext getWriteInterface() {
        return writeContext;
    }

    public InetAddress getRemoteAddress() {
        return socket.getInetAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public SSLConnectionContext getSSLContext() {
        return null;
    }

    private class ReadContext implements TCPReadRequestContext {

        private volatile WsByteBuffer[] buffers;
        private int allocateSize = DEFAULT_READ_SIZE;

        public VirtualConnection read(final long numBytes, final TCPReadCompletedCallback callback,
                                      boolean forceQueue, final int timeout) {
            if (!forceQueue) {
                try {
                    if (in.available() >= numBytes) {
                        fill((int) numBytes, timeout);
                        return vc;
                    }
                } catch (IOException e) {
                    // reported through the callback by the queued read below
                }
            }
            ioThread.execute(() -> {
                try {
                    fill((int) numBytes, timeout);
                } catch (IOException e) {
                    callback.error(vc, this, e);
                    return;
                }
                callback.complete(vc, this);
            });
            return null;
        }

        /** Reads at least n bytes into a fresh buffer, which is left unflipped. */
        private void fill(int n, int timeout) throws IOException {
            byte[] data = new byte[Math.max(allocateSize, n)];
            socket.setSoTimeout(Math.max(timeout, 0));
            int got = 0;
            while (got < n) {
                int r = in.read(data, got, data.length - got);
                if (r < 0) {
                    throw new EOFException("connection closed by peer after " + got + " of " + n + " bytes");
                }
                got += r;
            }
            WsByteBuffer buffer = WsByteBufferPoolManagerImpl.getRef().wrap(data);
            buffer.position(got);
            WsByteBuffer[] old = buffers;
            if (old == null) {
                buffers = new WsByteBuffer[] {buffer};
            } else {
                WsByteBuffer[] all = new WsByteBuffer[old.length + 1];
                System.arraycopy(old, 0, all, 0, old.length);
                all[old.length] = buffer;
                buffers = all;
            }
        }

        public WsByteBuffer[] getBuffers() {
            return buffers;
        }

        public void setBuffers(WsByteBuffer[] buffers) {
            this.buffers = buffers;
        }

        public void setJITAllocateSize(int size) {
            allocateSize = size;
        }
    }

    private class WriteContext implements TCPWriteRequestContext {

        private WsByteBuffer[] buffers;

        public synchronized void setBuffers(WsByteBuffer[] buffers) {
            this.buffers = buffers;
        }

        public synchronized long write(long numBytes, int timeout) throws IOException {
            long written = 0;
            if (buffers != null) {
                for (WsByteBuffer b : buffers) {
                    if (b == null) {
                        continue;
                    }
                    byte[] data = new byte[b.remaining()];
                    b.get(data, 0, data.length);
                    out.write(data);
                    written += data.length;
                }
            }
            out.flush();
            if (written < numBytes) {
                throw new IOException("only " + written + " of " + numBytes + " bytes to write");
            }
            return written;
        }
    }
}
