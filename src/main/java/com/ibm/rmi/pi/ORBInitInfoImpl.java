/*
 * What an ORBInitializer is given at ORB.init (PortableInterceptor::ORBInitInfo): the ORB's
 * arguments and id, its CodecFactory and initial references, and the means to register
 * interceptors, initial references, PICurrent slots and policy factories. Once every initializer
 * has run, any further call raises OBJECT_NOT_EXIST as CORBA says.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo {

    private static final long serialVersionUID = 1L;

    private final com.ibm.rmi.corba.ORB orb;
    private final InterceptorManager manager;
    private final String[] args;
    private volatile boolean complete;

    ORBInitInfoImpl(com.ibm.rmi.corba.ORB orb, InterceptorManager manager, String[] args) {
        this.orb = orb;
        this.manager = manager;
        this.args = args == null ? new String[0] : args.clone();
    }

    void complete() {
        complete = true;
    }

    private void check() {
        if (complete)
            throw new OBJECT_NOT_EXIST("ORB initialization is over", 0,
                                       CompletionStatus.COMPLETED_NO);
    }

    public String[] arguments() {
        check();
        return args.clone();
    }

    public String orb_id() {
        check();
        return "";
    }

    public CodecFactory codec_factory() {
        check();
        try {
            return (CodecFactory) orb.resolve_initial_references("CodecFactory");
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new org.omg.CORBA.INTERNAL("no CodecFactory", 0, CompletionStatus.COMPLETED_NO);
        }
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        check();
        orb.registerInitialReference(id, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        check();
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor i) throws DuplicateName {
        check();
        manager.addClient(i);
    }

    /** Run on the requests the server side receives. */
    public void add_server_request_interceptor(ServerRequestInterceptor i) throws DuplicateName {
        check();
        manager.addServer(i);
    }

    /** Run on each IOR the server side makes. */
    public void add_ior_interceptor(IORInterceptor i) throws DuplicateName {
        check();
        manager.addIOR(i);
    }

    public int allocate_slot_id() {
        check();
        return manager.getPICurrent().allocateSlot();
    }

    /** The factory ORB.create_policy uses for policies of this type. */
    public void register_policy_factory(int type, PolicyFactory factory) {
        check();
        manager.registerPolicyFactory(type, factory);
    }
}
