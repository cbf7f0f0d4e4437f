/*
 * Carries GIOP messages over one transport connection, for both the client and the server role.
 * Outgoing messages go through send, sendFragment or sendReply, which write through write() either
 * to the raw OutputStream or, once setContext switched on the channel framework, through callLink
 * and giopConnCtx. A two-way send registers an OutCallDesc in out_calls and blocks in
 * getCallStream until the reader thread delivers the reply. Incoming data is read by
 * doReaderWorkOnce through createInputStream, which assembles whole messages in buf; processInput
 * then runs requests through doWork, completes waiting calls, and queues fragments in per-request
 * lists that getNextFragment drains. The lifecycle State is changed under this object's monitor;
 * senders block in checkEstablished while the connection is OPENING, and purge_calls fails all
 * outstanding work and ends in CLOSED. Negotiated code sets, partner version, service contexts and
 * the partner's codebase IOR are cached per connection.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.giop.GIOPClientLink;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

public class Connection
    implements CDRConnection, PartnerVersion, ORBConnection, GIOPConnectionInfo
{
    /**
     * Class name passed as the source class to the Trc trace calls.
     */
    private final static String CLASS = Connection.class.getName();

    private static final boolean NO_RESPONSE_EXPECTED = false;
    private static final boolean RESPONSE_EXPECTED = true;

    /* Marker for end of fragments */
    public static final Object END_FRAG = new Object();

    /* marker to indicate a cancel request include this in placing a
     * message into the fragments list to be read
     */
    public static final Object CANCEL_REQUEST = new Object();

    protected ORB orb;
    /**
     * Read from the ORB once in the constructor; when greater than 1, send returns the connection
     * to its free list as soon as a request has been written and the usage count is back to zero,
     * instead of holding it until the reply arrives.
     */
    private int connectionMultiplicity;

    /**
     * Volatile so isMoreStaleThan can compare another connection's stamp without locking; the
     * smaller value counts as the staler one.
     */
    protected volatile long timeStamp = 0;
    /**
     * Guarded by countMutex; considerForCurrentThread subtracts the calling thread's
     * UseMeter.lastUse from it to measure use since that thread last saw this connection.
     */
    private long useCount = 0;
    /**
     * Holds a per-thread UseMeter; a non-null value is what usedOnCurrentThread reports and what
     * considerForCurrentThread reads its offset from.
     */
    private ThreadLocal threadLocal = new ThreadLocal();

    private static class CountLock {}
    /**
     * Monitor for useCount only, so the count is read without contending for this object's
     * monitor, which guards the State.
     */
    private Object countMutex = new CountLock();

    protected boolean isServer = false;

    /**
     * Maps an Integer request id to the LinkedList of fragment streams and markers
     * (CANCEL_REQUEST, system exceptions, user exception id strings, END_FRAG) that processInput
     * fills and getNextFragment drains; each list's own monitor guards its contents and carries
     * the notify.
     */
    private final Hashtable fragments;
    /**
     * Maps an Integer request id to the OutCallDesc of an outgoing message waiting for its reply;
     * send adds and removes the entry, and processInput completes it when the reply is read.
     */
    private final ConcurrentHashMap out_calls = new ConcurrentHashMap();

    /**
     * Count of inbound requests being handled inline, changed only in the synchronized
     * requestBegins and requestEnds; isBusy and cleanUp treat a nonzero count as busy.
     */
    protected int requestCount = 0;
    protected ServerGIOP server;

    /**
     * GIOP version of the connection, taken from the first message read in createInputStream and
     * used for the CloseConnection message; 1.0 until then.
     */
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 0;
    private boolean firstMessage = true;
    /**
     * True until the first send, sendFragment or processed request, so isBusy keeps a brand-new
     * connection from looking idle before it has carried anything.
     */
    private boolean newConnection = true;
    /**
     * Once set, getServiceContexts switches from the full connection contexts to the smaller
     * per-request set; setConnectionContexts clears it again whenever the context set changes.
     */
    private boolean postInitialRequestContexts = false;
    /**
     * Once set, getServiceContextReplyList returns null unless the ORB always sends connection
     * contexts.
     */
    private boolean postInitialReplyContexts = false;
    /**
     * Negotiated char and wchar code sets; 0 means not yet set, and setCodeSets fills each only
     * while it is still 0.
     */
    private int tcsChar = 0;
    private int tcsWChar = 0;

    /**
     * The partner's codebase IOR is held in up to three forms: pooled buffers, a byte array and
     * the decoded IOR. Each setter clears the forms it does not supply, getCodeBaseRefBytes and
     * getCodeBaseRef rebuild missing forms on demand, and all access goes through
     * codeBaseServerIORLock.
     */
    private WsByteBuffer[] codeBaseServerIORBytes;
    private byte[] codeBaseServerIORByteArray;
    private IOR codeBaseServerIOR = null;
    /**
     * FVD codebase built from the codebase IOR by getFVDCodeBase; each of the three codebase
     * setters drops it so it is rebuilt against the new IOR.
     */
    private FVDCodeBaseDelegate codeBaseDelegate = null;
    private final Object codeBaseServerIORLock = new Object();

    private String connectionString = null;

    /**
     * Current lifecycle State; after construction it is written through setState under this
     * object's monitor so that threads in waitForStateChange are woken.
     */
    private State state;

    // holds per-connection data passed from the client to the server
    private ServiceContext[] requestContexts = null;
    /**
     * Built lazily by getServiceContextReplyList under replyContextsLock and dropped by cleanUp.
     */
    private ServiceContext[] replyContexts = null;
    /**
     * Full set sent on early requests: partner version, optional stream format version, optional
     * code sets and optional codebase; built by getServiceContexts under this object's monitor.
     */
    private ServiceContext[] connectionContexts = null;

    protected InputStream inputStream;
    protected OutputStream outputStream;

    // variable to hold the version id info
    protected boolean versionIdSent = false;

    /**
     * Shared read buffer of bufferSize bytes; createInputStream reads ahead only into its first
     * half and moves to a fresh array when buffered data drifts past 80 percent of that half.
     */
    byte [] buf;
    /**
     * startMsgOffset marks where the next unparsed message starts in buf and endDataOffset where
     * buffered data ends; the bytes between them are read-ahead belonging to following messages.
     */
    private int startMsgOffset = 0; // start of the current message in buf

    private int endDataOffset = 0;
    /**
     * Bytes of the current message already in buf, recomputed at the start of createInputStream
     * and advanced by readMoreData.
     */
    private int bytesAlreadyRead = 0;
    private int bufferSize = 2048;
    /**
     * Read-ahead limit. Example: bufferSize 2048 gives 1024, so read-ahead stops at offset 1024
     * and the relocation threshold in createInputStream is 819.2.
     */
    private int halfBufferSize = bufferSize / 2;

    /*
     * requestTimeout determines how long we wait for Response or LocateReplyMessage
     * messages.  fragTimeout determines how long we wait between Fragment
     * messages.
     */
    private final int requestTimeout;   // value is in milliseconds
    /**
     * Applied by getCallStream to LocateRequest messages in place of requestTimeout; 0 means no
     * deadline is checked.
     */
    private final int locateTimeout;    // value is in milliseconds
    /**
     * Zero means getNextFragment waits for each fragment without a deadline.
     */
    private int fragTimeout = 0;        // value is in milliseconds
    /**
     * Fixed from fragTimeout at construction; getNextFragment checks its deadline only when this
     * is true.
     */
    private final boolean finiteFragTimeout;
    /**
     * When true, an interrupt of a thread waiting for a reply or a fragment ends the wait with
     * NO_RESPONSE; when false the interrupt is traced and the wait goes on.
     */
    private final boolean allowUserInterrupt;

    /**
     * Set by setStreams; while it is null the port and host getters fall back to the values
     * purge_calls copied before removing the transport.
     */
    private TransportConnection transportConnection = null;
    /**
     * Handed out at most once through getRemoveToken.
     */
    private Object removeToken;

    /**
     * Optional plugins copied from the ORB; both stay null without an ORB, and each use checks for
     * null first.
     */
    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;

    // KeyAddr by default
    private short addressingDisposition = Message.KeyAddr;

    /**
     * -1 means the partner version is unknown; setPartnerVersion fills all three parts together,
     * once, under this object's monitor.
     */
    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;
    /**
     * 0 means not yet set; setStreamFormatVersion keeps the first value it receives.
     */
    private byte   streamFormatVersion = 0;

    /**
     * Separate locks so code set, addressing disposition and reply context updates do not contend
     * with each other or with this object's monitor.
     */
    private final Object codesetLock = new Object();
    private final Object addrDispLock = new Object();
    private final Object replyContextsLock = new Object();
    /**
     * Set once addCodesetsContextIfPossible has seen an IOR with a code set component, after which
     * getServiceContexts stops renegotiating.
     */
    private boolean codeSetNegotiationCompleted = false;

    /**
     * Channel framework reader and writer cached by setContext and installed as this connection's
     * input and output streams.
     */
    private MessageReader inputContext;
    private MessageWriter outputContext;

    /**
     * False while readMoreData blocks for the first byte of a new message and true otherwise; read
     * and written under this object's monitor and checked by isBusy and cleanUp.
     */
    private boolean processingInput = false;

    //Connection interface within channel framework
    private boolean useCFW = false;
    /**
     * Channel framework context set by setContext; write sends through it and getCodeBaseRef
     * consults its connection info.
     */
    private GIOPConnectionContext giopConnCtx;
    private CallLink callLink;
    private GIOPClientLink giopClientLink;
    /**
     * Derived from the partner's extended version: whether the partner's first fragment carries
     * the complete message header.
     */
    private boolean fragHasCompleteMsgHdr = false;
    /**
     * Whether the buffers given to setCodeBaseRefBytes are to be released when setCodeBaseRef
     * replaces them.
     */
    private boolean toReleaseCodeBaseServerIORBytes;

    public ORB getORB() {
        return orb;
    }

    /**
     * The int is boxed to an Integer key; the result is null when no list is registered for the
     * request or its last fragment has already arrived.
     */
    public LinkedList getFragmentsList(int key){
     return (LinkedList)fragments.get(key);
    }

    /**
     * Starts the locate with a retry count of 0, so one LOC_NEEDS_ADDRESSING_MODE reply is retried
     * and a second one is an error.
     */
    public IOR locate(int requestId,
                      IOR ior,
                      IOR addr2,
                      byte giopMajor,
                      byte giopMinor,
                      short addrDisp) {
        return _locate(requestId,
                       ior,
                       addr2,
                       giopMajor,
                       giopMinor,
                       addrDisp,
                       0);
    }

    /**
     * Sends a LocateRequest and blocks in send for the LocateReply. A null result means the object
     * is here and the caller keeps its reference, a non-null one is the forwarded IOR read from
     * the reply body, and the other statuses throw. Example: a NEEDS_ADDRESSING_MODE answer makes
     * the method recurse with count 1 and the disposition named in that reply; a second such
     * answer raises INTERNAL.
     */
    private IOR _locate(int requestId,
                        IOR ior,
                        IOR addr2,
                        byte giopMajor,
                        byte giopMinor,
                        short addrDisp,
                        int count) {
        LocateRequestMessage request =
            new LocateRequestMessage(requestId,
                                     ior,
                                     addr2,
                                     giopMajor,
                                     giopMinor,
                                     addrDisp);
        IIOPOutputStream os =
            orb.newOutputStream(this, giopMajor, giopMinor);

        // Without the channel framework the message is written into the stream here with mode 1,
        // then mode 0 is restored; in both cases the message is attached with setMessage.
        if (!useCFW) {
            os.setMode((byte)1);
            request.write(os);
            os.setMode((byte)0);
        }
        os.setMessage(request);

        // Two-way, so send waits for the reply under locateTimeout and removes the call entry
        // afterwards.
        IIOPReader is = send(os, false);

        LocateReplyMessage reply = (LocateReplyMessage)is.getMessage();

        switch (reply.getLocateReplyStatus()) {
            case 0: { // UNKNOWN_OBJECT
                throw new OBJECT_NOT_EXIST("LocateRequest " +
                    requestId + " received LocateReply.UNKNOWN_OBJECT",
                    1229126657, CompletionStatus.COMPLETED_NO);
            }
            case 1: { // OBJECT_HERE
                return null;
            }
            case 2: { // OBJECT_FORWARD
                com.ibm.rmi.IOR reference = new com.ibm.rmi.IOR(orb);
                // The forwarded IOR follows the reply header in the same stream.
                reference.read((EncoderInputStream)is);
                return reference;
            }
            case LocateReplyMessage.LOC_SYSTEM_EXCEPTION: {
                throw reply.getSystemException();
            }
            case LocateReplyMessage.LOC_NEEDS_ADDRESSING_MODE: {
                short nextDisp = reply.getAddressingDisposition();

                if (count > 0) {
                   throw new INTERNAL("LocateRequest " +
                       requestId + " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice",
                       1229125049,
                       CompletionStatus.COMPLETED_NO);
                } else {
                    count++;
                    return _locate(requestId,
                                   ior,
                                   addr2,
                                   giopMajor,
                                   giopMinor,
                                   nextDisp,
                                   count);
                }
            }
        }
        // Reached for any status the switch does not handle.
        throw new INTERNAL("LocateRequest " + requestId +
            " received unknown LocateReply status: " +
            reply.getLocateReplyStatus(), 1229124997,
            CompletionStatus.COMPLETED_NO);
    }

    /**
     * Process-wide counter shared by all connections; incrementAndGet yields a unique, increasing
     * stamp on each call.
     */
    private static AtomicLong globalTimeCounter = new AtomicLong(0L);

    private static long nextGlobalTimeStamp() {
        return globalTimeCounter.incrementAndGet();
    }

    private static long getGlobalTimeStamp() {
        return globalTimeCounter.get();
    }

    public boolean usedOnCurrentThread() {
        return threadLocal.get() != null;
    }

    /** free list of connections to which this connection belongs */
    private Collection freeList = null;

    /**
     * Tell this connection which free list it belongs to. This
     * is used by concurrent clients to return ORBConnections to free lists.
     */
    @Override
    public void setFreeList(Collection c) { freeList = c;}

    /**
     * Return the free list to which this connection belongs.
     * This is used by concurrent clients to return ORBConnections
     * to free lists.
     */
    @Override
    public Collection getFreeList() { return freeList;}

    /**
     * "taken" marks this connection as being in use, so that it is not
     * handed out to more than one user at a time when connectionMultiplicity > 1.
     */
    private AtomicBoolean taken = new AtomicBoolean(false);

    /**
     * Returns true if the connection could be grabbed, in which case it has
     * been atomically marked as taken.
     */
    @Override
    public boolean checkAndGrab() {
        // compareAndSet lets exactly one of several concurrent callers win; send clears the flag
        // again once usage is back to zero.
        return taken.compareAndSet(false, true);
    }

    /**
     * Get whether this connection was initialized as a client or a server
     */
    @Override
    public boolean isServer() { return isServer; }

    /**
     * Number of times this connection is currently in use
     */
    private AtomicInteger usage = new AtomicInteger(0);

    /** Get the number of times this connection is currently in use.
     */
    @Override
    public int getUsage() { return usage.get();}

    /**
     * Increments the use count of this connection.
     */
    @Override
    public int incrementUseCount() {
        // Raised for each user of the connection; with connectionMultiplicity above 1, send
        // decrements it after the write and frees the connection when it reaches zero.
        return usage.incrementAndGet();
    }

    /**
     * Decrements the use count of this connection.
     */
    @Override
    public int decrementUseCount() {
        return usage.decrementAndGet();
    }

    /**
     * Rates this connection for reuse by the calling thread as usage multiplied by useCount minus
     * the thread's last recorded use. Example: usage 2, useCount 5 and a meter with lastUse 3 give
     * 2 * 2 = 4; with no meter the offset is 0 and the result is 2 * 5 = 10. A zero difference
     * returns Long.MIN_VALUE, the lowest possible rating.
     */
    @Override
    public long considerForCurrentThread() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(8196, this, "considerForCurrentThread:649");

        long suitability;

        UseMeter meter = (UseMeter) threadLocal.get();
        long offset = 0;

        if (meter != null) {
            offset -= meter.lastUse;
        }

        long useCurrentCount;

        synchronized (countMutex) {
            // The difference is taken under countMutex so it uses a consistent useCount; usage is
            // an atomic and is read afterwards without the lock.
            useCurrentCount = offset + useCount;

            if (useCurrentCount == 0) {
                // no uses counted from the perspective of this thread
                return Long.MIN_VALUE;
            }
        }

        suitability = usage.get() * useCurrentCount;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(8196, this, "considerForCurrentThread:673", "suitability = " + suitability);

        return suitability;
    }

    /**
     * A null other connection counts as fresher, so this one is reported staler; equal stamps
     * report false. The argument must be a Connection because its stamp is read directly.
     */
    @Override
    public boolean isMoreStaleThan(ORBConnection o) {
        if (o == null) return true;
        if (timeStamp < ((Connection) o).timeStamp) {
            return true;
        } else {
            return false;
        }
    }

    /** Local port number of this connection (the port number allocated to the Client)
     *
     */
    private int localPort = -1;
    /**
     * Copied from the transport by purge_calls just before removal, so the endpoint can still be
     * reported after the connection has closed.
     */
    private int remotePort = -1;
    private String remoteHost;
    private String localHost;

    /**
     * Prefers the live transport; otherwise returns the cached port, which is -1 until purge_calls
     * records one.
     */
    @Override
    public synchronized int getLocalPort() {
        if (transportConnection != null) {
            return transportConnection.getLocalPort();
        } else {
            return localPort;
        }
    }

    @Override
    public synchronized String getLocalHost() {
        if (transportConnection != null) {
            return transportConnection.getLocalHost();
        } else {
            return localHost;
        }
    }

    /**
     * Type-safe set of lifecycle states compared by identity; the private constructor limits
     * instances to the seven constants, and the numbers in the labels only appear in trace output.
     */
    public static class State {
        private final String type;

        private State(String type) {
            this.type = "State: " + type;
        }

        @Override
        public String toString() {
            return type;
        }

        public final static State OPENING = new State("OPENING (1)");
        public final static State ESTABLISHED = new State("ESTABLISHED (2)");
        public final static State CLOSE_SENT = new State("CLOSE_SENT (3)");
        public final static State CLOSE_RECVD = new State("CLOSE_RECVD (4)");
        public final static State ABORT = new State("ABORT (5)");
        public final static State FAILING = new State("FAILING (6)");
        public final static State CLOSED = new State("CLOSED (7)");

    }

    /**
     * Why calls are purged: CONN_REBIND marks an orderly close by the peer and yields
     * COMPLETED_NO, while the others abort with COMPLETED_MAYBE.
     */
    public static class Reason {
        private final String type;

        private Reason(String type) {
            this.type = "Reason: " + type;
        }

        @Override
        public String toString() {
            return type;
        }

        public final static Reason CONN_ABORT = new Reason("CONN_ABORT (1)");
        public final static Reason CONN_REBIND = new Reason("CONN_REBIND (2)");
        public final static Reason FAILING = new Reason("FAILING (6)");
    }

    /**
     * notifyAll wakes every thread parked in waitForStateChange, such as senders waiting in
     * checkEstablished for the connection to leave OPENING.
     */
    private synchronized void setState(State newState) {
        state = newState;
        notifyAll();
    }

    /**
     * Returns only after another thread has moved the state off testState; interrupts are
     * swallowed and the loop rechecks, so interruption cannot cut the wait short.
     */
    private synchronized void waitForStateChange(State testState) {
        while (state == testState) {
            try {
                wait();
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Both init methods only copy a plugin from the ORB; with no ORB the plugin stays null.
     */
    public void pmiInit() {
        // the Connection does not always have an ORB
        if (orb != null) {
            pmiServer = orb.getPMIServer();
        }
    }

    public void lsdInit() {
        // the Connection does not always have an ORB
        if (orb != null) {
            lsdPlugin = orb.getLSDPlugin();
        }
    }

    /**
     * @param server the ServerGIOP that created this Connection (even a client Connection always
     *               has an associated ServerGIOP).
     */
    public Connection(ORB orb, ServerGIOP server, boolean isServer) {
        // Reads the buffer, timeout, interrupt and addressing settings from the ORB once, so later
        // ORB changes do not affect this connection. The connection starts in OPENING and cannot
        // send until setStreams moves it to ESTABLISHED.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100, this, "<init>:796");

        this.orb = (com.ibm.CORBA.iiop.ORB) orb;
        this.server = server;
        fragments = new Hashtable();

        // Example: a buffer size of 4096 gives a read-ahead half of 2048.
        bufferSize = orb.getBufferSize();
        halfBufferSize = bufferSize / 2;
        buf = new byte[bufferSize];

        requestTimeout = orb.getRequestTimeout();
        locateTimeout = orb.getLocateRequestTimeout();
        fragTimeout = orb.getFragmentTimeout();
        // set finiteFragTimeout true if fragTimeout is finite
        finiteFragTimeout = (0 != fragTimeout);
        allowUserInterrupt = orb.getAllowUserInterrupt();

        addressingDisposition = orb.getAddressingDisposition();

        if (isServer) {
            this.isServer = true;
        }

        // checkEstablished and isClosed block until this state changes.
        state = State.OPENING;
        pmiInit();
        lsdInit();
        this.connectionMultiplicity = orb.getConnectionMultiplicity();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100, this, "<init>:834");
    }

    /**
     * Sets all three parts the first time a major other than -1 arrives, checked again under this
     * object's monitor so two racing callers cannot both set it; afterwards a differing value is
     * only traced and the first one stays. Example: after (1, 2, 5) is set, a later (1, 2, 6)
     * leaves 5 in place and logs a conflict.
     */
    public void setPartnerVersion(short major, short minor, short extended) {
        if (((this.partnerMajor == -1) && (major != -1))) {
            synchronized (this) {
                // make sure value not set while we were waiting for lock
                if (this.partnerMajor == -1) {
                    this.partnerMajor = major;
                    this.partnerMinor = minor;
                    this.partnerExtended = extended;
                    // Derived once from the extended version, so partnerSendCompleteMsgHeader
                    // needs no further lookup.
                    fragHasCompleteMsgHdr = PartnerVersionUtil.hasCompleteHeaderInFirstFragment(partnerExtended);
                    Trc.info("partnerVersion=0x", Trc.hex(major), ":", Trc.hex(minor), ":", Trc.hex(extended),
                             CLASS, "setPartnerVersion:851");
                    return;
                }
            }
        }
        if (this.partnerMajor != major
                || this.partnerMinor != minor
                || this.partnerExtended != extended) {
            Trc.info(
                     "PartnerVersion conflict: received 0x",
                     Trc.hex(major),
                     ":",
                     Trc.hex(minor),
                     ":",
                     Trc.hex(extended),
                     ". Already set to 0x",
                     Trc.hex(this.partnerMajor),
                     ":",
                     Trc.hex(this.partnerMinor),
                     ":",
                     Trc.hex(this.partnerExtended),
                     CLASS,
                     "setPartnerVersion:865");
        }
    }

    public boolean partnerSendCompleteMsgHeader(){
       return fragHasCompleteMsgHdr;
    }

    /**
     * While the value may still be unset the read goes through the monitor, so a value just set by
     * setPartnerVersion is seen; once set it no longer changes and is read without locking.
     */
    @Override
    public short getPartnerMajor() {
        if (partnerMajor == -1) {
            /*
             * The value may not have been set yet and could be set
             * concurrently by another thread, so read it under the lock.
             */
            synchronized (this) {
                return partnerMajor;
            }
        }
        return partnerMajor;
    }

    @Override
    public short getPartnerMinor() {
        // Same pattern as getPartnerMajor; partnerMajor is the marker for whether all three parts
        // have been set.
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerMinor;
            }
        }
        return partnerMinor;
    }

    @Override
    public short getPartnerExtended() {
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerExtended;
            }
        }
        return partnerExtended;
    }

    @Override
    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    /**
     * Because 0 means unset, a 0 arriving after a real version is traced as a conflict like any
     * other differing value.
     */
    public void setStreamFormatVersion(byte version) {
        // only the first setting is kept; later differing values are traced as conflicts
        if (streamFormatVersion == 0) {
            streamFormatVersion = version;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112, this, "setStreamFormatVersion:930", "streamFormatVersion=" +version);
        } else if (streamFormatVersion != version) {
            ORBRas.orbTrcLogger.trace(4112, this, "setStreamFormatVersion:934","StreamFormatVersion conflict: received=" +
                    version + ", already set=" + streamFormatVersion);
        }
    }

    /**
     * Negotiates against the target IOR's code set component and, when a common pair exists,
     * records it on this connection and adds a CodeSets service context whose body is the endian
     * flag followed by the negotiated context. Negotiation counts as complete whenever the IOR
     * carries a component, even if no common pair was found; an IOR without one leaves negotiation
     * open for a later IOR.
     */
    private void addCodesetsContextIfPossible(ArrayList list, IOR ior) {
        CodeSetComponentInfo info = (CodeSetComponentInfo)ior.getCodeSetComponentInfo();
        if (info != null) {
            CodeSetComponentInfo.CodeSetContext ctx = (CodeSetComponentInfo.CodeSetContext)orb.getCodeSetComponentInfo().negotiate(info);

            if (ctx != null) {
                this.setCodeSets(ctx.getCharCodeSet(),
                            ctx.getWCharCodeSet());

                com.ibm.CORBA.iiop.CDROutputStream os = orb.newOutputStream();
                os.putEndian();
                ctx.write(os);

                list.add(com.ibm.CORBA.iiop.ORB.createServiceContext(
                    org.omg.IOP.CodeSets.value,
                    os.toByteArray()));

                os.releaseBuffer();
            }

        codeSetNegotiationCompleted = true;
        Trc.info("CodeSet Negotiation Completed", CLASS, "negotiateCodesets:973");
        }
    }

    private void addInitialContexts(ArrayList list, byte giopMajor, byte giopMinor) {
        // PartnerVersion information is always sent first.
        list.add(this.orb.getPartnerServiceCtx());
        // Must be the second system context.
        if (GIOPVersion.getGIOPVersion(giopMajor, giopMinor).advertiseCustomMarshalStreamFormatVersion())
            list.add(this.orb.getStreamFormatVersionCtx());
    }

    /**
     * Only when the ORB supports codebase: marshals this ORB's codebase servant reference, endian
     * flag first, as a SendingContextRunTime service context.
     */
    private void addCodeBaseContext(ArrayList list) {
        if (this.orb.getCbSupported()) {
            IIOPOutputStream os = this.orb.newOutputStream(this);
            os.setMode((byte)1);
            os.putEndian();
            os.write_Object(orb.getCodeBaseServant(this));
            list.add(com.ibm.CORBA.iiop.ORB.createServiceContext(
                org.omg.IOP.SendingContextRunTime.value,
                os.toByteArray()));

            os.releaseBuffer();
        }
    }

    /**
     * Replaces the connection contexts and resets requestContexts and the post-initial flag, so
     * following requests carry the full new set until setPostInitialRequestContexts is called
     * again.
     */
    private void setConnectionContexts(ArrayList list) {
        connectionContexts = new ServiceContext[list.size()];
        list.toArray(connectionContexts);
        postInitialRequestContexts = false;
        requestContexts = null; // force the requestContexts to depend on connectionContexts
    }

    /**
     * Picks the contexts for a request: a bootstrap IOR gets only the partner version; the first
     * request builds the full connection set; while code sets are not negotiated and this IOR
     * offers them, the set is rebuilt with a CodeSets entry; before setPostInitialRequestContexts
     * the full set is returned. Afterwards a cached per-request set is used: all connection
     * contexts if the ORB always sends them, only the partner and stream format contexts if the
     * partner does not cache contexts, or an empty array. Synchronized so two first requests
     * cannot both build the set.
     */
    public final synchronized ServiceContext[] getServiceContexts(IOR ior,
                                                                  byte giopMajor,
                                                                  byte giopMinor) {
        if (ior.isBootstrap()) {
            return new ServiceContext[] { this.orb.getPartnerServiceCtx() };
        } else if (connectionContexts == null) {
            ArrayList list = new ArrayList();
            addInitialContexts(list, giopMajor, giopMinor);
            addCodesetsContextIfPossible(list, ior);
            addCodeBaseContext(list);
            setConnectionContexts(list);
            return connectionContexts;
        } else if (!codeSetNegotiationCompleted &&
                   ior.getCodeSetComponentInfo() != null) {
            // Starts from the existing contexts so the partner version and codebase entries are
            // kept and the CodeSets entry is appended after them.
            ArrayList list = new ArrayList(Arrays.asList(connectionContexts));
            addCodesetsContextIfPossible(list, ior);
            setConnectionContexts(list);
            return connectionContexts;
        } else if (!isPostInitialRequestContexts()) {
            return connectionContexts;
        } else if (requestContexts == null) {
            if (this.orb.alwaysSendConnectionContexts()) {
                requestContexts = connectionContexts;
            } else if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {
                ArrayList list = new ArrayList();
                addInitialContexts(list, giopMajor, giopMinor);
                requestContexts = new ServiceContext[list.size()];
                list.toArray(requestContexts);
            } else {
                // The partner caches the contexts from earlier requests, so nothing needs to be
                // repeated.
                requestContexts = new ServiceContext[0];
            }
        }
        return requestContexts;
    }

    /**
     * Returns null once initial reply contexts were sent to a partner that caches them, unless the
     * ORB always sends connection contexts. Otherwise it builds, once and under replyContextsLock,
     * either a single SendingContextRunTime context carrying this ORB's codebase reference or an
     * empty array, and hands the same array to later replies.
     */
    public final ServiceContext[] getServiceContextReplyList() {
        if (orb.alwaysSendConnectionContexts() || !isPostInitialReplyContexts()) {
            synchronized (replyContextsLock) {
                if (replyContexts == null) {
                    if (this.orb.getCbSupported()) {
                        replyContexts = new ServiceContext[1];
                        IIOPOutputStream os = this.orb.newOutputStream(this);
                        os.setMode((byte)1);
                        os.putEndian();
                        os.write_Object(orb.getCodeBaseServant(this));
                        replyContexts[0] =
                            com.ibm.CORBA.iiop.ORB.createServiceContext(
                            org.omg.IOP.SendingContextRunTime.value,
                            os.toByteArray()
                        );
                        os.releaseBuffer();
                    } else {
                        replyContexts = new ServiceContext[0];
                    }
                }
            }
            return replyContexts;
        }
        return null;
    }

    /**
     * Both accessors go through addrDispLock so a disposition set on one thread is seen by readers
     * using getAddressingDisposition.
     */
    public void setAddressingDisposition(short addrDisp) {
        synchronized (addrDispLock) {
            this.addressingDisposition = addrDisp;
        }
    }

    public short getAddressingDisposition() {
        synchronized (addrDispLock) {
            return this.addressingDisposition;
        }
    }

    public boolean isPostInitialRequestContexts() {
        return this.postInitialRequestContexts;
    }

    public boolean isPostInitialReplyContexts() {
        return this.postInitialReplyContexts;
    }

    /**
     * Switches getServiceContexts to the reduced per-request set; only setConnectionContexts
     * resets it.
     */
    public void setPostInitialRequestContexts() {
        this.postInitialRequestContexts = true;
    }

    public void setPostInitialReplyContexts() {
        this.postInitialReplyContexts = true;
    }

    /**
     * Installs the codebase IOR as pooled buffers and drops the other forms; toRelease records
     * whether setCodeBaseRef must release these buffers when it replaces them.
     */
    public void setCodeBaseRefBytes(WsByteBuffer[] codeBaseRefBytes, boolean toRelease) {

       synchronized (codeBaseServerIORLock) {
          // Clear IOR, codebase and bytes.
          // Will recreate the IOR when needed.
          codeBaseServerIORByteArray = null;
          codeBaseServerIORBytes = codeBaseRefBytes;
          toReleaseCodeBaseServerIORBytes = toRelease;
          codeBaseServerIOR = null;
          codeBaseDelegate = null;
       }

    }

    /**
     * Installs the codebase IOR as a byte array, drops the other forms and wakes any thread
     * waiting in checkCodeBaseInformation for the sending context to arrive.
     */
    public void setCodeBaseRefByteArray(byte[] codeBaseRefByteArray) {

       synchronized (codeBaseServerIORLock){
          // Clear IOR, codebase and bytes.
          // Will recreate the IOR when needed.
          codeBaseServerIORByteArray = codeBaseRefByteArray;
          codeBaseServerIORBytes = null;
          codeBaseServerIOR = null;
          codeBaseDelegate = null;
          codeBaseServerIORLock.notifyAll();
       }
    }

    /**
     * Get the IOR in a more memory efficient byte buffer.
     * @return WsByteBuffer[]
     */
    public WsByteBuffer[] getCodeBaseRefBytes() {
       // Returns the buffer form, building it when missing: first from the decoded IOR, marshalled
       // through a CDR stream, when no byte array exists, then by wrapping the byte array in a
       // single pooled buffer. Returns null when no form of the IOR has been set.
       WsByteBuffer[] rc = null;
       synchronized (codeBaseServerIORLock) {

          if (codeBaseServerIORBytes == null) {

              if (codeBaseServerIORByteArray == null && codeBaseServerIOR != null) {
                 com.ibm.CORBA.iiop.CDROutputStream os = this.orb.newOutputStream();
                 codeBaseServerIOR.write(os);
                 codeBaseServerIORByteArray = os.toByteArray();
                 os.releaseBuffer();
              }

              if(codeBaseServerIORByteArray != null){
                 WsByteBuffer[] b = new WsByteBuffer[1];
                 b[0] = WsByteBufferPoolManagerImpl.getRef().wrap(codeBaseServerIORByteArray);
                 codeBaseServerIORBytes = b;
              }

          }
          rc = codeBaseServerIORBytes;
       }
       return rc;
    }

    /**
     * Replaces the codebase IOR, warning when it differs from the cached one, and drops the byte
     * forms so they are regenerated from the new IOR. Buffers go back to the pool only when their
     * setter asked for it, and the FVD delegate is cleared so getFVDCodeBase binds to the new IOR.
     */
    @Override
    public void setCodeBaseRef(IOR codeBaseServerIOR) {

        synchronized (codeBaseServerIORLock) {
            // Warn if the cached IOR differs from the new one.
            if (this.codeBaseServerIOR != null && !this.codeBaseServerIOR.isEquivalent(codeBaseServerIOR)) {
                Trc.warn(
                    "codeBaseRef conflict: ",
                    codeBaseServerIOR.stringify(),
                    " replacing ",
                    this.codeBaseServerIOR.stringify(),
                    CLASS,
                    "setCodeBaseRef:1268");
            }
            // Clear byteArrays.  Will recreate them if needed.
            codeBaseServerIORByteArray = null;
            if (codeBaseServerIORBytes != null) {
                // Release the byte buffers as we are done with them.
                // Set to null to signal we need a new copy if getCodeBaseRefBytes is called.
                if(toReleaseCodeBaseServerIORBytes){
                   WsByteBufferUtils.releaseBufferArray(codeBaseServerIORBytes);
                }
                codeBaseServerIORBytes = null;
            }
            this.codeBaseServerIOR = codeBaseServerIOR;
            this.codeBaseDelegate = null;
        }
    }

    /**
     * Decodes the codebase IOR on first use, holding the lock throughout so concurrent callers
     * decode once. Without any byte form and outside the channel framework it first waits for the
     * sending context. A different GIOPConnectionInfo from the channel context is asked first;
     * otherwise the byte array is decoded and the result cached back into that info. After
     * decoding, when the profile can hold a connection and the partner supports callbacks on the
     * same connection, this connection is attached to the profile.
     */
    @Override
    public IOR getCodeBaseRef() {

        synchronized (codeBaseServerIORLock) {

           if (this.codeBaseServerIOR == null) {

               if (codeBaseServerIORBytes == null && codeBaseServerIORByteArray == null && !useCFW) {
                  checkCodeBaseInformation();
               }

               GIOPConnectionInfo connInfo = giopConnCtx == null ? null : giopConnCtx.getGIOPConnectionInfo();
               // The other info object is given the buffer form, built here if needed, and its
               // answer is used when it is non-null.
               if (connInfo != null && connInfo != this) {
                  // another GIOPConnectionInfo instance supplies the codebase IOR

                  if (codeBaseServerIORBytes == null) {
                     codeBaseServerIORBytes = getCodeBaseRefBytes();
                  }

                  this.codeBaseServerIOR = connInfo.getCodeBaseRef(codeBaseServerIORBytes);
               }

               // If codeBase was not supplied by connInfo create from byteArray if present otherwise from
               // codeBaseServerIORBytes.
               if (codeBaseServerIOR == null) {

                  if (codeBaseServerIORByteArray == null)
                     codeBaseServerIORByteArray = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);

                  // The byte array begins with the endian flag, which consumeEndian reads before
                  // the IOR itself is decoded.
                  EncoderInputStream is = new EncoderInputStream(this.orb, codeBaseServerIORByteArray, codeBaseServerIORByteArray.length);

                  is.consumeEndian(); // Now the input stream is at the right place.
                  com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(this.orb);
                  ior.read(is);

                  Trc.info(ior.stringify(), CLASS, "getCodeBaseRef:1323");
                  this.codeBaseServerIOR = ior;

                  // Cache the codebase ref to the channel framework connection object so it can be
                  // used for other requests on this connection.
                  if (connInfo != null) {
                     connInfo.cacheCodeBaseRef(codeBaseServerIOR, codeBaseServerIORBytes);
                  }
               }

            // If the Profile is one that contains a Connection, then
            // add this Connection to the Profile.
            Profile codeBaseProfile = this.codeBaseServerIOR.getProfile();
            if (codeBaseProfile instanceof com.ibm.rmi.Profile && PartnerVersionUtil.useSameConnectionForCallbacks(codeBaseServerIOR.getPartnerExtended())) {
                // Add this Connection to the Profile
                Trc.info("Adding Connection to codebase IOR profile", CLASS, "getCodeBaseRef:1335");
                ((com.ibm.rmi.Profile)codeBaseProfile).setConnection(this);
            }
         }
         return codeBaseServerIOR;
      }
    }

    /**
     * Handle the case where we did not receive the sending runtime context.
     */
    private void checkCodeBaseInformation() {
       // Waits once, up to requestTimeout ms, for setCodeBaseRefByteArray to notify; a wakeup that
       // still finds no array is not retried and ends in MARSHAL. Because the monitor is reentrant
       // and wait releases every hold on it, the nested synchronized block adds no deadlock with
       // getCodeBaseRef's outer hold.
       if (codeBaseServerIORByteArray == null) {
           // we are missing the sending context runtime, so wait for it
           long timeout = requestTimeout != 0 ? requestTimeout : 180000; // default 3 min

           // Wait for the codeBase information to arrive. The caller holds codeBaseServerIORLock,
           // which the setter needs, so the wait is on that lock and releases it.
           synchronized (codeBaseServerIORLock) {
              if (codeBaseServerIORByteArray == null) {
                 Trc.info("codeBaseServerIORByteArray has not been set .. Begin waiting", CLASS, "checkCodeBaseInformation");
                 try {
                    codeBaseServerIORLock.wait(timeout);
                 } catch (InterruptedException e) {
                    // Do nothing
                 }
              }
           }
           if (codeBaseServerIORByteArray == null) {
              throw new MARSHAL("SENDING_RUNTIME_CONTEXT is not set .. Timed out after " + timeout + " ms");
           }
        }
    }

    /**
     * Ignores the buffers argument; this connection decodes from its own cached forms.
     */
    @Override
    public IOR getCodeBaseRef(WsByteBuffer[] cbIORbuffers) {
       return getCodeBaseRef();
    }

    /**
     * Ignores the buffers; setCodeBaseRef regenerates the byte forms from the IOR when they are
     * needed.
     */
    @Override
    public void cacheCodeBaseRef(IOR codeBaseServerIOR, WsByteBuffer[] codeBaseIORBuffers) {
       setCodeBaseRef(codeBaseServerIOR);
    }

    /**
     * Negotiates with a peer's code set component and records the result; returns null, changing
     * nothing, when no common pair exists.
     */
    private com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext setCodeSets(com.ibm.CORBA.iiop.CodeSetComponentInfo compInfo) {
        com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext ctx =
            (CodeSetComponentInfo.CodeSetContext)orb.getCodeSetComponentInfo().negotiate(compInfo);
        if (ctx != null) {
            this.setCodeSets(ctx.getCharCodeSet(), ctx.getWCharCodeSet());
        }
        return ctx;
    }

    /**
     * The char and wchar sets are set independently: each takes the given value only while it is
     * still 0, and a later different value is warned about and ignored. Example: after char X and
     * wchar 0 are recorded, a call with X and Y fills the wchar set with Y and warns about
     * nothing.
     */
    @Override
    public void setCodeSets(int tcsChar, int tcsWChar) {
        synchronized (codesetLock) {
            if (this.tcsChar == 0) {
                this.tcsChar = tcsChar;
            } else if (this.tcsChar != tcsChar) {
                Trc.warn(
                    "charSet conflict: received ",
                    Trc.str(tcsChar),
                    " already set to ",
                    Trc.str(this.tcsChar),
                    CLASS,
                    "setCodeSets:1416");
            }
            if (this.tcsWChar == 0) {
                this.tcsWChar = tcsWChar;
            } else if (this.tcsWChar != tcsWChar) {
                Trc.warn(
                    "wcharSet conflict: received ",
                    Trc.str(tcsWChar),
                    " already set to ",
                    Trc.str(this.tcsWChar),
                    CLASS,
                    "setCodeSets:1423");
            }
        }
    }

    @Override
    public int getCharCodeSet() {
        synchronized (codesetLock) {
            return tcsChar;
        }
    }

    @Override
    public int getWCharCodeSet() {
        synchronized (codesetLock) {
            return tcsWChar;
        }
    }

    /**
     * Builds the FVD delegate from getCodeBaseRef on first use, which may block waiting for the
     * sending context; holding the same lock makes the nested lock in getCodeBaseRef reentrant and
     * yields one delegate per IOR.
     */
    @Override
    public CodeBase getFVDCodeBase() {
        synchronized (codeBaseServerIORLock) {
            if (codeBaseDelegate == null) {
                codeBaseDelegate =
                    FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, getCodeBaseRef());
            }
            return codeBaseDelegate;
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP() {
        return server;
    }

    public boolean isVersionIdSent() {
        return versionIdSent;
    }

    public void setVersionIdSent() {
        versionIdSent = true;
    }

    /**
     * Reads one complete GIOP message and wraps it in a stream. It makes sure the 12-byte header
     * is buffered, parses it, then reads the rest either into buf or, when the message would run
     * past buf's end, into an exact-size array. Reads into buf may pull in bytes of following
     * messages, which stay between startMsgOffset and endDataOffset for the next call. A message
     * whose GIOP minor exceeds the ORB's maximum is answered with MessageError and the exception
     * propagates.
     */
    public IIOPInputStream createInputStream() throws Exception {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100, this, "createInputStream:1502");

        // Leftover read-ahead from the previous call counts toward the new message; 0 means
        // nothing is buffered.
        bytesAlreadyRead = endDataOffset - startMsgOffset;
        byte[] tempBuf = null;
        IIOPInputStream in;
        Message msg = null;

        // Assume normal read will be of 12 bytes for a new message.  If there
        // is not enough data in our half of the buffer, we do a new allocation.
        if (bytesAlreadyRead < 12) {
            // With little room left in the read-ahead half, the leftover bytes move to offset 0 of
            // a new array rather than being shifted within the old one. Example: halfBufferSize
            // 1024 and endDataOffset 900 exceeds 819.2, so 5 leftover bytes are copied to a fresh
            // buffer and endDataOffset becomes 5.
            if (endDataOffset > (.8 * halfBufferSize)) {
                byte [] oldBuf = buf;
                buf = new byte[bufferSize];
                System.arraycopy (oldBuf, startMsgOffset, buf, 0, bytesAlreadyRead);
                startMsgOffset = 0;
                endDataOffset = bytesAlreadyRead;
            }

            // Needs the rest of the header but may read up to the end of the first half. The last
            // argument is true only when nothing is buffered; readMoreData then reads the first
            // byte alone while the connection counts as idle.
            readMoreData(buf,
                endDataOffset	,
                12 - bytesAlreadyRead,
                            halfBufferSize - endDataOffset,
                            0 == bytesAlreadyRead );
        }

        try {
            // Success once we've read at least 12 bytes for the header
            msg = Message.createMessage(buf, startMsgOffset);

          // Checked before any state is taken from the message, so an unsupported version never
          // becomes the connection's GIOP version.
          if ( msg.getGIOPMinor() > orb.getMaxGIOPMinor() ) {
              throw new GIOPVersionException(msg.getGIOPMajor()+ "."+msg.getGIOPMinor());
          }

        } catch (GIOPVersionException ex){
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208, this, "createInputStream:1543", "Exception=" + ex);
           sendGIOPExceptionMessage(ex);
           throw ex;
        }

        int messageSize = msg.getSize();
        // Only the first message fixes the version later used for CloseConnection.
        if (firstMessage) {
            GIOPMajor = msg.getGIOPMajor();
            GIOPMinor = msg.getGIOPMinor();
            firstMessage = false;
        }

        // Example: buf length 2048, startMsgOffset 1500 and a 1000-byte message need 2500 bytes,
        // so the message gets its own 1000-byte array, starting with the bytes already read.
        if (startMsgOffset + messageSize > buf.length) {
            // the message does not fit into buf from its start offset,
            // grab a new buffer
            tempBuf = new byte [messageSize];
            System.arraycopy(buf, startMsgOffset,
                    tempBuf, 0, bytesAlreadyRead);
        }

        if (messageSize > bytesAlreadyRead) {
            // Read the rest of the message, remember we've already read
            // the header, so don't read more than our half of the buffer.

            if (tempBuf == null) {
                // When the message would end beyond 80 percent of the first half, only its
                // remaining bytes are read; otherwise reading may continue up to the half mark to
                // pick up following messages. Example: start 0, size 100, 12 bytes read,
                // halfBufferSize 1024: 88 bytes are needed and up to 1024 - endDataOffset may be
                // read.
                int howMuch = startMsgOffset + messageSize > .8 * halfBufferSize
                    ? messageSize - bytesAlreadyRead
                    : halfBufferSize - endDataOffset;
                readMoreData(buf,
                                 endDataOffset,
                                 messageSize - bytesAlreadyRead,
                                 howMuch,
                                 false);
            } else {
                // The exact-size array takes precisely the missing bytes and no read-ahead;
                // afterwards endDataOffset is reset to startMsgOffset so buf is left with no
                // pending data.
                int len = messageSize - bytesAlreadyRead;
                readMoreData(tempBuf,
                                 bytesAlreadyRead,
                                 len,
                                 len,
                                 false);
            }
        }

        // If tempBuf is not null then grab a new buffer.
        // else adjust endDataOffset and startMsgOffset.
        if (tempBuf == null) {
            in = createStreamObject(buf, startMsgOffset, msg);
            // The next message, possibly already partly buffered, begins right after this one.
            startMsgOffset +=messageSize;
        } else {
            in = createStreamObject(tempBuf, 0, msg);
            // Since we had to allocate a new buffer, we set the start of
            // the next message = end of data.
            endDataOffset = startMsgOffset;
        }

        // comm trace of the message as it arrived; the first of a fragmented request or reply
        // is logged once it has been read
        if (msg.getType() > 1 || !msg.isFragmentToFollow()) {
            in.logCommTrace();
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100, this, "createInputStream:1606");
        return in;
    }

    public ServiceContext[] getConnectionServiceContexts() {
        return connectionContexts;
    }

    public ServiceContext[] getRequestServiceContexts() {
        return requestContexts;
    }

    public ServiceContext[] getReplyServiceContexts() {
        return replyContexts;
    }

    /**
     * Chooses the stream class by GIOP message type: a Request gets a ServerRequestImpl with the
     * ORB set for class loading, a Reply a ClientResponseImpl, and a LocateRequest gets the ORB
     * set and then falls through to the plain IIOPInputStream shared with CancelRequest,
     * LocateReply, CloseConnection, MessageError and Fragment. Each stream reads from the given
     * array at the given offset; any other type raises INTERNAL.
     */
    private IIOPInputStream createStreamObject(byte[] buf, int offset, Message msg) throws Exception {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100, this, "createStreamObject:1633");

        IIOPInputStream in = null;
        switch (msg.getType()) {
            case 0: { // Request
                // put the ORB in for classloading
                ((RequestMessage)msg).setOrb((com.ibm.CORBA.iiop.ORB)this.orb);
                in = new ServerRequestImpl(this, buf, (RequestMessage) msg, offset);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100, this, "createStreamObject:1644");
                return in;
            }
            case 1: { // Reply
                in = new ClientResponseImpl(this, buf, (ReplyMessage) msg, offset);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100, this, "createStreamObject:1652");
                return in;
            }
            case 3: { // LocateRequest
                // put the ORB in for classloading
                ((LocateRequestMessage)msg).setOrb((com.ibm.CORBA.iiop.ORB)this.orb);
                // fall thru since we do nothing
                }
            case 2: // CancelRequest
            case 4: // LocateReply
            case 5: // CloseConnection
            case 6: // MessageError
            case 7: { // Fragment
                in = new IIOPInputStream(this, buf, msg, offset);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100, this, "createStreamObject:1666");
                return in;
            }
            default: {
                // We should never hit this.
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100, this, "createStreamObject:1672");
                throw new INTERNAL("Bad GIOP message type:0x" + Integer.toHexString(msg.getType()), 1229125000, CompletionStatus.COMPLETED_NO);
            }
        } // switch
    }

    /**
     * A request is waiting on this input stream, so read from the
     * underlying socket until the message is fully received.
     */
    private void readMoreData(byte[] buf, int offsetToData, int bytesNeeded, int maxBytesToRead, boolean canTimeout) throws IOException {
        // Loops until at least bytesNeeded bytes have arrived, each read asking for whatever still
        // fits under maxBytesToRead, so one call may read ahead into the next message. A plain
        // interruption or SocketException is retried, keeping any partial transfer, and the fifth
        // in a row is thrown; a successful read resets both counters. SocketTimeoutException is
        // thrown at once and end of stream becomes EOFException. The offsets advance only when
        // filling this.buf.
        boolean firstRead = canTimeout;
        int bytesReadThisTime = 0;
        int timesSocketException = 0;
        int timesInterrupted = 0;

        do {
            int read;
            try {
                int offset = offsetToData + bytesReadThisTime;
                int maxLength = maxBytesToRead - bytesReadThisTime;

                if (firstRead) {
                    // While waiting for the first byte of a new message the
                    // connection is not considered to be processing input.
                    try {
                        // Marked idle while blocked on the first byte, so isBusy and cleanUp can
                        // treat a connection that is only waiting for new traffic as free; the
                        // finally restores the flag even when the read fails.
                        setProcessingInput(false);
                        read = inputStream.read(buf, offset, 1);
                    } finally {
                        setProcessingInput(true);
                    }
                } else {
                    read = inputStream.read(buf, offset, maxLength);
                }
                timesSocketException = 0;
                timesInterrupted = 0;
            } catch (SocketTimeoutException stoex) { // subclass of InterruptedIOException
                // If we get a timeout we go ahead and let the
                // exception propagate.
                throw stoex;
            } catch (InterruptedIOException p_InterruptedIOException) {
                // retry a few times before giving up
                timesInterrupted++;
                // bytesTransferred counts what arrived before the interruption, so those bytes are
                // kept.
                read = p_InterruptedIOException.bytesTransferred;

                if (timesInterrupted >= 5) {
                    throw p_InterruptedIOException;
                }
            } catch (SocketException socketException) {
                // treated like an interruption: retry a few times before giving up
                read = 0;
                if (++timesSocketException >= 5) {
                    throw socketException;
                }
            }

            if (read < 0) {
                Trc.info(CLASS, "readMoreData:1733", " Reached the end of the stream -- ConnId:"+hashCode());
                throw new EOFException("Reached the end of the stream"); // clean shutdown...
            }

            bytesReadThisTime += read;
            // Stays true only while nothing has been read, for example after a zero-byte read, so
            // the next attempt again reads a single byte while idle.
            firstRead = firstRead && 0 == bytesReadThisTime;
        } while (bytesReadThisTime < bytesNeeded);

        if (buf == this.buf) {  // Otherwise we're operating with tempBuf.
            endDataOffset += bytesReadThisTime;
            bytesAlreadyRead += bytesReadThisTime;
        }
    }

    /*
     * Sends a GIOPErrorMessage to the connected client
     */
    public void sendGIOPExceptionMessage(GIOPVersionException ex) {
        // Answers an unsupported version with a MessageError at the highest GIOP major and the
        // ORB's highest minor, sent one-way so the caller does not wait for a reply.
        final ORB orb = this.orb;
        // need a privileged action to create output stream as this may need to load classes
        IIOPOutputStream os = (IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
                                                                            @Override
                                                                            public Object run() {
                                                                                return new IIOPOutputStream(orb, Connection.this);
                                                                            }
                                                                        }
                                  );
        Message msg = new MessageErrorMessage(Message.HighestGIOPMajor, orb.getMaxGIOPMinor());

        os.setMessage(msg);
        if (!useCFW)
            msg.write(os);
        send(os, true);
    }

    /**
     * Set the attribute of the Call sent by the client with the
     * appropriate exception.
     * @param requestId the int value of the request ID
     * @param ex the Exception that occured
     */
    public void notifyErrorResponse(int requestId, Exception ex) {
        // The request id must still be registered in out_calls; the error reaches the waiting
        // sender as a COMM_FAILURE with COMPLETED_MAYBE.
        OutCallDesc call = (OutCallDesc)out_calls.get(requestId);
        CompletionStatus status = CompletionStatus.COMPLETED_MAYBE;
        // Convert our checked Exception into a SystemException,
        // so that users don't have to catch both SystemException and
        // an index exception from the reader.
        call.setResponse(new COMM_FAILURE("notifyErrorResponse:1790, reason=" + ex.getMessage() + ", state=" + state, 1229124358, status));
    }

    public void processInput(IIOPInputStream in) {
        processInput((IIOPReader)in);
    }

    /**
     * Dispatches one received message by type. Requests and LocateRequests run on a pool worker or
     * inline between requestBegins and requestEnds; replies complete the waiting OutCallDesc;
     * CancelRequest, an exception reply that finds no waiting call, and Fragments feed the
     * request's fragments list; CloseConnection purges as a rebind, and any other type aborts the
     * connection.
     */
    public void processInput(IIOPReader in) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100, this, "processInput:1856");

        // Registers the fragments list before dispatch, so fragments read after this message find
        // a list to join.
        handleFirstFragment(in);

        Message msg = (Message) in.getMessage();
        int type = msg.getType();
        Integer requestId = msg.getRequestId();
        boolean usedForRequest = false;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112, this, "processInput:1867", "messageType=" + msg.getTypeName());
        switch (type) {
            case 0: // Request
            case 3: { // LocateRequest
                usedForRequest = true;
                if (orb.useWorkQueue()) {
                    WorkUnitImpl item = new WorkUnitImpl(server.getRequestHandler(), this, in);
                    orb.getThreadPool().startWorkerThread(item);
                } else {
                    // Counting the request keeps isBusy and cleanUp from closing the connection
                    // while it is handled inline.
                    requestBegins();
                    try {
                        doWork(server.getRequestHandler(), in);
                    } finally {
                        requestEnds();
                    }
                }
                break;
            }
            case 2: { // CancelRequest
                // cancel requested - notify any threads waiting.
                LinkedList list = (LinkedList) fragments.get(requestId);
                if (list != null) {
                    synchronized (list) {
                        // Placed first so getNextFragment sees the cancel before any queued
                        // fragment.
                        list.addFirst(CANCEL_REQUEST);
                        list.notify();
                    }
                }
                break;
            }
            case 1: // Reply
            case 4: { // LocateReply
                OutCallDesc call = (OutCallDesc)out_calls.get(requestId);
                // Only the first reply for a call is delivered; once a response is set, the
                // message goes to the request's fragments list if one exists.
                if (call != null && !call.isResponseSet()) {
                    call.setResponse(in);
                    break;
                }

                // Otherwise pass exceptions to a thread waiting on the fragments list.
                LinkedList list = (LinkedList) fragments.get(requestId);
                if (list != null) {
                    synchronized (list) {

                        // Only exception outcomes are queued: a user exception id string or a
                        // system exception for replies, a system exception for locate replies;
                        // getNextFragment turns the string into UNKNOWN and rethrows the system
                        // exception.
                        if (type == 1) {
                            ReplyMessage replyMessage = (ReplyMessage) msg;
                            switch (replyMessage.getReplyStatus()) {
                                case ReplyMessage.USER_EXCEPTION:
                                    list.addFirst(replyMessage.getExceptionId());
                                    break;
                                case ReplyMessage.SYSTEM_EXCEPTION:
                                    list.addFirst(replyMessage.getSystemException());
                                    break;
                            }
                        } else {
                            LocateReplyMessage locMsg = (LocateReplyMessage) msg;
                            if (locMsg.getLocateReplyStatus() == LocateReplyMessage.LOC_SYSTEM_EXCEPTION) {
                                list.addFirst(locMsg.getSystemException());
                            }
                        }
                        list.notify();
                    }
                }
                break;
            }
            case 5: { // CloseConnection
                // The peer closed in an orderly way, so waiting calls fail with COMPLETED_NO.
                purge_calls(Reason.CONN_REBIND);
                break;
            }
            case 7: { // Fragment
                LinkedList list = (LinkedList) fragments.get(requestId);

                if (list != null) {
                    synchronized (list) {
                        list.add(in);

                        // On the last fragment END_FRAG closes the list and the list leaves the
                        // table, so later fragments with the same id are ignored as orphans.
                        if (!msg.isFragmentToFollow()) {
                            list.add(END_FRAG);
                            fragments.remove(requestId);
                        }

                        list.notify();
                    }
                } else {
                    Trc.info("Ignoring orphaned fragment (reqId=", Trc.str(requestId), ")", CLASS, "processInput:1980");
                }

                break;
            }
            default: {
                // Any other type, including MessageError, aborts the connection and fails every
                // waiting call.
                purge_calls(Reason.CONN_ABORT);
                break;
            }
        }
        // Requests release their call link in requestCleanUp after the reply, so only non-request
        // messages release it here.
        if ( useCFW && !usedForRequest)
           callLink.destroy(null);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100, this, "processInput:1999");
    }

    /**
     * Registers a fragments list for a message that is followed by fragments.
     * @param in the reader holding the first message
     */
    public void handleFirstFragment(IIOPReader in) {
        // Acts only when more fragments follow. A Reply or LocateReply gets a list only while a
        // call is still waiting for it, and a Fragment never starts a list; any other message,
        // such as a Request, gets one. The list is also handed to the stream itself when it is an
        // IIOPInputStream.
        Message msg = (Message) in.getMessage();
        Integer requestId = msg.getRequestId();

        if (msg.isFragmentToFollow()) {
            switch (msg.getType()) {
                case 1: // Reply
                case 4: { // LocateReply
                    OutCallDesc call = (OutCallDesc) out_calls.get(requestId);

                    if ((call == null) || call.isResponseSet()) {
                        return;
                    }

                    break;
                }
                case 7: { // Fragment
                    return;
                }
            }

            LinkedList list = new LinkedList();

            // put replaces any earlier list registered under the same request id.
            fragments.put(requestId, list);

            if (in instanceof IIOPInputStream) {
                ((IIOPInputStream)in).setFragmentsList(list);
            }

            if (Trc.enabled()) {
                Trc.info("request Id =" + requestId.toString(), CLASS,
                         "handleFirstFragment:1828");
            }
        }
    }

    /**
     *
     * Purge all calls that are in progress on this connection.
     */
    public void purge_calls() {
        // FAILING is not CONN_REBIND, so it takes the abort path with COMPLETED_MAYBE.
        purge_calls(Reason.FAILING);
    }

    /**
     * Fails outstanding work and closes the connection. If the state is already ABORT, CLOSE_RECVD
     * or CLOSED it only ensures CLOSED, so a second purge does no more. Otherwise a rebind moves
     * to CLOSE_RECVD with COMPLETED_NO and anything else to ABORT with COMPLETED_MAYBE; outside
     * the channel framework one shared COMM_FAILURE goes to every pending call and open fragments
     * list; the endpoint is cached, the transport removed, and the state ends at CLOSED.
     */
    private synchronized void purge_calls(Reason reason) {
        Trc.begin2(reason, state, CLASS, "purge_calls:2058");

        if (state == State.ABORT || state == State.CLOSE_RECVD || state == State.CLOSED) {
            if (state != State.CLOSED) {
                setState(State.CLOSED);
            }
            Trc.complete(CLASS, "purge_calls:2074");
            return;
        }

        int minorCode;
        CompletionStatus cs;

        if (reason == Reason.CONN_REBIND) {
            setState(State.CLOSE_RECVD);
            cs = CompletionStatus.COMPLETED_NO;
            minorCode = 1229124357;
        } else {
            setState(State.ABORT);
            cs = CompletionStatus.COMPLETED_MAYBE;
            if (writeTimeoutOccured) {
                minorCode = 1229126405;
            } else {
               minorCode = 1229124358;
            }
        }

        SystemException ex =
            new COMM_FAILURE("purge_calls:2099 " + reason + ", " + state, minorCode, cs);

        if (!useCFW) {
            Enumeration<OutCallDesc> oce = out_calls.elements();
            OutCallDesc call;

            while (oce.hasMoreElements()) {
                call = oce.nextElement();
                call.setResponse(ex);
            }

            Enumeration<LinkedList> e = fragments.elements();

            while (e.hasMoreElements()) {
                LinkedList list = e.nextElement();
                synchronized (list) {
                    Object lastElement = null;

                    if (!(list.isEmpty())) {
                        lastElement = list.removeLast();
                    }

                    // A list whose last element is END_FRAG has received all its fragments and
                    // gets no exception; other lists get the exception first so their waiter wakes
                    // with it.
                    if (lastElement != END_FRAG) {
                        list.addFirst(ex);
                        list.notify();
                    }
                }
            }

            // Cleared after delivery so late replies find no call; senders still remove their own
            // entry in send's finally block.
            out_calls.clear();
        }

        if (transportConnection != null) {
            // Copied before removeConnection so getLocalPort, getRemoteHost and the other getters
            // still answer after the transport is gone.
            localPort = transportConnection.getLocalPort();
            remotePort = transportConnection.getRemotePort();
            remoteHost = transportConnection.getRemoteHost();
            localHost = transportConnection.getLocalHost();
            transportConnection.removeConnection();
        }

        setState(State.CLOSED);
        Trc.complete(CLASS, "purge_calls:2159");
    }

    @Override
    public void setStreams(
        InputStream in,
        OutputStream out,
        final TransportConnection transportConnection) {

        // Attaches the transport streams and moves the connection to ESTABLISHED, releasing
        // threads blocked in checkEstablished or isClosed.
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(
                4112,
                this,
                "setStreams:2179",
                "setting streams into "
                    + this
                    + ", transport conn params:"
                    + transportConnection.getConnectionParameterString());
        }

        this.inputStream = in;
        this.outputStream = out;
        this.transportConnection = transportConnection;
        setState(State.ESTABLISHED);
    }

    public void setContext(TransportConnection tc, GIOPConnectionContext ctx) {
        // We're using the channel framework
        useCFW = true;
        // From here on the channel framework path is taken: write sends through giopConnCtx and
        // callLink, and messages are not written into streams by this class.
        giopConnCtx = ctx;

        //cache the readers/writers
        inputContext = (MessageReader) ctx.getReadInterface();
        // The reader and writer serve as the input and output streams passed to setStreams.
        outputContext = (MessageWriter) ctx.getWriteInterface();
        setStreams(inputContext, outputContext, tc);

    }

    /**
     * Populates this connection from the given profile before setting the context.
     * @param tc the transport connection
     * @param ctx the GIOP connection context
     * @param profile the connection profile
     */
    public void setContext (TransportConnection tc, GIOPConnectionContext ctx, GIOPConnectionProfile profile) {

        // First populate the Connection from the profile and then call setContext above.
        this.setPartnerVersion(PartnerVersionUtil.unpackMajor(profile.getPartnerVersion()),
                 PartnerVersionUtil.unpackMinor(profile.getPartnerVersion()),
                 profile.getPartnerExtended());

         // The partner version and any code set component from the profile are recorded first, so
         // they are in place before setContext makes the connection ESTABLISHED.
         com.ibm.CORBA.iiop.CodeSetComponentInfo pinfo = profile.getCodeSetComponentInfo();

         if (pinfo != null) {
             setCodeSets( pinfo );
         }
        setContext(tc, ctx);
    }

    /**
     * Takes over the connection information of the given context.
     * @param callLink the call link
     * @param tc the transport connection
     * @param ctx the GIOP connection context
     */
    public void setContext(CallLink callLink, TransportConnection tc, GIOPConnectionContext ctx) {
        // Adopts code sets, partner version and stream format from the context's existing
        // connection info before switching to it; each setter keeps values already recorded here.
        this.callLink = callLink;
        setGIOPConnectionInfo(ctx.getGIOPConnectionInfo());
        setContext(tc, ctx);
    }

    private void setGIOPConnectionInfo(GIOPConnectionInfo giopConnInfo) {
        setCodeSets(giopConnInfo.getCharCodeSet(), giopConnInfo.getWCharCodeSet());
        //having already created the connection - make sure it knows the partner version
            setPartnerVersion(giopConnInfo.getPartnerMajor(), giopConnInfo.getPartnerMinor(), giopConnInfo.getPartnerExtended());
        setStreamFormatVersion(giopConnInfo.getStreamFormatVersion());
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo(){
        return orb.getCodeSetComponentInfo();
     }

    @Override
    public void abortConnection() {
        // Changes only the state; pending calls are not failed here, and a later purge_calls that
        // finds ABORT just moves to CLOSED.
        setState(State.ABORT);
    }

    public IIOPReader invoke(IIOPOutputStream os) throws SystemException {
        // Two-way send: blocks for the reply.
        return send(os, false);
    }

    // ------------------------------------------------------------------------
    // if useCFW == true
    //      - invoke write of stream
    // else
    //      - write the message
    //      - flush
    // ------------------------------------------------------------------------
    private void write(IIOPOutputStream os, boolean response) throws IOException
    {
        // notify transportConnection
        if (transportConnection != null) {
            // The transport learns whether a reply is expected before anything is written.
            transportConnection.preWrite(response);
        }

        if (useCFW) {
            os.writeTo(callLink, giopConnCtx);
        } else {
            // Flushed at once so the message leaves before send starts waiting.
            os.writeTo(outputStream);
            outputStream.flush();
        }
    }

    /**
     * Sends a message over the connection and, unless it is one-way,
     * waits for the reply.
     * @param os the IIOPOutputStream to be sent.
     * @param oneWay true if no reply is expected.
     */
    public IIOPReader send(IIOPOutputStream os, boolean oneWay) {
        // Registers an OutCallDesc under the request id before writing, so a fast reply already
        // finds it; a Fragment, type 7, reuses the call of its request. After the write it may
        // return the connection to its free list, then returns null for one-way messages or blocks
        // in getCallStream for the reply. Write failures map to NO_RESPONSE for a write timeout,
        // to COMM_FAILURE without purging for a socket or TRANSIENT failure after a recorded write
        // timeout, and otherwise to a purge of the whole connection plus COMM_FAILURE.
        IIOPReader is = null;
        OutCallDesc call = null;
        // Marks the connection as used, so isBusy no longer reports it busy on that account.
        newConnection = false;

        Message msg = os.getMessage();

        Integer requestId = msg.getRequestId();
        int requestId_int = requestId.intValue();

        int type = msg.getType();

        if (Trc.enabled()) {
            Trc.begin1("reqID=" + requestId_int + " type=" + msg.getTypeName(), CLASS, "send:2322");
        }

        // a fragment continues an existing call
        if (type == 7)
            call = (OutCallDesc)out_calls.get(requestId);
        else
            out_calls.put(requestId, call = new OutCallDesc());

        try {

            try {

                // Blocks while OPENING and throws TRANSIENT if the connection is not ESTABLISHED.
                checkEstablished();
                write(os, !oneWay);
                os.lastFragSent();

            } catch (Exception e) {
                if (e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
                    NO_RESPONSE nre = new NO_RESPONSE(e.getMessage(), 1229126405, CompletionStatus.COMPLETED_NO);
                    nre.initCause(e.getCause());
                    throw nre;
                }
                else if( (e instanceof SocketException || e instanceof TRANSIENT) && writeTimeoutOccured ) {
                    SystemException se = new COMM_FAILURE("Error sending to remote host = "+getRemoteHost()+" port = "+getRemotePort(),
                                                           1229126405,
                                                           CompletionStatus.COMPLETED_NO);
                    se.initCause(e);
                    throw se;
                }

                // FAILING is set first; purge_calls then moves through ABORT to CLOSED and fails
                // every other call waiting on this connection.
                setState(State.FAILING);
                purge_calls(Reason.CONN_ABORT);

                SystemException se =
                    new COMM_FAILURE(e.toString(), 1229124368, CompletionStatus.COMPLETED_NO);
                se.initCause(e);
                throw se;
            }

            // The request went over the wire, so the connection can be
            // released for use.
            if (connectionMultiplicity > 1) {
                // With multiplicity above 1, the last user to finish writing clears taken and
                // returns the connection to the free list; usage is checked again around the add.
                // Example: usage 1 drops to 0, taken becomes false and the connection is added; if
                // another thread has raised usage to 1 by the final check, it is removed again.
                if(usage.decrementAndGet() == 0){
                    taken.set(false);

        // double check the status of the connection before adding to the freeList
                if (usage.get() == 0) {

                freeList.add(this);

                // the connection may have been taken again concurrently,
                // in which case it is removed from the freeList again.
                    if (usage.get() != 0)
                    freeList.remove(this);
                }
            }
            }

            if (oneWay) {
                // no response expected
                if (Trc.enabled()) {
                    Trc.complete("reqID=" + requestId_int + ":one-way", CLASS, "send:2382");
                }
                return null;
            }

            // Tells the transport that the caller now waits for the reply.
            if( transportConnection != null )
                transportConnection.preReply();

            is = getCallStream(call, msg, requestId_int);
        } finally {
            // Runs for one-way sends, replies and failures alike, so a finished send leaves no
            // entry behind.
            out_calls.remove(requestId);
        }

        if(false == useCFW){
            Message reply = (Message) is.getMessage();

            // A reply whose body continues in fragments has its header read from the stream here,
            // and the comm trace held back in createInputStream is logged now.
            if (reply.isFragmentToFollow()) {
                reply.read((EncoderInputStream)is);

                // log the comm trace once the message has been read
                if (is.isFirstFragment()) {
                    is.logCommTrace();
                }
            }
        }
        if (Trc.enabled()) {
            Trc.complete("reqID=" + requestId_int + " type=" + msg.getTypeName(), CLASS, "send:2413");
        }

        return is;
    }

    /**
     * Waits for a response to the call, with locateTimeout for LocateRequests and requestTimeout
     * otherwise. A timeout or, when allowed, a user interrupt is recorded as a NO_RESPONSE
     * response, so the loop ends through the same check as a real reply. A SystemException
     * response is thrown after finishing the request in the channel framework; anything else is
     * the reply stream. Example: requestTimeout 5000 at time 1000 gives an end of 6000; a wakeup
     * at 6200 leaves -200 and records NO_RESPONSE.
     */
    private IIOPReader getCallStream(final OutCallDesc call, final Message msg, final int requestID){
     Object stream = null;
     long starttime = 0;
        long endtime = 0;
        long remainingTime = 0;

        // if locate request
        int millis = msg instanceof LocateRequestMessage ? locateTimeout : requestTimeout;

        boolean timeoutSet = (0 != millis);

        if (timeoutSet) {
            starttime = System.currentTimeMillis();
            endtime = starttime + millis;
            remainingTime = millis;
        } else {
            // 0 is passed on to waitForResponse and no deadline is checked in the loop.
            remainingTime = millis; // 0
        }

        /* wait for the out call to be set with an IIOPStream */
        while ((stream = call.getResponse()) == null) {
            try {
                call.waitForResponse(remainingTime);
            } catch (InterruptedException e) {
                if (allowUserInterrupt) {
                    call.setResponse(
                        new NO_RESPONSE(
                            "Request " + requestID + " interrupted by user",
                            1229126403,
                            CompletionStatus.COMPLETED_MAYBE));
                    // The loop re-reads the response and finds the NO_RESPONSE just set.
                    continue;
                } else {
                    if (Trc.enabled()) {
                        Trc.warn(e, CLASS,
                                 "getCallStream:2451");
                    }
                }
            }

            if (timeoutSet) {
                remainingTime = endtime - System.currentTimeMillis();

                if (remainingTime <= 0) {
                    call.setResponse(
                        new NO_RESPONSE(
                            "Request " + requestID + " timed out",
                            1229126401,
                            CompletionStatus.COMPLETED_MAYBE));
                }
            }
        }

        // if it's not an IIOPInputStream it's an exception
        if (stream instanceof SystemException) {
            if (useCFW) {
                giopConnCtx.finishRequest(requestID);
            }
            Trc.ffdc((SystemException) stream, CLASS, "getCallStream:2475");
            throw (SystemException) stream;
        }

        return (IIOPReader) stream;

    }


    /**
     * Writes one fragment of an outgoing message without waiting for a reply. For fstatus 0 or 3
     * the chain's call is taken from the stream when contextChange is set, or newly registered in
     * out_calls and stored on the stream, and an exception already recorded on it stops the send;
     * fstatus 2 removes the call. This bookkeeping runs under this object's monitor. On failure
     * the call is removed, write timeouts become NO_RESPONSE, socket or TRANSIENT errors
     * COMM_FAILURE, and other exceptions propagate unchanged.
     */
    public void sendFragment(IIOPOutputStream fstream,
                             int request_id,
                             int fstatus,
                             boolean contextChange)
            throws Exception {
        Integer requestId = request_id;
        OutCallDesc call = null;
        newConnection = false;

        try {

            checkEstablished();

            /* maintain the client call desc for the 1st fragment of chain */
            synchronized (this) {
                switch (fstatus) {
                    case 0:
                    case 3: {
                        if (contextChange) {
                            // an exception could have been set for a previous fragment,
                            // it is checked below
                            call = fstream.getCall();
                        } else {
                            // create new call for first message
                            // add call to hashtable
                            call = new OutCallDesc();
                            out_calls.put(requestId, call);
                            fstream.setCall(call);
                        }

                        // An exception set on the call for an earlier fragment, for example by
                        // purge_calls, stops the chain here.
                        SystemException exception = call.getResponseException();

                        if (exception != null) {
                            Trc.ffdc(exception, CLASS, "sendFragment:2254");
                            throw exception;
                        }
                        break;
                    }
                    case 2: {
                        out_calls.remove(requestId);
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }

            write(fstream, false);

        } catch (Exception e) {
            Trc.warn(e, CLASS, "sendFragment:2534");

            out_calls.remove(requestId);
            if ( e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
                NO_RESPONSE nre = new NO_RESPONSE(e.getMessage(), 1229126405, CompletionStatus.COMPLETED_NO);
                nre.initCause(e.getCause());
                throw nre;
            }
            else if( (e instanceof SocketException || e instanceof TRANSIENT) ) {
                if (writeTimeoutOccured) {
                    SystemException se = new COMM_FAILURE("Error sending fragment to remote host = "+getRemoteHost()+" port = "+getRemotePort(),
                                                           1229126405,
                                                           CompletionStatus.COMPLETED_NO);
                    se.initCause(e);
                    throw se;

                } else {
                    SystemException se = new COMM_FAILURE("Error sending fragment to remote host = "+getRemoteHost()+" port = "+getRemotePort(),
                                                           1229124368,
                                                           CompletionStatus.COMPLETED_NO);
                    se.initCause(e);
                    throw se;
                }
            }
            // continue throwing of Exception if not SocketException
            throw e;
        }
    } // end send...()

    /**
     * Sends the reply message over this connection.
     */
    public void sendReply(IIOPOutputStream os) {
        // Writes a server reply without waiting. Every failure, including checkEstablished's
        // TRANSIENT and the COMM_FAILURE built for a write timeout, ends in the outer catch, which
        // traces it and returns, so no exception from a failed write reaches the caller. After a
        // successful write of a reply carrying the initial contexts to a partner that caches them,
        // later replies drop those contexts.
        Trc.begin(CLASS, "sendReply:2581");
        try {
            checkEstablished();

            try {
                write(os, false);
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104, this, "sendReply:2589", e);
                if (e instanceof IIOPOutputStream.SocketWriteTimeOutException || writeTimeoutOccured ) {
                    SystemException se = new COMM_FAILURE("Error sending reply to remote host = "+getRemoteHost()+" port = "+getRemotePort(),
                                                           1229126405,
                                                           CompletionStatus.COMPLETED_YES);
                    se.initCause(e);
                    throw se;
                }
                throw e;
            }
            // once a reply with the initial contexts was sent to a partner
            // that caches them, they need not be sent again
            if (os instanceof ServerResponseImpl
                && PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)
                && ((ServerResponseImpl)os).replyHasInitialContexts()){
                    setPostInitialReplyContexts();
            }

        } catch (Exception e) {
            Trc.warn(e, CLASS, "sendReply:2615");
            return;
        }
        Trc.complete(CLASS, "sendReply:2618");
    } // end sendReply...()

    /**
     * Waits for the next fragment of a request.
     * @param request_id the request id
     * @param list the fragments list of the request
     * @return the next fragment
     */
    public IIOPInputStream getNextFragment(
        int request_id,
        final LinkedList list) {

        // the end time is taken at the start of the operation
        final long startTime = System.currentTimeMillis();
        // The deadline is fixed once per call, so it bounds the total wait across wakeups.
        // Example: fragTimeout 3000 entered at time 10000 gives 13000; a wakeup at 13050 removes
        // the list and throws NO_RESPONSE. With fragTimeout 0 the list is waited on without limit,
        // because wait(0) does not time out.
        final long endTime = startTime + fragTimeout;

        final Integer requestId = request_id;
        IIOPInputStream stream = null;
        long loopTimeout;

        Object object = null;

        // A null list means no fragments were registered, so the reader has run past the end of
        // the message.
        if (null == list) {
            throw new MARSHAL("Request " + requestId + ":read beyond end of data. No fragments available.", 1229125825, CompletionStatus.COMPLETED_MAYBE);
        }

        // check and clear any pending interrupt
        if (Thread.interrupted() && allowUserInterrupt) {
            // Thread.interrupted clears the flag even when user interrupts are not allowed, so a
            // stale interrupt cannot end the wait below.
            fragments.remove(requestId);
            throw new NO_RESPONSE("Request " + requestId + " interrupted by user", 1229126403, CompletionStatus.COMPLETED_MAYBE);
        }

        synchronized (list) {
            loopTimeout = 0 != fragTimeout ? fragTimeout : 0;

            while (list.isEmpty()) {

                try {
                    list.wait(loopTimeout);
                }
                catch (InterruptedException e) {
                    if (allowUserInterrupt) {
                        fragments.remove(requestId);
                        throw new NO_RESPONSE("Request " + requestId + " interrupted by user",
                                              1229126403,
                                              CompletionStatus.COMPLETED_MAYBE);
                    }
                    else{
                        if (Trc.enabled()) {
                            Trc.warn(e, CLASS,
                                     "getNextFragment:2341");
                        }
                    }
                }

                //  check to see if we've hit the timeout.
                if (finiteFragTimeout) {
                    loopTimeout = endTime - System.currentTimeMillis();

                    if (loopTimeout <= 0){
                        fragments.remove(requestId);
                    throw new NO_RESPONSE("Request " + requestId +
                                                  ":fragment timed out", 1229126402,
                                                  CompletionStatus.COMPLETED_MAYBE);
                    }
                }
            }

            // Markers and exceptions are checked in turn; removing the list from fragments on each
            // failure stops processInput from queueing further fragments for the request.
            object = list.removeFirst();

                /*
                 * a cancel marker, a system exception or a user exception id
                 * placed on the list ends the request with an exception
                 */
            if (object == CANCEL_REQUEST) {
                fragments.remove(requestId);
                throw new CancelRequestException();
            } else if (object instanceof SystemException) {
                fragments.remove(requestId);
                throw (SystemException)object;
            } else if (object instanceof String) {
                fragments.remove(requestId);
                String id = (String) object;
                throw new UNKNOWN(id,
                                  1229127326, CompletionStatus.COMPLETED_MAYBE);
            }

            // Anything else is a fragment stream queued by processInput.
            stream = (IIOPInputStream) object;
        }

        return stream;
    }

    @Override
    public String getImplementation(String id) {
        // The connection does not serve the getImplementation, getFVD and getBases lookups; each
        // traces and throws INTERNAL with its own minor code.
        INTERNAL ie =
            new INTERNAL(CLASS + "." + "getImplementation" + " no longer in use", 1229125056, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104, CLASS, "getImplementation:2714", ie);
        throw ie;
    }

    @Override
    public FullValueDescription getFVD(String id) {
        INTERNAL ie =
            new INTERNAL(CLASS + "." + "getFVD" + " no longer in use", 1229125057, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104, CLASS, "getFVD:2727", ie);
        throw ie;
    }

    @Override
    public String[] getBases(String id) {
        INTERNAL ie =
            new INTERNAL(CLASS + "." + "getBases" + " no longer in use", 1229125058, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104, CLASS, "getBases:2739", ie);
        throw ie;
    }

    /**
     * Builds a bare CloseConnection at the version of the first received message; a write failure
     * is only traced.
     */
    private void sendCloseConnection() {

        Message msg =
            new Message(GIOPMajor, GIOPMinor);
        msg.setType(5); // CloseConnection
        IIOPOutputStream os = orb.newOutputStream(this, GIOPMajor, GIOPMinor);
        if (!useCFW) {
            msg.write(os);
        }
        os.setMessage(msg);
        try {
            write(os, false);
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104, this, "sendCloseConnection:2766", e);
        }
    }

    @Override
    public boolean isBusy() {
        // Busy means the connection must not be reclaimed: in the channel framework the context
        // decides; otherwise it is busy while a message is being read, a request is handled
        // inline, a call awaits its reply, or it has not been used yet.
        if (useCFW) {
            if (((GIOPConnection) giopConnCtx).isBusy()) {
                return true;
            }
        } else {
            if (isProcessingInput() || requestCount > 0 || out_calls.size() > 0 || (newConnection == true)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Refuses to close while busy, but unlike isBusy ignores the never-used flag. A server first
     * sends CloseConnection and enters CLOSE_SENT; purge_calls then runs in every case as a
     * rebind, failing anything pending with COMPLETED_NO and closing. Finally the codebase profile
     * is detached from this connection and the cached IOR and contexts are dropped.
     */
    @Override
    public synchronized void cleanUp() throws Exception {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112, this, "cleanUp:2813", "cleaning up " + this);

        if (isProcessingInput() || requestCount > 0 || out_calls.size() > 0) {
            throw new Exception("Connection is busy");
        }
        try {
            if (isServer) {
                sendCloseConnection();
                setState(State.CLOSE_SENT);
            }
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104, this, "cleanUp:2829", e);
        } finally {
            purge_calls(Reason.CONN_REBIND);
        }

        // clear codeBase and contexts, since the connection is being
        // thrown away.
        if (codeBaseServerIOR != null) {
            Profile cbProfile = codeBaseServerIOR.getProfile();
            if (cbProfile instanceof com.ibm.rmi.Profile) {
                com.ibm.rmi.Profile profile = (com.ibm.rmi.Profile)cbProfile;
                profile.setConnection(null);
            }
        }
        codeBaseServerIOR = null;
        requestContexts = null;
        replyContexts = null;
        connectionContexts = null;
    }

    /**
     * Used in connection management.
     */
    public synchronized void requestBegins() {
        // Updates the PMI request statistics and requestCount under this object's monitor;
        // processInput pairs it with requestEnds in a finally block.
        Trc.info(
            CLASS,
            "requestBegins:2859");

        if (pmiServer != null) {
            pmiServer.newRequest();
        }

        requestCount++;
    }

    /**
     * Used in connection management
     */
    public synchronized void requestEnds() {
        Trc.info(
            CLASS,
            "requestEnds:2875");

        if (pmiServer != null) {
            pmiServer.requestCompleted();
        }

        requestCount--;
    }

    /**
     * Do the work for a request whose processing was delayed.
     */
    public void doDelayedRequestWork(RequestHandler handler, IIOPReader ii)
    {
        // Finishes a request whose reply was deferred: doRequestWork runs the handler and sends
        // the reply, then requestCleanUp releases what doWork's finally block left in place.
        Message requestMsg = null;

        Trc.begin1(this, CLASS, "doDelayedWork:2889");

        requestMsg = (Message)(ii.getMessage());
        ServerRequestReader sr = (ServerRequestReader) ii;
        IIOPOutputStream os = doRequestWork(
                                        handler, sr, (RequestMessage)requestMsg);

        requestCleanUp(ii, os);

        Trc.complete(CLASS, "doDelayedWork:2895");
    }

    /**
     * Waits until the connection has left the OPENING state and
     * tells whether it is not established.
     */
    public boolean isClosed() {
        // Blocks while OPENING, so a request on a connection still being set up waits for the
        // outcome; any state other than ESTABLISHED counts as closed.
        waitForStateChange(State.OPENING);
        return (state != State.ESTABLISHED);
    }

    /**
     * Runs one received Request or LocateRequest. Outside the channel framework a fragmented
     * message has its header read first, which may block for fragments and ends quietly on a
     * cancel. A two-way request on a closed connection is dropped, interceptors run, and a request
     * with the wrong addressing gets a NEEDS_ADDRESSING_MODE reply; otherwise doRequestWork or
     * doLocateRequestWork handles it. The finally block cleans up on every return except for
     * delayed requests, which doDelayedRequestWork cleans up later.
     */
    public void doWork(RequestHandler handler, IIOPReader ii) {
        IIOPOutputStream reply = null;
        Message requestMsg = null;

        Trc.begin1(this, CLASS, "doWork:2914");

        Integer requestId = ii.getMessage().getRequestId();
        try {

            requestMsg = (Message)(ii.getMessage());

            /*
             * Unmarshall the request message and the
             * service context list from the message
             * if the message is fragmented.
             */

        if( !useCFW ){
            try {
                if ((requestMsg.getType() == 7)
                    || (requestMsg.isFragmentToFollow())) {
                                        requestMsg.read((EncoderInputStream)ii);

                    // log the comm trace once the message has been read
                    if (ii.isFirstFragment()) {
                        ii.logCommTrace();
                    }
                }
            } catch (CancelRequestException ce) {
                Trc.complete("REQUEST CANCELLED for Request Id : "+requestId,
                         CLASS,"doWork:2929");
                return;
            }
        }

            // The connection has now carried a request, so isBusy stops reporting it as new.
            newConnection = false;
            Trc.info("msgType=", Trc.str(requestMsg.getType()), CLASS, "doWork:2945");
            switch (requestMsg.getType()) {
                case 2: { // CancelRequest
                    Trc.complete("Received GIOPCancelRequest",
                             CLASS,"doWork:2994");
                    return;
                }
                case 0: { // Request

                    ServerRequestReader sri = (ServerRequestReader) ii;

                    // If the connection is closed there is no point
                    // in processing a request that expects a reply.
                    if ( isClosed() && !sri.isOneWay() ) {
                        Trc.complete("Abandon respondTo for Request Id : "+requestId+" - connection is closed",
                                     CLASS,"doWork:2954");
                        return;
                    }

                    sri.runInterceptors();
                    if (((RequestMessage)requestMsg).needsReAddressing()) {
                        // Uses this connection's current addressing disposition field for the
                        // reply.
                        reply = (IIOPOutputStream)
                            sri.createNeedsAddressingMode(addressingDisposition);

                        sendReply(reply);
                        return;
                    }

                    reply = doRequestWork(handler, sri, (RequestMessage)requestMsg);

                    break;
                }
                case 3: { // LocateRequest
                    // don't process the locate request if the connection is closed
                    if ( isClosed() ) {
                        Trc.complete("Abandon respondTo for Request Id : "+requestId+" - connection is closed",
                                     CLASS,"doWork:2983");
                        break;
                    }

                reply = doLocateRequestWork(handler, ii, (LocateRequestMessage)requestMsg);

                    break;
                }
                default: {
                    Trc.complete("Unexpected Message type: ",
                             Trc.str(requestMsg.getType()),  CLASS,
                             "doWork:3002");
                    // fall through to cleanup
                    break;
                }
        }
        } finally {

            // A delayed request is cleaned up once its processing completes.
            if (ii instanceof ServerRequestReader && ((ServerRequestReader)ii).needsDelayedProcessing()) { // only relevant to async ServerRequestReaders
                // Returning here leaves the fragments, reply stream and call link in place for
                // doDelayedRequestWork.
                return;
            }
            requestCleanUp(ii, reply);
        }
    }

    /*
     * Remove the request's fragments, release the reply stream and
     * close the reader when the work queue is used.
     */
    private void requestCleanUp(IIOPReader ii, IIOPOutputStream reply) {

        // Drops the request's fragments list, releases and closes the reply stream if one was
        // created, destroys the channel framework call link, and closes the reader when requests
        // run on the work queue.
        Message requestMsg = null;
        Integer requestId = null;

        requestMsg = (Message)(ii.getMessage());
        requestId = requestMsg.getRequestId();
        if (fragments.containsKey(requestId)) {
            Trc.info("Cleaning up fragments for request ID: ", Trc.str(requestId), CLASS,
                     "requestCleanUp:3022");
            fragments.remove(requestId);
        }

        if (reply != null) {
            reply.releaseBuffer();
            reply.close();
        }

        if (useCFW)
            callLink.destroy(null);

        // Use this when using a new thread for each request
        if (orb.useWorkQueue()) {
            try {
                ii.close();
            } catch (IOException e) {
                Trc.info(e, CLASS, "requestCleanUp:3041");
            }
        }
    }

    /*
     * Dispatch the request and send the reply, unless the request is
     * one-way or delayed.
     */
    private IIOPOutputStream doRequestWork(RequestHandler handler, ServerRequestReader sri, RequestMessage requestMsg) {

        // Runs the request and sends its reply. A location service plugin may first redirect the
        // object with a LOCATION_FORWARD reply; otherwise the handler processes it, and one-way or
        // delayed requests return without sending. A SystemException becomes a system exception
        // reply, any other Throwable an UNKNOWN with COMPLETED_NO, and ThreadDeath aborts the
        // connection and propagates. The returned stream is released by requestCleanUp.
        IIOPOutputStream reply = null;

        try {

            if (!sri.hasException()) {
                // Check if there is an Object Redirection.
                if (lsdPlugin != null) {
                    IOR redirectedObject;
                    // LSDPlugin_02 takes the object key object while the older interface takes its
                    // raw bytes; both are given the peer's host and port from the transport.
                    if ( lsdPlugin instanceof LSDPlugin_02 ) {
                        // pass the object key object instead of the raw key bytes
                        redirectedObject = ((LSDPlugin_02)lsdPlugin).getDirectIOR(requestMsg.getObjectKeyObject(),
                                                                                  transportConnection.getRemoteHost(),
                                                                                  transportConnection.getRemotePort());
                    } else {
                        redirectedObject = lsdPlugin.getDirectIOR(requestMsg.getObjectKeyObject().getBytes(),
                                                                       transportConnection.getRemoteHost(),
                                                                       transportConnection.getRemotePort());
                    }

                    if (redirectedObject != null) {
                        final IOR ior = redirectedObject;
                        final ReplyMessage response = new ReplyMessage(
                                                                       null,
                                                                       requestMsg.getRequestId(),
                                                                       ReplyMessage.LOCATION_FORWARD,
                                                                       requestMsg.getGIOPMajor(),
                                                                       requestMsg.getGIOPMinor());
                        // need privileged action since we need to load classes
                        reply = (IIOPOutputStream) AccessController.doPrivileged(
                                                                                 new PrivilegedAction() {
                                                                                     @Override
                                                                                     public Object run() {
                                                                                         return new ServerResponseImpl(sri, response, ior, true);
                                                                                     }
                                                                                 }
                                      );
                        sendReply(reply);
                            return reply;
                        }
                }
            }

            // Now dispatch request to the ORB.
            Trc.info("Dispatching request to request handler",
                     " - i.e. the ORB", CLASS,
                     "doRequestWork:3096");

            try {
                reply = (IIOPOutputStream) handler.process(sri);
                Trc.info("Request handler returned ", reply, CLASS,
                         "doRequestWork:3100");
            } catch (Throwable tt) {
                Trc.warn("Request handler threw ", tt, CLASS,
                         "doRequestWork:3103");
                // Rethrown so the outer catch blocks turn it into the matching reply.
                throw tt;
            }

            /* one way requests throw away responses */
            if (sri.isOneWay()) {
                Trc.complete("Request is one-way",
                             CLASS, "doRequestWork:3109");
                return reply;
            }

            // check to see if we have any extra work to do...
            if (sri.needsDelayedProcessing()) {
                Trc.complete("This request has been delayed until task completion",
                         CLASS, "doRequestWork:3113");
                return reply;
            }
        } catch (CancelRequestException e) {

            // The request was cancelled; answer with a dummy exception response.
            sri.createDummyExceptionResponse(new TRANSIENT("Request Cancelled", org.omg.CORBA.OMGVMCID.value | 3, CompletionStatus.COMPLETED_NO));

            Trc.complete("REQUEST CANCELLED",
                             CLASS, "doRequestWork:3124");
            return reply;

        } catch (SystemException ex) {

            Trc.warn(ex, CLASS, "doRequestWork:3129");
            try {
                reply = (IIOPOutputStream) sri.createSystemExceptionResponse(ex);
            } catch (Exception ex2) {
                Trc.warn(ex, CLASS,
                         "doRequestWork:3134");
                // When even the exception reply cannot be built, nothing is sent.
                return reply;
            }

        } catch (ThreadDeath td) {
            /*
             * Close this connection and pass the ThreadDeath on.
             */
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4104, this, "doRequestWork:3146", td.toString(), td);
            try {
                purge_calls(Reason.CONN_ABORT);
            } catch (Throwable t) {/*NOP*/}

            throw td;
        } catch (Throwable tt) {

            Trc.warn(
                "Caught an unknown Throwable, ",
                "marshal SystemException to client",
                tt,
                CLASS,
                "doRequestWork:3160");

            SystemException se = new UNKNOWN(tt.toString(), 1229127299, CompletionStatus.COMPLETED_NO);
            se.initCause(tt);

            try {
                reply = (IIOPOutputStream) sri.createSystemExceptionResponse(se);
            } catch (Exception ex) {
                Trc.warn(tt, CLASS,
                         "doRequestWork:3173");
            return reply;
            }
        }

        sendReply(reply);

        return reply;
    }


    /*
     * Answer a locate request.
     */
    private IIOPOutputStream doLocateRequestWork(RequestHandler handler, final IIOPReader ii, final LocateRequestMessage requestMsg){

        // Answers a LocateRequest. A request needing re-addressing gets LOC_NEEDS_ADDRESSING_MODE
        // with this connection's disposition as body; otherwise the location plugin and then the
        // handler are asked for a forward reference, giving OBJECT_FORWARD with the IOR as body,
        // or OBJECT_HERE when both return null. A failed lookup yields LOC_SYSTEM_EXCEPTION with
        // the marshalled exception for GIOP 1.2 and later, or UNKNOWN_OBJECT otherwise. The reply
        // goes out through sendReply, which swallows write errors.
        LocateReplyMessage reply = null;
        int requestId = requestMsg.getRequestId();

        IOR redirectedObject = null;
        SystemException redirectException = null;

        if (requestMsg.needsReAddressing()) {
            // Tell the client which addressing disposition to use.
                reply = new LocateReplyMessage(requestId,
                        LocateReplyMessage.LOC_NEEDS_ADDRESSING_MODE,
                  requestMsg.getGIOPMajor(),
                  requestMsg.getGIOPMinor());
        } else {
                 // The addressingDisposition is OK.
                 // Now check object location.
                 try {
                // Check if there is an Object Redirection.
                if (lsdPlugin != null) {
                    if ( lsdPlugin instanceof LSDPlugin_02 ) {
                        // pass the object key object instead of the raw key bytes
                        redirectedObject = ((LSDPlugin_02)lsdPlugin).getDirectIOR(requestMsg.getObjectKeyObject(),
                                           transportConnection.getRemoteHost(),
                                           transportConnection.getRemotePort());
                    } else {
                        redirectedObject = lsdPlugin.getDirectIOR(requestMsg.getObjectKeyObject().getBytes(),
                                                                        transportConnection.getRemoteHost(),
                                            transportConnection.getRemotePort());
                    }
                }

                if (redirectedObject == null) {
                    redirectedObject = handler.locate(requestMsg.getObjectKeyObject());
                }

                if (redirectedObject == null) {
                        reply =
                                 new LocateReplyMessage(
                              requestId,
                              1, // OBJECT_HERE
                              requestMsg.getGIOPMajor(),
                              requestMsg.getGIOPMinor());
                } else {
                        reply =
                                 new LocateReplyMessage(
                               requestId,
                               2, // OBJECT_FORWARD
                               requestMsg.getGIOPMajor(),
                               requestMsg.getGIOPMinor());
                }
        } catch (Exception e) {
                    ORBRas.orbTrcLogger.exception(4104, this,"doLocateRequestWork:3246", e);
                    // For GIOP 1.2 and later a SystemException is sent back
                    // with the locate reply; otherwise UNKNOWN_OBJECT is answered.
            if ((e instanceof SystemException) && !requestMsg.preGIOP12()) {
                redirectException = (SystemException) e;
                            reply =
                                 new LocateReplyMessage(
                                              requestId,
                                              LocateReplyMessage.LOC_SYSTEM_EXCEPTION,
                                              requestMsg.getGIOPMajor(),
                                              requestMsg.getGIOPMinor());
                    } else {
                     reply =
                         new LocateReplyMessage(
                                                     requestId,
                                                     0, // UNKNOWN_OBJECT
                                                     requestMsg.getGIOPMajor(),
                                                     requestMsg.getGIOPMinor());
            }

                 }
        }

    	// need a privileged action to create the output stream as this may need to load classes
    	IIOPOutputStream os = (IIOPOutputStream)
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                   return new IIOPOutputStream(ii.getConnection().getORB(),
                         ii.getConnection(),
                         requestMsg.getGIOPMajor(),
                         requestMsg.getGIOPMinor());
                }
            }
        );

        if (!useCFW) {
                reply.write(os);
        }

        os.setMessage(reply);
        // The body is written in mode 1 and the stream's previous mode is restored before sending.
        byte mode = os.getMode();
        os.setMode((byte)1);

        if (redirectException != null) {
            Utility.writeSystemException(redirectException, os);
        } else if (requestMsg.needsReAddressing()) {
                os.write_short(addressingDisposition);
            } else if (redirectedObject != null) {
                redirectedObject.write(os);
            }

        os.setMode(mode);
        sendReply(os);
        return os;
    }

    /**
     * Read the next message from the stream and process it.
     */
    @Override
    public void doReaderWorkOnce() throws Exception {
        // Reads and dispatches one message. A read IOException, including EOF on a clean close,
        // purges the connection as an abort and returns normally with nothing dispatched; other
        // exceptions and Errors also purge but are rethrown, and ThreadDeath passes through
        // untouched because it is caught before the general Error handler.
        try {

            IIOPInputStream ii = null;

            /* attempt to read the next available input.  EOF exception
             * is expected on a clean shutdown and is not traced.
             */
            try {
                ii = createInputStream();
            } catch (IOException ioe) {
                if (!(ioe instanceof EOFException) && ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exception(8208, this, "doReaderWorkOnce:3328 -- ConnId: " + hashCode(), ioe);
                }
                purge_calls(Reason.CONN_ABORT);
            }

            // If there's a valid stream request the work
            // on it.
            if (ii != null) {
                processInput(ii);
            }

        } catch (ThreadDeath td) {

            // NOP - just passthrough...
            throw td;

        } catch (Error er) {

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4104, this, "doReaderWorkOnce:3342", er.toString(), er);
            try {
                purge_calls(Reason.CONN_ABORT);
            } catch (Throwable t) {/*NOP*/}

            throw er;

        } catch (Exception ee) {

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exception(4104, this, "doReaderWorkOnce:3357", ee);
            try {
                purge_calls(Reason.CONN_ABORT);
            } catch (Throwable t) {/*NOP*/}

            throw ee;
        }
    }

    @Override
    public String toString() {
        // State and transport are read without locking, so the text is a snapshot for tracing.
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append('@');
        sb.append(Integer.toHexString(hashCode()));
        sb.append(": timeStamp=").append(timeStamp);
        sb.append(", isServer=").append(isServer);
        sb.append(", ").append(this.state);
        sb.append(", ").append("transportConnection: ").append(this.transportConnection);

        return sb.toString();
    }

    /**
     * Blocks while OPENING, then throws TRANSIENT with COMPLETED_NO for any state other than
     * ESTABLISHED; the minor code differs when a write timeout has been recorded.
     */
    public void checkEstablished() {
        waitForStateChange(State.OPENING);
        if (state != State.ESTABLISHED) {
            if( writeTimeoutOccured ) {
                throw new TRANSIENT(
                    "Connection state: " + state +" remote host ="+getRemoteHost()
                    +" port = "+getRemotePort(),
                    1229126405,
                    CompletionStatus.COMPLETED_NO);
            }
            else {
                throw new TRANSIENT(
                    "Connection state: " + state +" remote host ="+getRemoteHost()
                    +" port = "+getRemotePort(),
                    1229124359,
                    CompletionStatus.COMPLETED_NO);
            }
        }
    }

    public TransportConnection getTransportConnection() {

        // Waits for the connection to be established and fails with TRANSIENT if it is not.
        checkEstablished();
        return transportConnection;
    }

    @Override
    public String getConnectionParameterString() {

        checkEstablished();

        if (transportConnection != null) {
            return transportConnection.getConnectionParameterString();
        } else {
            return "";
        }
    }

    public Object getConnectionData() {

        checkEstablished();

        if (transportConnection != null) {
            return transportConnection.getConnectionData();
        } else {
            return null;
        }
    }

    @Override
    public Object getRemoveToken() {
        // Hands the remove token to the first caller only; later calls get null.
        if( tokenAddedInRemovelList.compareAndSet(false, true) )
            return removeToken;
        else
            return null;
    }

    @Override
    public void setRemoveToken( Object removeToken ) {
        this.removeToken = removeToken;
    }

    private AtomicBoolean tokenAddedInRemovelList = new AtomicBoolean(false);

    /**
     * Built once and cached from the ORB load time, this ORB's instance number and the transport's
     * parameters; needs an established connection because getConnectionParameterString checks it.
     */
    private String getConnectionString() {
        if (connectionString == null) {
            connectionString = new StringBuilder().append("P=").append
            (ORB.orbLoadTime).append
            (":").append
            ("O=").append
            (orb.thisInstanceNumber).append
            (":").append
            (getConnectionParameterString()
            ).toString();
        }

        return connectionString;
    }

    private static class UseMeter {
        /**
         * -1 until recorded; as the offset in considerForCurrentThread it adds one to the count.
         */
        long lastUse = -1;
    }

     /**
      * Synchronized so the reader thread's changes in readMoreData are seen by isBusy and cleanUp
      * on other threads.
      */
     private synchronized boolean isProcessingInput(){
        return processingInput;
     }

     private synchronized void setProcessingInput(boolean processingInput){
        this.processingInput = processingInput;
     }
    public GIOPClientLink getGiopClientLink(){
     return giopClientLink;
    }

    public GIOPConnectionContext getGiopConnCtx(){
     return giopConnCtx;
    }

   @Override
   public Socket getSocket() {
      // Only a SocketConnection transport exposes a socket; any other transport fails the cast and
      // is reported as UnsupportedOperationException.
      Socket sock = null;
      try {
         sock = ((SocketConnection) transportConnection).getSocket();
      } catch (ClassCastException cce) {
         Trc.ffdc("Cannot get socket from transportConnection = " + transportConnection, CLASS, "getSocket:3491");
         throw new UnsupportedOperationException("transport does not use sockets");
      }
      return sock;
   }


    /**
     * Package-private access to the live tables, not copies; callers follow this class's locking,
     * which is each fragments list's own monitor, while out_calls is a concurrent map used without
     * locks.
     */
    Hashtable getFragmentsTable() {
        return fragments;
    }

    ConcurrentHashMap getOutCallsTable() {
        return out_calls;
    }

    /**
     * Falls back to the value cached by purge_calls, -1 before any purge, once no transport is
     * attached.
     */
    public int getRemotePort() {
        if (transportConnection != null) {
            return transportConnection.getRemotePort();
        } else {
            return remotePort;
        }
    }

    public String getRemoteHost() {
        if (transportConnection != null) {
            return transportConnection.getRemoteHost();
        } else {
            return remoteHost;
        }
    }
}
