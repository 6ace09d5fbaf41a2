/*
 * Owns one socket and carries GIOP messages both ways: send writes whole messages or GIOP 1.1+
 * fragments under a lock, and run, the read loop, reads headers, reassembles fragments and
 * dispatches each message through handle. Outgoing requests register a future with expect under
 * their request id; a matching Reply or LocateReply completes it, and close fails all that remain.
 * Incoming requests run through the TransportManager, inline or on the ORB's thread pool, and
 * their replies are sent unless a CancelRequest came first. Code sets from request service
 * contexts are kept and applied to every later message.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/** One socket: sends and reads GIOP messages; keeps the partner's code sets and version. */
public class Connection implements Runnable, com.ibm.CORBA.iiop.PartnerVersion {
    private static final String CLASS = Connection.class.getName();
    /**
     * Service context ids checked in received; CODE_SETS is the CORBA CodeSets context id.
     */
    public static final int CODE_SETS = 1, PARTNER_VERSION = 1229081874;

    private final ORB orb;
    private final TransportManager transportManager;
    private final Socket socket;
    private final java.io.DataInputStream in;
    private final java.io.OutputStream out;
    /**
     * True when the peer opened the connection; this decides the initial read timeout and whether
     * close sends CloseConnection.
     */
    final boolean inbound;
    final String host;
    final int port;
    /** Char and wchar, once negotiated. */
    public volatile int[] codeSets;
    private volatile int partnerMajor, partnerMinor;
    private volatile short partnerExtended;
    private volatile boolean partnerKnown;
    /**
     * getAndSet makes each first-time flag turn true exactly once, even when threads race.
     */
    private final AtomicBoolean contextsSent = new AtomicBoolean(), codeBaseSent = new AtomicBoolean();
    /**
     * Reply futures by request id; an entry leaves when completed, cancelled or failed, so a late
     * reply for a removed id is dropped.
     */
    private final Map<Integer, CompletableFuture<CDRInputStream>> pending = new ConcurrentHashMap<>();
    /**
     * Ids of incoming requests the client cancelled; a reply consults and clears its id before
     * sending.
     */
    private final java.util.Set<Integer> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Partial messages by request id, or -1 for GIOP 1.1; used only from run and reassemble.
     */
    private final Map<Integer, ByteArrayOutputStream> fragments = new java.util.HashMap<>();
    /**
     * Start time of the write in progress, 0 when none.
     */
    private volatile long writeStart;
    /**
     * closedByPeer records a CloseConnection, so close fails waiters with RemarshalException
     * instead of COMM_FAILURE.
     */
    private volatile boolean closed, closedByPeer;

    Connection(ORB orb, TransportManager tm, Socket socket, boolean inbound) throws IOException {
        this.orb = orb;
        this.transportManager = tm;
        this.socket = socket;
        this.inbound = inbound;
        host = socket.getInetAddress().getHostAddress();
        port = socket.getPort();
        in = new java.io.DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
        out = new java.io.BufferedOutputStream(socket.getOutputStream());
    }

    public int getPartnerMajor() {
        return partnerMajor;
    }

    public int getPartnerMinor() {
        return partnerMinor;
    }

    public short getPartnerExtended() {
        return partnerExtended;
    }

    /** True for the first request, or always with SendConnectionContexts=always. */
    public boolean sendContexts() {
        // getAndSet runs first, so the flag is set even when the ORB always sends.
        return !contextsSent.getAndSet(true) || orb.alwaysSendConnectionContexts();
    }

    /** True once, for the first reply to a partner that told its version. */
    boolean sendCodeBase() {
        return partnerKnown && !codeBaseSent.getAndSet(true);
    }

    int pendingCount() {
        return pending.size();
    }

    /** 0 when no write is blocked. */
    long writeBlockedFor(long now) {
        long start = writeStart;
        // E.g. a write started at 1000 and now 1500 gives 500.
        return start == 0 ? 0 : now - start;
    }

