/*
 * The server side of GIOP: the table of connected servants by object key and the dispatcher
 * the connections hand received requests to. Connecting a servant starts the listener, gives
 * the servant an object key and an IOR naming this host, the listening port, the key and the
 * ORB's code sets.
 * The ORB's IOR interceptors add their components to each IOR made; a request that the server
 * interceptors' start points refused or forwarded is answered so instead of reaching the servant.
 */
package com.ibm.rmi;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TaggedComponent;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.jtc.orb.iiop.ServerRequestHandler;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.IIOPReader;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.iiop.ServerRequestReader;

public class ServerGIOP implements RequestHandler {

    private final ORB orb;
    private final Map<ObjectKey, ObjectImpl> servants = new ConcurrentHashMap<>();
    private final AtomicLong keys = new AtomicLong();
    /** Set on a thread while it runs a servant (isServing). */
    private final ThreadLocal<Boolean> serving = new ThreadLocal<>();

    public ServerGIOP(ORB orb) {
        this.orb = orb;
    }

    public RequestHandler getRequestHandler() {
        return this;
    }

    /**
     * Connects a servant (an ObjectImpl that is an InvokeHandler) under a new object key and
     * returns its IOR; the servant's delegate then refers to that IOR. Connecting it again
     * returns its IOR again.
     */
    public synchronized IOR connect(ObjectImpl servant) {
        if (!(servant instanceof InvokeHandler)) {
            throw new BAD_PARAM("servant is not an InvokeHandler: " + servant.getClass().getName(),
                                0, CompletionStatus.COMPLETED_NO);
        }
        for (Map.Entry<ObjectKey, ObjectImpl> e : servants.entrySet()) {
            if (e.getValue() == servant) {
                return ((ClientDelegate) servant._get_delegate()).getInitialIOR();
            }
        }
        ObjectKey key = new ObjectKey(("ORB-" + keys.incrementAndGet()).getBytes());
        IOR ior = makeIOR(servant._ids()[0], key);
        servants.put(key, servant);
        ClientDelegate d = new ClientDelegate();
        d.unmarshal(ior);
        d.setOrb((com.ibm.CORBA.iiop.ORB) orb);
        servant._set_delegate(d);
        return ior;
    }

    /**
     * An IOR of this server for the type and key: an IIOP 1.2 profile naming this host, the
     * listening port and the key, with the ORB's code sets (TAG_CODE_SETS) for the client to
     * negotiate against.
     */
    private IOR makeIOR(String typeId, ObjectKey key) {
        int port = orb.getTransport().startListener();
        CDROutputStream codeSets = com.ibm.rmi.IOR.newEncapsulation(orb);
        ((CodeSetComponentInfo) orb.getCodeSetComponentInfo()).write(codeSets);
        TaggedComponent[] components = { new TaggedComponent(TAG_CODE_SETS.value, codeSets.toByteArray()) };
        codeSets.releaseBuffer();
        components = orb.getInterceptorManager().establishComponents(components);
        return new com.ibm.rmi.IOR(orb, typeId, new Profile(orb, (byte) 1, (byte) 2, orb.getTransport().getHost(),
                                                            port, key, components));
    }

    /** Removes the servant; later requests for its key get OBJECT_NOT_EXIST. */
    public void disconnect(ObjectImpl servant) {
        servants.values().removeIf(s -> s == servant);
    }

    @Override
    public OutputStream process(ServerRequestReader request) {
        RequestMessage msg = (RequestMessage) ((IIOPReader) request).getMessage();
        ServerRequestImpl sr = request instanceof ServerRequestHandler
            ? ((ServerRequestHandler) request).getServerRequest() : (ServerRequestImpl) request;
        if (request == sr) {
            sr.consumeServiceContexts();
        }
        try {
            sr.checkInterceptors();
            OutputStream reply = dispatch(request, msg);
            if (request.isOneWay()) {
                sr.endOneWay();
            }
            return reply;
        } catch (ServerRequestImpl.Forwarded f) {
            return sr.createLocationForward(f.target);
        }
    }

    private OutputStream dispatch(ServerRequestReader request, RequestMessage msg) {
        ObjectKey key = msg.getObjectKeyObject();
        ObjectImpl servant = servants.get(key);
        if (servant == null) {
            throw new OBJECT_NOT_EXIST("no servant for " + key, 1229126657, CompletionStatus.COMPLETED_NO);
        }
        String op = msg.getOperation();
        InputStream in = (InputStream) request;
        ResponseHandler rh = (ResponseHandler) request;
        if (op.equals("_is_a")) {
            String id = in.read_string();
            OutputStream out = rh.createReply();
            out.write_boolean(Arrays.asList(servant._ids()).contains(id));
            return out;
        }
        if (op.equals("_non_existent")) {
            OutputStream out = rh.createReply();
            out.write_boolean(false);
            return out;
        }
        serving.set(Boolean.TRUE);
        try {
            return ((InvokeHandler) servant)._invoke(op, in, rh);
        } finally {
            serving.remove();
        }
    }

    /** Whether the calling thread is running a servant of this ORB. */
    public boolean isServing() {
        return serving.get() != null;
    }

    @Override
    public IOR locate(ObjectKey key) {
        if (!servants.containsKey(key)) {
            throw new OBJECT_NOT_EXIST("no servant for " + key, 1229126657, CompletionStatus.COMPLETED_NO);
        }
        return null;
    }
}
