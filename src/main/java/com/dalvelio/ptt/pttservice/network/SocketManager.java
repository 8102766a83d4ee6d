/*
 * Keeps a registry of TCP client sessions, each identified by an integer id, and wraps Netty 3 so
 * callers work with ids instead of channels. socket() builds a session and returns its id, and
 * connect() starts that session's own thread, which opens the connection and then blocks until the
 * channel closes. send(), getChannel() and close() look the session up by id. Connection state and
 * incoming data never come back as return values: a per-session channel handler posts
 * PttSocketEvent objects carrying the id on the default EventBus. The session list is guarded by
 * the manager's lock, while each session's channel field is written by the session thread and read
 * from caller threads.
 */
package com.dalvelio.ptt.pttservice.network;

import com.dalvelio.ptt.pttservice.event.PttSocketEvent;
import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.event.EventBus;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public class SocketManager {
    private static Logger logger = Logger.getLogger(SocketManager.class);

    /**
     * Next id to hand out. Ids start at 1, rise by one per session created and are not reused
     * after delSession.
     */
    private static int sSocketId = 1;

    /**
     * Built eagerly when the class loads, so instance() needs no locking.
     */
    private static SocketManager inst = new SocketManager();

    SocketManager socketManager = SocketManager.instance();

    /**
     * Live sessions in creation order, read and changed only inside synchronized methods so
     * lookups and removals from different threads don't interleave.
     */
    private List<SocketThread> socketList = new ArrayList<>();

    public SocketManager() {
        logger.v("creating SocketManager");
    }

    public static SocketManager instance() {
        return inst;
    }

    /**
     * Builds the session and its Netty bootstrap without connecting. The method is synchronized so
     * two concurrent calls can't read the same counter value; on a fresh process the first two
     * calls return 1 and 2.
     */
    public synchronized int socket(String servIp, int servPort) {
        SocketThread session = new SocketThread(servIp, servPort);
        addSession(session);
        return session.getSocketId();
    }

    /**
     * Returns true once the session thread has started, not when the connection is up; the outcome
     * arrives later through the events SocketChannelHandler posts. A Thread can be started only
     * once, so a second call for the same id throws IllegalThreadStateException, which is caught
     * here and yields false, as does an unknown id.
     */
    public boolean connect(int sockId) {
        boolean connected = false;

        try {
            final SocketThread sockSession = getSession(sockId);
            if (sockSession != null) {
                sockSession.start();
                connected = true;
            }
        } catch (Exception e) {
            logger.e("connect failed. e: %s", e.getStackTrace().toString());
        }

        return connected;
    }

    /**
     * Null for an unknown id, and also null before the session thread has finished its connect
     * attempt or after close.
     */
    public Channel getChannel(int sockId) {
        final SocketThread sockSession = getSession(sockId);
        return null == sockSession ? null : sockSession.getChannel();
    }

    /**
     * Closing the channel releases the session thread, which is waiting on the close future, so it
     * can free its Netty thread pools. The id is then dropped, and later calls with it act as for
     * an unknown id.
     */
    public void close(int sockId) {
        final SocketThread sockSession = getSession(sockId);
        if (null != sockSession) {
            sockSession.close();
            delSession(sockId);
        }
    }

    /**
     * False for an unknown id or when the session can't take data now. True means the bytes were
     * queued for Netty's asynchronous write, not that they reached the server.
     */
    public boolean send(int sockId, byte[] data) {
        final SocketThread sockSession = getSession(sockId);
        return null == sockSession ? false : sockSession.send(data);
    }

    private synchronized void addSession(SocketThread session) {
        socketList.add(session);
    }

    /**
     * Linear scan returning the first match; ids are unique because each comes from the counter.
     */
    public synchronized SocketThread getSession(int sockId) {
        Iterator<SocketThread> iter = socketList.iterator();
        while (iter.hasNext()) {
            SocketThread tmp = iter.next();
            if (tmp.getSocketId() == sockId) {
                return tmp;
            }
        }

        return null;
    }

    /**
     * Stops right after the removal, since advancing the iterator after removing through the list
     * would throw ConcurrentModificationException. A missing id leaves the list unchanged.
     */
    public synchronized void delSession(int socketId) {
        Iterator<SocketThread> iter = socketList.iterator();
        while (iter.hasNext()) {
            SocketThread tmp = iter.next();
            if (tmp.getSocketId() == socketId) {
                socketList.remove(tmp);
                break;
            }
        }
    }

    /**
     * One client connection with its own Netty factory, bootstrap and thread pools. Extending
     * Thread lets the blocking connect-and-wait in connect() run off the caller's thread.
     */
    private class SocketThread extends Thread {
        private int socketId = 0;
        private ClientBootstrap clientBootstrap = null;
        private ChannelFactory channelFactory = null;
        private ChannelFuture channelFuture = null;
        /**
         * Volatile because the session thread writes it while send(), close() and getChannel()
         * read it from other threads.
         */
        private volatile Channel channel = null;
        private String serverIp = null;
        private int serverPort = 0;

        public SocketThread(String servIp, int servPort) {
            logger.v("SocketThread create");
            this.serverIp = servIp;
            this.serverPort = servPort;
            this.socketId = sSocketId++;
            // Netty runs one worker a core on the worker executor, so it needs a thread for each.
            this.channelFactory = new NioClientSocketChannelFactory(
                    Executors.newSingleThreadExecutor(),
                    Executors.newCachedThreadPool());
            this.clientBootstrap = new ClientBootstrap(channelFactory);

            // A connect attempt not completed within 10 seconds fails the future, so the session
            // thread's first wait is bounded.
            this.clientBootstrap.setOption("connectTimeoutMillis", 10000);

            // Each connect gets a fresh pipeline whose only handler is tagged with this session's
            // id, so every event it posts can be matched to the session.
            this.clientBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    return Channels.pipeline(new SocketChannelHandler(socketId));
                }
            });

            // These options must be on the bootstrap before connect() is called to reach the new
            // channel. tcpNoDelay turns off Nagle's algorithm so small frames go out at once, and
            // keepAlive enables TCP keepalive probes.
            this.clientBootstrap.setOption("tcpNoDelay", true);
            this.clientBootstrap.setOption("keepAlive", true);
        }

        /**
         * The boolean from connect() is dropped, so outcomes reach listeners only through the
         * handler's events.
         */
        @Override
        public void run() {
            connect();
        }

        /**
         * Blocks twice: first until the attempt succeeds, fails or times out, then, on success,
         * until the channel closes. Either way the bootstrap's executors are released at the end.
         * It returns true only for a connection that opened and has since closed.
         */
        public boolean connect() {
            boolean connected = false;
            logger.v("SocketThread connect");

            try {
                channelFuture = this.clientBootstrap.connect(new InetSocketAddress(serverIp, serverPort));
                this.setChannelFuture(channelFuture);

                // The channel is stored even when the attempt failed, so it can be an unconnected
                // channel; this is why send() also checks isConnected.
                this.channel = channelFuture.awaitUninterruptibly().getChannel();
                this.setChannel(this.channel);

                if (!channelFuture.isSuccess()) {
                    channelFuture.getCause().printStackTrace();
                    this.clientBootstrap.releaseExternalResources();
                } else {
                    channelFuture.getChannel().getCloseFuture().awaitUninterruptibly();
                    this.clientBootstrap.releaseExternalResources();
                    connected = true;
                }
            } catch (Exception e) {
                SocketManager.logger.w(e.getMessage());
            }

            return connected;
        }

        /**
         * Closes only a connected channel, then cancels the connect future, which matters when
         * close comes while a connect is still pending. Both fields are cleared even if either
         * step throws.
         */
        public void close() {
            logger.v("SocketThread close");

            try {
                if (channel != null && channel.isConnected()) {
                    channel.close();
                    channel = null;
                }

                if (channelFuture != null) {
                    channelFuture.cancel();
                    channelFuture = null;
                }
            } catch (Exception e) {
                channel = null;
                channelFuture = null;
                SocketManager.logger.w(e.getMessage());
            }
        }

        /**
         * Copies data into a new buffer sized exactly to it. If data is null or the channel is
         * missing, closed or not writable (Netty's pending write queue is too full), nothing is
         * queued and false is returned.
         */
        public boolean send(byte[] data) {
            boolean sent = false;

            logger.v("SocketThread send");
            if (data != null && channel != null && channel.isWritable() && channel.isConnected()) {
                ChannelBuffer channelBuffer = ChannelBuffers.buffer(data.length);

                channelBuffer.writeBytes(data);
                channel.write(channelBuffer);

                sent = true;
            }

            return sent;
        }

        public int getSocketId() {
            return socketId;
        }

        public ClientBootstrap getClientBootstrap() {
            return clientBootstrap;
        }

        public void setClientBootstrap(ClientBootstrap clientBootstrap) {
            this.clientBootstrap = clientBootstrap;
        }

        public ChannelFactory getChannelFactory() {
            return channelFactory;
        }

        public void setChannelFactory(ChannelFactory channelFactory) {
            this.channelFactory = channelFactory;
        }

        public ChannelFuture getChannelFuture() {
            return channelFuture;
        }

        public void setChannelFuture(ChannelFuture channelFuture) {
            this.channelFuture = channelFuture;
        }

        public Channel getChannel() {
            return channel;
        }

        public void setChannel(Channel channel) {
            this.channel = channel;
        }

        public String getServerIp() {
            return serverIp;
        }

        public void setServerIp(String serverIp) {
            this.serverIp = serverIp;
        }

        public int getServerPort() {
            return serverPort;
        }

        public void setServerPort(int serverPort) {
            this.serverPort = serverPort;
        }
    }

    /**
     * Turns Netty channel callbacks into PttSocketEvent posts on the default EventBus, each
     * carrying the id of the session that built the pipeline. The posts are made on Netty's I/O
     * thread, where these callbacks run.
     */
    public class SocketChannelHandler extends SimpleChannelHandler {
        private int socketId = 0;

        public SocketChannelHandler(int socketId) {
            this.socketId = socketId;
        }

        public int getSocketId() {
            return socketId;
        }

        public void triggerEvent(PttSocketEvent event) {
            EventBus.getDefault().post(event);
        }

        @Override
        public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            super.channelConnected(ctx, e);
            logger.v("SocketChannelHandler channelConnected");
            triggerEvent(new PttSocketEvent(socketId, PttSocketEvent.Event.SOCKET_CONNECTED));
        }

        @Override
        public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            logger.v("SocketChannelHandler channelDisconnected");
            super.channelDisconnected(ctx, e);
            triggerEvent(new PttSocketEvent(socketId, PttSocketEvent.Event.SOCKET_DISCONNECTED));
        }

        /**
         * The pipeline has no decoder, so the message is the raw ChannelBuffer from one read. Its
         * backing array becomes the payload, and one event's bytes need not line up with message
         * boundaries.
         */
        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
            super.messageReceived(ctx, e);
            logger.v("SocketChannelHandler messageReceived");
            ChannelBuffer cb = (ChannelBuffer) e.getMessage();
            if (cb != null) {
                triggerEvent(new PttSocketEvent(socketId, PttSocketEvent.Event.SOCKET_RECVDATA, cb
                        .array()));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
            super.exceptionCaught(ctx, e);
            logger.e("SocketChannelHandler exceptionCaught:%s", e.getCause().toString());

            //trigger exception only if the socket channel is missing or not connected
            if (e.getChannel() == null || !e.getChannel().isConnected()) {
                triggerEvent(new PttSocketEvent(socketId, PttSocketEvent.Event.SOCKET_EXCEPTION));
            }

        }
    }

}