    /** Takes a request's partner version and code sets, which it is then read in. */
    void received(java.util.List<ServiceContext> contexts, CDRInputStream request) {
        for (ServiceContext sc : contexts) {
            CDRInputStream data = orb.encapsulationStream(sc.getData());
            if (sc.getId() == CODE_SETS) {
                // The CodeSets context encapsulates the char and then the wchar code set id.
                codeSets = new int[] {data.read_ulong(), data.read_ulong()};
            } else if (sc.getId() == PARTNER_VERSION) {
                // An extended version short, then a ulong packing major and minor; e.g. 0x00010002
                // gives major 1, minor 2.
                partnerExtended = data.read_ushort();
                int v = data.read_ulong();
                partnerMajor = v >>> 16;
                partnerMinor = v & 0xffff;
                partnerKnown = true;
            }
        }
        // Applies the connection's code sets, whether just received or from an earlier request,
        // before the request body is decoded.
        if (codeSets != null)
            request.setCodeSets(codeSets[0], codeSets[1]);
    }

    /** Registered before the request is sent. */
    public CompletableFuture<CDRInputStream> expect(int requestId) {
        CompletableFuture<CDRInputStream> f = new CompletableFuture<>();
        // Must be registered before the request is sent so a fast reply finds the future; handle
        // discards a reply for an unregistered id.
        pending.put(requestId, f);
        return f;
    }

    /** Stops waiting and tells the server. */
    public void cancel(int requestId, byte minor) {
        // Nothing is sent when the reply already arrived, the id was never pending or the
        // connection is closed; the caller's future is forgotten, not completed.
        if (pending.remove(requestId) != null && !closed) {
            IIOPOutputStream m = orb.newOutputStream(this);
            m.writeHeader(IIOPOutputStream.CANCEL_REQUEST, minor);
            m.write_ulong(requestId);
            m.send(requestId);
        }
    }

