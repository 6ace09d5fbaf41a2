/*
 * Extends the CORBA ORB with the IIOP parts: factories for CDR input and output streams,
 * encapsulation helpers, a TransportManager that owns listening and connections, local-reference
 * tests, and the shutdown and destroy sequence. setTransportMode creates the TransportManager, and
 * shutdown later drives it. shutdown moves the state through SHUTDOWN to INACTIVE, and destroy
 * runs shutdown when needed before it ends in DESTROYED. The random instanceId is what isLocal
 * compares with the key in a reference. The trailing getters hand other packages the settings kept
 * by the superclass.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;

/**
 * The IIOP ORB: its streams, its transport and its life cycle.
 */
public class ORB extends com.ibm.rmi.corba.ORB {
    private static final String CLASS = ORB.class.getName();

    /** Tells the keys this ORB instance makes from those of others. */
    private final int instanceId = new java.security.SecureRandom().nextInt();
    private TransportManager transportManager;
    private final ClientGIOP clientGIOP = new ClientGIOP(this);

    public int getInstanceId() {
        return instanceId;
    }

    public TransportManager getTransport() {
        return transportManager;
    }

    /** Under CFW the IIOP channel plug-in is the transport; otherwise the transport plug-in is set later. */
    protected void setTransportMode() {
        // Created before the transport is known: under CFW it is set at once, otherwise later
        // through setTransport.
        transportManager = new TransportManager(this);
        if (useCFW())
            transportManager.setTransport((com.ibm.CORBA.transport.Transport)
                getPlugin(com.ibm.CORBA.channel.IIOPChannelPlugin.class.getName()));
    }

    public ClientGIOP getClientGIOP() {
        return clientGIOP;
    }

    /** An encapsulation or other big-endian data from offset to the end. */
    public CDRInputStream newInputStream(byte[] b, int offset) {
        return new CDRInputStream(this, b, offset, offset, b.length - offset, false, true);
    }

    /** bufsize bytes from offset; with throwEndOfStream 0, read() gives -1 at the end. */
    public CDRInputStream newInputStream(byte[] buf, int offset, int bufsize, int throwEndOfStream) {
        return new CDRInputStream(this, buf, offset, offset, bufsize, false, throwEndOfStream != 0);
    }

    /** A message of bufsize bytes. */
    public CDRInputStream newInputStream(byte[] buf, int bufsize, boolean isLittleEndian) {
        return newInputStream(buf, bufsize, isLittleEndian, 0, bufsize);
    }

    /** Part of a message of bufsize bytes, aligned from the message start. */
    public CDRInputStream newInputStream(byte buf[], int bufsize, boolean isLittleEndian, int start, int sizeToRead) {
        // The size is cut to what the array holds past start: bufsize 100, start 12 and sizeToRead
        // 200 give 88.
        return new CDRInputStream(this, buf, 0, start, Math.min(sizeToRead, bufsize - start), isLittleEndian, true);
    }

    public CDROutputStream newOutputStream() {
        // Starts at the configured buffer size and uses the fragment size as the growth step.
        return newOutputStream(getBufferSize(), getFragmentSize());
    }

    /** A stream starting at bufSize bytes that grows fragSize bytes at a time. */
    public CDROutputStream newOutputStream(int bufSize, int fragSize) {
        return new CDROutputStream(this, bufSize, fragSize);
    }

    public IIOPOutputStream newOutputStream(Connection c) {
        return new IIOPOutputStream(this, c, getFragmentSize());
    }

    /** An encapsulation's octets: the byte-order octet, then what body writes. */
    public byte[] encapsulate(java.util.function.Consumer<CDROutputStream> body) {
        CDROutputStream out = newOutputStream();
        // The byte-order octet must be written before body writes anything.
        out.putEndian();
        body.accept(out);
        // The octets are taken before the buffer is released to its pool, and out is not used
        // after the release.
        byte[] b = out.toByteArray();
        out.releaseBuffer();
        return b;
    }

