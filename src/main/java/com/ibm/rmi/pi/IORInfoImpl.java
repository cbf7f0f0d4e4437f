/*
 * What an IOR interceptor is given while the server side makes an IOR
 * (PortableInterceptor::IORInfo): the means to add tagged components to the IIOP profile.
 * This ORB serves objects without object adapters, so there are no adapter policies, adapter
 * managers or object reference templates to report.
 */
package com.ibm.rmi.pi;

import java.util.List;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.OMGVMCID;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;

public class IORInfoImpl extends LocalObject implements IORInfo {

    private static final long serialVersionUID = 1L;

    private final List<TaggedComponent> components;

    /** Components added are appended to the given list (the IIOP profile's components). */
    IORInfoImpl(List<TaggedComponent> components) {
        this.components = components;
    }

    public org.omg.CORBA.Policy get_effective_policy(int type) {
        throw new INV_POLICY("no policy of type " + type, OMGVMCID.value | 2, CompletionStatus.COMPLETED_NO);
    }

    public void add_ior_component(TaggedComponent c) {
        components.add(c);
    }

    /** Only the IIOP profile (TAG_INTERNET_IOP) is made; other profile ids are BAD_PARAM. */
    public void add_ior_component_to_profile(TaggedComponent c, int profileId) {
        if (profileId != TAG_INTERNET_IOP.value)
            throw new BAD_PARAM("no profile with tag " + profileId, OMGVMCID.value | 29,
                                CompletionStatus.COMPLETED_NO);
        components.add(c);
    }

    public int manager_id() {
        throw noManagers("manager_id");
    }

    public short state() {
        throw noManagers("state");
    }

    private static NO_RESOURCES noManagers(String what) {
        return new NO_RESOURCES(what + ": this ORB has no adapter managers", OMGVMCID.value | 1,
                                CompletionStatus.COMPLETED_NO);
    }

    /** Object reference templates exist only after establish_components, which is all this
     *  ORB runs. */
    public ObjectReferenceTemplate adapter_template() {
        throw noTemplates("adapter_template");
    }

    public ObjectReferenceFactory current_factory() {
        throw noTemplates("current_factory");
    }

    public void current_factory(ObjectReferenceFactory f) {
        throw noTemplates("current_factory");
    }

    private static BAD_INV_ORDER noTemplates(String what) {
        return new BAD_INV_ORDER(what + " in establish_components", ClientRequestInfoImpl.BAD_INV_ORDER_POINT,
                                 CompletionStatus.COMPLETED_NO);
    }
}