    /** From GIOP 1.1 on, split into Fragments of at most fragmentSize octets. */
    public synchronized void send(byte[] msg, int len, int requestId, int fragmentSize) {
        // Nothing was written yet, so the failure is COMPLETED_NO; an I/O failure during the write
        // below is COMPLETED_MAYBE.
        if (closed)
            throw new COMM_FAILURE("connection to " + host + ":" + port + " is closed", 0, CompletionStatus.COMPLETED_NO);
        // Byte 5 of the GIOP header is the minor version; GIOP 1.0 has no fragments, so such a
        // message is always sent whole.
        byte minor = msg[5];
        writeStart = System.currentTimeMillis();
        try {
            if (fragmentSize <= 0 || len <= fragmentSize || minor == 0) {
                write(msg, len);
            } else {
                // GIOP 1.2 fragments carry a 4-octet request id after the 12-octet header; the
                // first piece keeps the original header and message type, its body already
                // starting with the id.
                int idLen = minor == 2 ? 4 : 0, pos = 12;
                // Bodies are cut in multiples of 8 octets, at least 8, so alignment in the joined
                // message is unchanged. E.g. fragmentSize 1024, len 3000, GIOP 1.2: the first
                // piece is 12+1008 octets, the next 16+1008, the last 16+972.
                int chunk = Math.max(8, (fragmentSize - 12) & ~7);
                byte[] header = java.util.Arrays.copyOf(msg, 12 + idLen);
                while (pos < len) {
                    int n = Math.min(chunk, len - pos);
                    boolean first = pos == 12, more = pos + n < len;
                    // Keeps the byte-order bit and sets the more-fragments bit on all but the last
                    // piece.
                    header[6] = (byte) (msg[6] & 1 | (more ? 2 : 0));
                    header[7] = first ? msg[7] : IIOPOutputStream.FRAGMENT;
                    // The size counts the piece's body, plus the request id for later GIOP 1.2
                    // pieces.
                    at(header, 8, false).putInt(first ? n : n + idLen);
                    // Also written on the first pass, but excluded there since headerLen is 12.
                    if (idLen > 0)
                        at(header, 12, false).putInt(requestId);
                    int headerLen = first ? 12 : header.length;
                    byte[] fragment = java.util.Arrays.copyOf(header, headerLen + n);
                    System.arraycopy(msg, pos, fragment, headerLen, n);
                    write(fragment, fragment.length);
                    pos += n;
                    // Later pieces spend idLen more octets on header, so their share is
                    // recomputed.
                    chunk = Math.max(8, (fragmentSize - 12 - idLen) & ~7);
                }
            }
            out.flush();
        } catch (IOException e) {
            close(false);
            throw new COMM_FAILURE(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
        } finally {
            // Cleared even on failure so writeBlockedFor reports no stale write.
            writeStart = 0;
        }
    }

    private void write(byte[] b, int len) throws IOException {
        orb.getInterop().traceMessage("send to " + host + ":" + port, b, len);
        out.write(b, 0, len);
    }

    private static ByteBuffer at(byte[] b, int at, boolean little) {
        return ByteBuffer.wrap(b, at, 4).order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    public void run() {
        // Counts initial-read timeouts and becomes -1 after the first message, which ends the
        // initial-read phase.
        int timeouts = 0;
        try {
            while (!closed) {
                byte[] h = new byte[12];
                boolean first = inbound && timeouts >= 0;
                // The initial read timeout applies only before an inbound connection's first
                // message; afterwards reads wait forever unless fragments are waiting, when the
                // fragment timeout bounds the wait for the rest.
                socket.setSoTimeout(first ? orb.getInitialReadTimeout() : fragments.isEmpty() ? 0 : orb.getFragmentTimeout());
                try {
                    in.readFully(h);
                } catch (SocketTimeoutException e) {
                    // An inbound peer that sends nothing is dropped after the allowed retries;
                    // e.g. with a maximum of 2, the third timeout breaks the loop and closes.
                    if (first && timeouts++ < orb.getMaxRetriesInitialReadTimeout())
                        continue;
                    if (first)
                        break;
                    if (Trc.enabled())
                        Trc.warn("Fragments not completed in time dropped: ", fragments.keySet(), CLASS, "run");
                    // A timeout with fragments waiting discards every partial message, not only
                    // the late one.
                    fragments.clear();
                    continue;
                }
                timeouts = -1;
                // Anything but GIOP 1.0 to 1.2 gets a MessageError and ends the connection.
                if (h[0] != 'G' || h[1] != 'I' || h[2] != 'O' || h[3] != 'P' || h[4] != 1 || h[5] > 2) {
                    sendMessage(IIOPOutputStream.MESSAGE_ERROR, (byte) 0);
                    break;
                }
                boolean little = (h[6] & 1) != 0, more = (h[6] & 2) != 0;
                // The size is read in the byte order the flag gives; the whole message is then
                // read into one array that keeps the header at 0.
                byte[] m = java.util.Arrays.copyOf(h, 12 + at(h, 8, little).getInt());
                in.readFully(m, 12, m.length - 12);
                orb.getInterop().traceMessage("received from " + host + ":" + port, m, m.length);
                m = reassemble(m, little, more);
                if (m != null)
                    handle(m, little, m[7]);
            }
        } catch (IOException | RuntimeException e) {
            if (Trc.enabled())
                Trc.info(Trc.FINE, "Connection ", this, " ended: ", e, CLASS, "run");
        }
        // Reached on every exit from the loop, so a read failure also fails pending callers.
        close(false);
    }

    /** null while fragments are still to come. */
    private byte[] reassemble(byte[] m, boolean little, boolean more) throws IOException {
        // A message with neither the Fragment type nor the more bit is complete and passes
        // through.
        boolean fragment = m[7] == IIOPOutputStream.FRAGMENT;
        if (!fragment && !more)
            return m;
        // GIOP 1.2 keys partial messages by the request id at offset 12; 1.1 allows only one at a
        // time, under -1.
        int key = m[5] < 2 ? -1 : at(m, 12, little).getInt();
        ByteArrayOutputStream whole = fragments.get(key);
        if (!fragment) {
            whole = new ByteArrayOutputStream();
            fragments.put(key, whole);
            // The first piece is kept with its header, so the result is a whole message.
            whole.write(m);
        } else if (whole == null) {
            // A Fragment with no started message is dropped.
            return null;
        } else {
            // Later pieces drop their fragment header, 16 octets in GIOP 1.2 because of the
            // request id.
            int skip = m[5] < 2 ? 12 : 16;
            whole.write(m, skip, m.length - skip);
        }
        if (more)
            return null;
        fragments.remove(key);
        byte[] b = whole.toByteArray();
        // Rewrites the size for the joined body and clears the more bit, keeping the byte-order
        // bit.
        at(b, 8, little).putInt(b.length - 12);
        b[6] &= 1;
        return b;
    }

    private void handle(byte[] m, boolean little, int type) {
        byte minor = m[5];
        // The body stream starts at offset 12, after the GIOP header.
        CDRInputStream msg = orb.newInputStream(m, m.length, little, 12, m.length - 12);
        msg.setGIOPMinor(minor);
        if (codeSets != null)
            msg.setCodeSets(codeSets[0], codeSets[1]);
        switch (type) {
            case IIOPOutputStream.REQUEST:
                ServerRequestImpl r = new ServerRequestImpl(orb, this, msg, minor);
                // The reply is written inside transportManager.answer; a null reply sends nothing,
                // and a cancelled request's reply is dropped while its id leaves cancelled.
                Runnable work = () -> transportManager.answer(() -> {
                    IIOPOutputStream reply = r.run();
                    try {
                        if (reply != null && !cancelled.remove(r.requestId))
                            reply.send(r.requestId);
                    } catch (COMM_FAILURE e) {
                        // the client has gone
                    }
                });
                // Without the work queue the request runs on the read loop's thread, so no further
                // message on this connection is read until it finishes.
                if (orb.useWorkQueue())
                    orb.getThreadPool().execute(work);
                else
                    work.run();
                break;
            case IIOPOutputStream.REPLY:
            case IIOPOutputStream.LOCATE_REPLY:
                // Before GIOP 1.2 a Reply has its service contexts ahead of the request id, so
                // they are skipped to reach the id; LocateReply and 1.2 Reply start with the id.
                if (type == IIOPOutputStream.REPLY && minor < 2)
                    ServerRequestImpl.readContexts(msg);
                CompletableFuture<CDRInputStream> f = pending.remove(msg.read_ulong());
                // Rewound to the body start so the waiting caller parses the reply from the
                // beginning.
                msg.setPosition(12);
                if (f != null)
                    f.complete(msg);
                break;
            case IIOPOutputStream.LOCATE_REQUEST:
                // LocateRequests are answered on this thread from the object key or, in GIOP 1.2,
                // the target address, with orb.locate giving the status.
                int id = msg.read_ulong();
                com.ibm.CORBA.iiop.ObjectKey key = minor < 2 ? new com.ibm.CORBA.iiop.ObjectKey(com.ibm.CORBA.iiop.Profile.readOctets(msg))
                    : ServerRequestImpl.readTarget(orb, msg);
                IIOPOutputStream reply = orb.newOutputStream(this);
                reply.writeHeader(IIOPOutputStream.LOCATE_REPLY, minor);
                reply.write_ulong(id);
                reply.write_ulong(orb.locate(key));
                reply.send(id);
                break;
            case IIOPOutputStream.CANCEL_REQUEST:
                // Only recorded: the running request goes on, and its reply is just not sent.
                cancelled.add(msg.read_ulong());
                break;
            case IIOPOutputStream.CLOSE_CONNECTION:
                // Set before close so waiting callers get RemarshalException.
                closedByPeer = true;
                close(false);
                break;
            case IIOPOutputStream.MESSAGE_ERROR:
                close(false);
                break;
            default:
                // Unknown message types get a MessageError at the received minor version; the
                // connection stays open.
                sendMessage(IIOPOutputStream.MESSAGE_ERROR, minor);
        }
    }

    private void sendMessage(int type, byte minor) {
        IIOPOutputStream m = orb.newOutputStream(this);
        m.writeHeader(type, minor);
        // Sent with request id 0, as these messages carry none.
        m.send(0);
    }

    /** A server first sends CloseConnection; waiting callers fail. */
    public void close(boolean tellPeer) {
        // Only inbound connections send CloseConnection, and not once closed; a failure to send it
        // does not stop the close.
        if (tellPeer && inbound && !closed) {
            try {
                sendMessage(IIOPOutputStream.CLOSE_CONNECTION, orb.getMaxGIOPMinor());
            } catch (COMM_FAILURE e) {
                // the peer has gone already
            }
        }
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        transportManager.remove(this);
        // pending.remove claims each future, so this loop and a concurrent reply never both
        // complete it; RemarshalException after the peer's orderly close lets the caller retry,
        // otherwise COMM_FAILURE with COMPLETED_MAYBE.
        for (Integer id : pending.keySet()) {
            CompletableFuture<CDRInputStream> f = pending.remove(id);
            if (f != null)
                f.completeExceptionally(closedByPeer ? new org.omg.CORBA.portable.RemarshalException()
                    : new COMM_FAILURE("connection to " + host + ":" + port + " lost", 0, CompletionStatus.COMPLETED_MAYBE));
        }
    }

    public String toString() {
        return (inbound ? "inbound " : "outbound ") + host + ":" + port;
    }
}