    /** A reader of an encapsulation's octets, past its byte-order octet. */
    public CDRInputStream encapsulationStream(byte[] data) {
        CDRInputStream in = newInputStream(data, 0);
        // Skips the byte-order octet that encapsulate writes first, so the reader starts where
        // body's writing began.
        in.consumeEndian();
        return in;
    }

    /** Whether this ORB instance made the reference. */
    public boolean isLocal(com.ibm.rmi.IOR ior) {
        com.ibm.CORBA.iiop.ObjectKey k = ior.getProfile().getObjectKeyObject();
        // A missing key or an INS key is never local by this test; otherwise the key's ORB
        // instance id must equal this ORB's.
        return k != null && !k.isINSKey() && k.getORBInstanceId() == instanceId;
    }

    /** The servant this ORB has for a key, or null. */
    public Object servantFor(com.ibm.CORBA.iiop.ObjectKey key) {
        com.ibm.CORBA.iiop.ServerSubcontract sc = getSubcontractRegistry().getServerSubcontract(key);
        // No server subcontract for the key means there is no servant.
        return sc == null ? null : sc.servantFor(key);
    }

    /** Gives a POA servant this ORB's servant delegate, for Servant._this_object(orb). */
    public void set_delegate(Object servant) {
        ((org.omg.PortableServer.Servant) servant)._set_delegate(
            (org.omg.PortableServer.portable.Delegate) getSubcontractRegistry().getServerSubcontract(2));
    }

    /** The LocateReply status for a key: OBJECT_HERE (1) when a servant has it, else UNKNOWN_OBJECT (0). */
    public int locate(com.ibm.CORBA.iiop.ObjectKey key) {
        return servantFor(key) != null ? 1 : 0;
    }

    /** With waitForCompletion, not from inside a request: it would wait for itself. */
    public void shutdown(boolean waitForCompletion) {
        checkState();
        // A thread that is itself answering a request would wait forever, because
        // TransportManager.shutdown waits until every answering thread has finished; the minor
        // code is OMGVMCID | 3.
        if (waitForCompletion && transportManager != null && transportManager.answering())
            throw new org.omg.CORBA.BAD_INV_ORDER("shutdown(true) inside a request", org.omg.CORBA.OMGVMCID.value | 3,
                org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        if (Trc.enabled())
            Trc.info(Trc.FINE, "shutdown(", waitForCompletion, ")", CLASS, "shutdown");
        // SHUTDOWN is set first, and INACTIVE only after the transport, timer and thread pool have
        // been stopped and waiters have been woken.
        setState(SHUTDOWN);
        if (transportManager != null)
            transportManager.shutdown(waitForCompletion);
        if (getSocketTimer() != null)
            getSocketTimer().interrupt();
        if (useWorkQueue())
            getThreadPool().cleanup();
        synchronized (shutdownObj) {
            // Wakes every thread waiting on shutdownObj for the ORB to shut down.
            shutdownObj.notifyAll();
        }
        setState(INACTIVE);
    }

    public void destroy() {
        // Relies on the state values being ordered: any state before SHUTDOWN still needs a full
        // shutdown that waits for requests to finish.
        if (getState() < SHUTDOWN)
            shutdown(true);
        // When destroy runs shutdown itself, the interceptors are destroyed only after it has
        // waited for requests being answered.
        interceptorManager.destroy();
        setState(DESTROYED);
    }

    // The settings other packages of the ORB read.

    public int getBufferSize() {
        return super.getBufferSize();
    }

    public int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }

    public int getFragmentSize() {
        return super.getFragmentSize();
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    public com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    public com.ibm.CORBA.iiop.IOR getServantIOR(com.ibm.CORBA.iiop.PartnerVersion key) {
        return super.getServantIOR(key);
    }

    public String[] getArguments() {
        return super.getArguments();
    }

    public String getORBId() {
        return super.getORBId();
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws org.omg.CORBA.ORBPackage.InvalidName {
        super.register_initial_reference(id, obj);
    }
}
