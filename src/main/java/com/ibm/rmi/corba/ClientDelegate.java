/*
 * Acts as the client-side delegate for one remote object reference. It holds the reference's IOR,
 * builds requests against a chosen target, sends them, and turns each reply into a result stream,
 * an exception or a retry. createRequest picks its target in this order: the retry IOR saved for
 * this thread by an earlier RemarshalException, then the located IOR, then the original IOR. It
 * builds the request either directly, with an optional locate and bounded retries, or through the
 * workload-management plugin, which selects and replaces targets. invoke runs client interceptors
 * and reads service contexts, then resends in place or throws RemarshalException so the stub
 * rebuilds the request. is_a, non_existent and get_interface_def are remote calls built on the
 * same path. setOrb must follow unmarshal so the plugin and locate settings can see the IOR.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientDelegate extends ClientSubcontract 
    implements com.ibm.CORBA.iiop.ClientSubcontract
{

    /**
     * Fully qualified class name passed to every Trc call as the location tag.
     */
    private static final String CLASS = ClientDelegate.class.getName();

    /**
     * Assigned by setOrb and the source of the ClientGIOP, streams, interceptor manager and retry
     * settings; every request path depends on it being set.
     */
    protected ORB orb;
    /**
     * Original IOR from unmarshal; marshal, is_equivalent, hash and toString use it, and
     * createRequest falls back to it when the located target fails.
     */
    protected IOR ior;
    /**
     * Current target when no WLM plugin is active; it starts equal to ior and is replaced by
     * location-forward replies and by locate results.
     */
    protected IOR locatedIOR;

    // used in invoke to retry a request once with old-style repository IDs
    // when a MARSHAL exception with minor code 0 is received
    // 0: first try
    // 1: retrying with old-style repository IDs
    // 2: no further retries
    private int suidRetry;

    /**
     * Non-null only when the ORB supplied a plugin and its initialize accepted this IOR; while it
     * is set, the current target lives in piCurrent instead of locatedIOR.
     */
    private WLMPlugin WLMClient = null;
    /**
     * Assigned at the same moment WLMClient is accepted, so every WLM branch can dereference it;
     * it stores the per-delegate target through getIOR and setIOR.
     */
    private CurrentImpl piCurrent;
    
    /**
     * When true, the next request creation first sends a locate through ClientGIOP, and invoke
     * hands any retry back as a RemarshalException; locate clears it.
     */
    private boolean needLocateRequest = false;
    /**
     * Becomes true once a locate answers with an IOR equivalent to the one asked about; while
     * true, no new locate is ever armed.
     */
    private boolean isDirect = false; 

    // isACache is used to cache the is_a repository ids, and isATrues[] and isAFalses[] are
    // indices into isACache of Strings representing whether or not servers' ObjectImpls are
    // of certain types.  When is_a(repid) is called, first, we check the primary
    // repository ID in the IOR and the repository IDs of the stub.  If any of them
    // equals the repid, then we return true.  Second, we look
    // for the string in the isATrues array, the set of servers that are of true interfaces.
    // Third, we look for the string in the isAFalses set of servers that are of false
    // interfaces.  And last, we check the server.
    //
    // isATrues and isAFalses dynamically resize in increments of 50%.
    private static Vector isACache = new Vector();
    /**
     * Indices into the shared isACache for type ids this delegate's server answered true; only the
     * first numTrues slots are meaningful.
     */
    private int[] isATrues = new int[10];
    private int numTrues = 0;
    /**
     * Same layout as isATrues but for false answers, counted by numFalses.
     */
    private int[] isAFalses = new int[10];
    private int numFalses = 0;

    // synchronization objects for adding to [isATrues] and [isAFalses], respectively
    private Object syncObjectTrue = new Object();
    private Object syncObjectFalse = new Object();

    /**
     * PMI Plug-in
     */
    private PMIPlugin       pmiServer;

    /**
     * Maps a thread to the request whose resend invoke handed back through RemarshalException;
     * createRequest removes the entry on the same thread to carry the retry count and target
     * forward.
     */
    private Hashtable threadCache= new Hashtable(1);
    /**
     * Upper bound on retries per request, read from the ORB by setRetries; zero until setOrb runs.
     */
    private int requestRetriesCount = 0;
    /**
     * Pause in milliseconds before a retry; zero or less means no pause.
     */
    private int requestRetriesDelay = 0;
    
    /**
     * Superclass toString text captured at construction, so trace entries name the delegate
     * independently of this class's toString, which returns the stringified IOR.
     */
    private final String traceThis= super.toString();

    // states of the request creation loop in _createRequest_WLM
    private static final int REQUEST = 0;
    private static final int HANDLE_EXCEPTION = 1;
    private static final int END = 2;

    /**
     * Cause recorded by the private createRequest when building a request fails; the public
     * createRequest attaches it to the TRANSIENT it throws when both targets fail.
     */
    private Throwable initial_Cause = null;
            

    /**
     * Returns the original IOR rather than the located one, so a reference passed on still names
     * the initial target.
     */
    public IOR marshal()
    {
        return ior;
    }


    /**
     * Resets both IORs and isDirect but leaves the plugin, locate flag and retry settings alone;
     * setOrb reads those from the ORB afterwards.
     */
    public void unmarshal(IOR ior)
    {
        this.ior = ior;
        this.locatedIOR = ior;
        isDirect = false;
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                      "unmarshal:286", "ior and locatedIOR=",
                                      ior==null?null:ior.stringify(), ior);
    }


    /**
     * Same value as marshal: the IOR given to unmarshal.
     */
    public IOR getInitialIOR()
    {
        return ior;
    }


    /**
     * Get the ior for this object, consulting the WLM Plugin if present.
     *
     * @return An IOR.  If the WLM plugin had one, that is what is returned.
     * Otherwise, it is the ior that has been set.
     */
    public final IOR locatedIOR()
    {
        // Under WLM the plugin-managed target in piCurrent takes priority; if it holds nothing for
        // this delegate, the locatedIOR field answers instead.
        IOR rc = null;

        if(null != WLMClient) {

            rc = piCurrent.getIOR(this);
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                          "locatedIOR:317", "<piCurrent.getIOR", rc);
        }
        if (rc == null)
          rc = locatedIOR;

        return rc;
    }


    /**
     * Stores the ORB, then wires the WLM plugin and the locate setting, which happens only when an
     * IOR is present. PMI and retry settings are read in every case.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;

        Trc.begin(CLASS, "setOrb (ORB):342");

        // Without an IOR there is nothing for the plugin to accept and nothing to locate, so both
        // steps are skipped.
        if (ior != null)
        {
			// ***
			// Obtain the WLMClient plugin, if present, and call its
			// initialize method.  If it does not accept this IOR
			// (returns false), the plugin is discarded and not used.
			// ***
            if(null == this.WLMClient)
            {
                // The plugin is fetched only once per delegate; a second setOrb keeps the existing
                // one and just traces that fact.
                this.WLMClient = orb.getWLMPlugin();
                if(null != this.WLMClient)
                {
                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis, "setOrb (ORB):358",
                                                  ">WLMClient.initialize");
                    // initialize decides whether the plugin manages this reference; on acceptance
                    // piCurrent is fetched so later WLM branches can use it, and on refusal the
                    // plugin is dropped.
                    if(this.WLMClient.initialize(this, this.ior))
                        this.piCurrent = orb.getInterceptorManager().getPICurrent();
                    else
                        this.WLMClient = null;

                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis, "setOrb (ORB):372",
                                                  "<WLMClient.initialize", this.piCurrent);
                }
            } else
            {
                ORBRas.orbTrcLogger.trace(4104L,
                                          traceThis, "setOrb (ORB):386",
                                          "WLMClient already initialized");
            }


            //*************************************************************
            // Only look to see whether we need to issue a locate request
            // if the locatedIOR does not specify direct.
            //*************************************************************
            if (!isDirect)
              needLocateRequest = orb.getLocateRequest();
        }

        /*
         * Get the PMI Server
         */
        this.pmiServer = orb.getPMIServer();

        // Retry limits are always refreshed from the newly set ORB, with or without an IOR.
        setRetries();

        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit(4100L,
                                     traceThis, "setOrb (ORB):405");
    }

    /**
     * Copies both retry settings from the ORB; the ORB must already be set.
     */
    private final void setRetries() {
        requestRetriesCount = this.orb.getRequestRetriesCount();
        requestRetriesDelay = this.orb.getRequestRetriesDelay();
    }

    /**
     * Each pass of the loop sends the request, lets interceptors see the outcome, then computes
     * retryIor. A null retryIor ends the call and returns the response. Otherwise the request is
     * resent in place via reInvoke, or, when it must be rebuilt, handed back to the caller through
     * RemarshalException.
     */
    public ClientResponse invoke(ClientRequest request)
        throws RemarshalException
    {
        // Holds whatever the send threw, so intercept can pass it to interceptors and rethrow it,
        // or replace it with whatever an interceptor throws.
        Throwable splitException = null;
        ClientResponse response = null;
        ClientRequestImpl clientRequest = (ClientRequestImpl) request;
        // Once set, the retry decision below always chooses RemarshalException, because the
        // request has to be marshalled again with the new addressing.
        boolean isNeedsAddressingMode = false;

        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                                      "invoke:442");

        // Retries are done by request.reInvoke or through RemarshalException

        while (true) {
            // BEGIN WLM

            // ***
            // If this delegate has a WLMClient objects,
            // then the "postInvoke" mechanism on that
            // object will be called.  If we get
            // a system exception, then we will
            // "handleRemoteException" in some cases.
            // ***

            IOR retryIor = null;
            splitException = null;
    
            // The outer try turns a ForwardRequest from intercept into a retry target and gives
            // SystemExceptions one more chance to be retried.
            try {

                try {
                    // Anything this call raises is treated exactly like a failure from
                    // request.invoke: caught, kept and passed to the interceptors.
                    clientRequest.throwCachedException();
                    response = request.invoke();
                } catch (Throwable t) {
                    // Ignore exception here in case an interceptor works around it
                    splitException = t;
                    // Every throwable except ThreadDeath is held back here; intercept decides
                    // later whether and how it propagates.
                    ORBRas.orbTrcLogger.trace(4104L, traceThis,
                                              "invoke:459", "Caught Throwable_1", t);
                    if( t instanceof ThreadDeath )
                        throw (ThreadDeath)t;
                }
    
                // Note we pass the exception in case the interceptor works around it
                intercept(request, response, splitException);

                // A one-way call has no reply to inspect, so it skips service contexts, forwarding
                // and retries; under WLM only postInvoke is reported before returning null.
                if (request.isOneWay()) {
                    // ***
                    // oneways do not need to worry about "poststart"
                    // or "postComplete"
                    // ***
    
                    if(null != this.WLMClient)
                    {
                        // postInvoke receives the target currently recorded for this delegate in
                        // piCurrent.
                        IOR trgIor = piCurrent.getIOR(this);
                        if( ORBRas.isTrcLogging )
                            ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                      "invoke:475", ">WLMClient.postInvoke", trgIor);
                        this.WLMClient.postInvoke(this, trgIor);
                    }


                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.exit(4100L,
                                                 traceThis, "invoke:485", "one-way");
                    return null;
                }
                // END WLM
    
                // may set up input stream converters
                consumeServiceContexts(response);

		// Without the channel framework, a connection is marked as past its initial request
		// contexts after the first normal reply. A normal reply is one with no forward, no
		// addressing-mode demand, no system exception (or one completed COMPLETED_YES), and a
		// non-bootstrap IOR.
		if (!orb.useChannelFramework()) {		
		  try {
		    // This cast throws if the response is not an IIOPInputStream; the catch below absorbs
		    // that and skips the marking.
		    Connection conn = ((IIOPInputStream)response).getConnection();
		    if (((conn != null) && 
			 (! conn.isPostInitialRequestContexts()))) {
		      // These are the required conditions:
		      if (! response.isLocationForward() && !((ClientResponseReader)response).isNeedsAddressingMode() && 
			  (!response.isSystemException() || (response.getSystemException().completed == CompletionStatus.COMPLETED_YES)) &&
			  !this.ior.isBootstrap()) {
			// We received the response to our first "normal" request.
			// Initial Request contexts ARE now available for this connection
			conn.setPostInitialRequestContexts();
		      }
		    }
		  } catch (Throwable t) {
		    // Ignore exception in case throwable object does not contain a connection
		    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:516", "Caught Throwable_2", t);
		    // As in the send step, only ThreadDeath escapes; any other problem here leaves the
		    // connection unmarked.
		    if( t instanceof ThreadDeath )
		      throw (ThreadDeath)t;
		    
		    // else tolerate possibly erroneous cast and continue normally
		  }
		}
    
                // A location forward redirects this retry and every later call. The new IOR goes
                // into piCurrent under WLM, otherwise into locatedIOR.
                if (response.isLocationForward())
                {
                    retryIor = response.getForwardedIOR();
                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                  "invoke:531", "isLocationForward to",
                                                  retryIor==null?null:retryIor.stringify(), retryIor);

                    if(null != WLMClient) {
                        if( ORBRas.isTrcLogging )
                            ORBRas.orbTrcLogger.trace(8208L,
                                                      traceThis, "invoke:541",
                                                      ">piCurrent.setIOR");
                        piCurrent.setIOR(this, retryIor);
                    }
                    else
			  this.locatedIOR = retryIor;
                } else if (((ClientResponseReader)response).isNeedsAddressingMode()) {
                    // indicate in the connection that the other side needs addressing mode sent,
                    // then use locatedIOR to resend the request
                    ((IIOPInputStream)response).getConnection().setAddressingDisposition (((ClientResponseReader)response).getAddressingDisposition());

                    // The connection records the addressing disposition the server asked for, and
                    // the retry goes to the current located target.
                    isNeedsAddressingMode = true;
                    retryIor = locatedIOR(); 

                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                  "invoke:559", "isNeedsAddressingMode",
                                                  retryIor);

                } else if (response.isSystemException()) {
                    // ***
                    // Invoke the "handleRemoteException" on this delegate's
                    // WLMClient.  If it throws an exception or returns null,
                    // the response is returned.  If it returns a non-null IOR,
                    // then we re-set the ior in the PICurrent and re-invoke.
                    // ***
    
                    SystemException currentSystemException = response.getSystemException();

                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                  "invoke:568", "isSystemException",
                                                  currentSystemException.toString());

                    // Without WLM, a system exception is retried only under the retry limit and
                    // only when exceptionIsRetryable accepts it, and always against the original
                    // ior. For example, with requestRetriesCount 2, the third retryable failure is
                    // returned inside the response.
                    if (null == this.WLMClient)
                    {
                        // WLM not present

                        if (request.getRetryCount() < requestRetriesCount &&
                            exceptionIsRetryable(currentSystemException))
                        {
                            // Counting on the request itself lets the limit span both in-place
                            // resends and remarshals, because createRequest copies the count into
                            // the rebuilt request.
                            request.incRetryCount();
                            retryIor = ior;
                            // determine locateRequest again for next ior
                            if (ior != null && !isDirect)
                                needLocateRequest = orb.getLocateRequest();
                            // The pause happens before the loop resends, so a delay of 500 holds
                            // this thread for half a second per retry.
                            if (requestRetriesDelay > 0) {
                                if( ORBRas.isTrcLogging )
                                    ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                              "invoke:644", "Sleeping: Delay(" +
                                                                  requestRetriesDelay + ")");
                                _CDSleep(requestRetriesDelay);
                            }
                        }

                    } else
                    { // WLM present
                        // Under WLM the plugin decides. An exception from the plugin or a null IOR
                        // ends the call with the failed response; a non-null IOR becomes the new
                        // target in piCurrent and the loop retries.
                        IOR trgIor = piCurrent.getIOR(this);

                        if( ORBRas.isTrcLogging )
                            ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                      "invoke:579", ">WLMClient.handleRemoteException", trgIor);
                        try {
                            retryIor = this.WLMClient.handleRemoteException(this, trgIor, currentSystemException);
                        } catch (Exception ex) {
                            if( ORBRas.isTrcLogging ) {
                                ORBRas.orbTrcLogger.exception(4104L, traceThis,
				    "invoke:592", ex);
                                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                                         "invoke:596");
                            }
                            return response;
                        }

                        if( ORBRas.isTrcLogging )
                            ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                      "invoke:605", "<WLMClient.handleRemoteException",
                                                      retryIor==null?null:retryIor.stringify(), retryIor);
                        if (null == retryIor)
                        {
                            if( ORBRas.isTrcLogging )
                                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                                         "invoke:615");
                            return response;
                        } else
                        {
                            if( ORBRas.isTrcLogging )
                                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                          "invoke:622", ">piCurrent.setIOR", retryIor);
                            piCurrent.setIOR(this, retryIor);
                        }
                    }

                }
            } catch (ForwardRequest e) {

                /*
                 *  Check if a client interceptor has forwarded the request.
                 *  We receive a ForwardRequest from rethrowing a pending exception
                 *  after processing the client-side response interceptors.
                 */

                if( ORBRas.isTrcLogging )
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis, "invoke:658", e.toString());

                // An interceptor's ForwardRequest redirects only this retry. Unlike a
                // location-forward reply, it does not update locatedIOR or piCurrent.
                retryIor = orb.objectToIOR(e.forward);

                if( ORBRas.isTrcLogging )
                    ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                              "invoke:666", "ForwardRequest to",
                                              retryIor==null?null:retryIor.stringify(),
                                              retryIor);

            } catch (SystemException ex) {
                // if we get here during a connect-time 1229124368 exception, we want to retry
                Trc.warn(ex, CLASS, "invoke:671");
                // A SystemException thrown out of sending or interception is retried against the
                // original ior only if it is a COMM_FAILURE with this particular minor code and
                // the retry limit allows; no delay or locate re-arming happens on this path.
                if( request.getRetryCount() < requestRetriesCount &&
                    ex instanceof COMM_FAILURE &&
                    ((COMM_FAILURE)ex).minor == 1229124368)
                {
                    request.incRetryCount();
                    retryIor = ior;
                }
                else
                {

                    // Without WLM, every other thrown system exception propagates to the caller
                    // unchanged.
                    if (null == this.WLMClient)
                        throw ex;

                    IOR trgtIor = piCurrent.getIOR(this);
                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                  "invoke:685", ">WLMClient.handleRemoteException", trgtIor);

                    // Here the plugin is not guarded: an exception it throws propagates, and a
                    // null answer rethrows the original exception.
                    retryIor = WLMClient.handleRemoteException(this, trgtIor, ex);
                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                  "invoke:696", "<WLMClient.handleRemoteException",
                                                  retryIor==null?null:retryIor.stringify(), retryIor);

                    if(retryIor == null)
                        throw ex;
                    else
                        piCurrent.setIOR(this, retryIor);
                }
            }
    
            // A null retryIor means no retry was chosen, whether the reply succeeded or carries an
            // exception for the caller to map.
            if( retryIor == null )
            {
                if( null != WLMClient ) {
                    IOR trgIor = piCurrent.getIOR(this);
                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                  "invoke:754", ">WLMClient.postInvoke", trgIor);
                    WLMClient.postInvoke(this, trgIor);
                }

                if( ORBRas.isTrcLogging )
                    ORBRas.orbTrcLogger.exit(4100L,
                                             traceThis, "invoke:763");

                // this was a normal return
                return response;
            }

            // Instead of resending the request here, a RemarshalException makes the
            // caller create and marshal the request again in these cases:
            
            if ( needLocateRequest // a locate request is needed first to find out
                 // whether the target object has moved

                 || isNeedsAddressingMode // conn marked for addr mode

                // or marshalling of this request was started but did not complete
                || !clientRequest.isMarshalComplete()

                // or the large request was fragmented and we sent at least
                // one fragment
                || clientRequest.isFragmentable() && clientRequest.isFirstFragSent())
            {
                // The target and the request itself are parked under the current thread, so the
                // createRequest the stub calls next resumes with this retry count and IOR.
                request.setRetryIOR(retryIor);
                threadCache.put(Thread.currentThread(), request);
                throw new RemarshalException();
            }

            // reInvoke resends the already-marshalled request to retryIor, and the next loop pass
            // handles its reply.
            request.reInvoke(retryIor);
        }
    }

	/**
	 * Stub entry point for a request built by createRequest. It runs the invoke loop, then maps
	 * the reply: one-way calls return null, system exceptions and user exceptions are thrown, and
	 * normal replies are returned as the input stream to read results from.
	 */
	public InputStream invoke(org.omg.CORBA.Object self, OutputStream out)
        throws ApplicationException, RemarshalException
    {
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                                   "invoke:800", self==null?null:self.getClass(), out==null?null:out.getClass());

        // out must be the ClientRequest that createRequest returned; any other OutputStream fails
        // this cast.
        ClientRequest request = (ClientRequest)out;

        ClientResponse response = this.invoke(request);

        // Collect PMI metrics 
        if ( pmiServer != null ) {
            //BEGIN Collect request marshalling duration metric
            long requestEnd = System.currentTimeMillis();
            // The duration is measured after invoke returns, minus the start time set in
            // createRequest; a start of 1000 and an end of 1250 report 250 milliseconds.
            pmiServer.postRequestMarshalling( 
                requestEnd - request.getMarshalStartTime() );
            //END Collect request marshalling duration 
        }


        // One-way requests release their buffer here because no reply stream is handed back.
        if (request.isOneWay())
        {
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                         "invoke:821", "one-way");
            ((ClientRequestImpl) out).releaseBuffer();
            return null;
        }

        // System exceptions never return normally. Depending on the reply they become an
        // UnknownException wrapping a serialized Java throwable, a RemarshalException for the
        // repository-id retry, or the exception itself.
        if (response.isSystemException())
        {
            SystemException exc = response.getSystemException();
            ORBRas.orbTrcLogger.trace(4104L, traceThis,
                                      "invoke:834", "Received SystemException ", exc);

            // The client side receives UnknownExceptionInfo (service context id 9)
            ServiceContext sc = response.getServiceContext(org.omg.IOP.UnknownExceptionInfo.value);
            // This context carries a value-encoded Java throwable. It is decoded with the reply's
            // GIOP version and connection, and it ends up wrapped in an UnknownException.
            if( sc != null ) {
                byte[] contextData = sc.getContextData();

                // The connection may stay null when the response is not an IIOPInputStream; the
                // stream is then built without one.
                Connection conn = null;
                try {
                  conn = ((IIOPInputStream)response).getConnection();
                } catch (Throwable t) {
                  ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:851",
                                            "Caught Throwable ", t);
                  if( t instanceof ThreadDeath )
                    throw (ThreadDeath)t;
                  
                    // else tolerate the possibly erroneous cast and continue
                }

                CDRInputStream uInputStream =
                  com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB)orb, contextData,
                                           contextData.length, conn);
                ((EncoderInputStream) uInputStream).setGIOPVersion(response.getGIOPMajor(),
                                                                response.getGIOPMinor(),
                                                                true);
                ((EncoderInputStream) uInputStream).setMode((byte) 1);
                // The encapsulation opens with its byte-order flag, which has to be consumed
                // before any value can be read.
                uInputStream.consumeEndian();

                // Use serializable to unmarshal the real exception
                Throwable te = null;
                try {
                    // The value read is cast to Throwable, so anything else lands in the catch
                    // below and the plain system exception is thrown instead.
                    te = (Throwable)uInputStream.read_value();
                    if( te != null )
                        ORBRas.orbTrcLogger.trace(4104L, traceThis,
                                                  "invoke:878", "Throwable from UnknownExceptionInfo ", te);

                    // Test if we can add the detail message to the unknown exception
                    String detailMessage = exc.getMessage();
                    // Only a non-empty message from the received system exception replaces the
                    // decoded throwable's own message.
                    if ((detailMessage != null) && (detailMessage.length() > 0)) {
                        // replace the detail message of the unmarshalled exception
                        // with the message of the received system exception
                        setDetailMessage(te, detailMessage);
                    }
                } catch (ThreadDeath td) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis,
                                              "invoke:895", "Caught ThreadDeath", td);
                    throw td;
                } catch (Throwable t) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis,
                                              "invoke:903", "Caught Throwable ", t);
                    // When the embedded exception cannot be decoded, the caller gets the received
                    // system exception rather than an UnknownException.
                    throw exc;
                }

                // te can be null here if read_value returned null; the wrapper is thrown
                // regardless.
                throw new UnknownException(te);
            }

            // retry once if MARSHAL with minor code 0:
            // either old-style name mangled IDs sent to new ORB, or vice versa
            if (exc instanceof MARSHAL &&
                exc.minor == 0 &&
                suidRetry < 2)
            {
              // suidRetry moves from 0 to 1 on the first MARSHAL with minor 0 from a partner that
              // needs old repository ids, and the stub remarshals. Any later one moves it to 2 and
              // throws, for example first remarshal and then a second MARSHAL is thrown as is. The
              // field belongs to the delegate, so once it reaches 2 this retry is never attempted
              // again for this reference.
              PartnerVersion cachedPV = null;

              try {
                // The connection serves as the partner version record, so the partner's major and
                // minor come from what consumeServiceContexts stored on it.
                cachedPV = ((IIOPInputStream) response).getConnection();
              } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L, traceThis,
                                              "invoke:928", ex);
                // cachedPV should remain null
                suidRetry = 2;
              }

              if (cachedPV != null) {
                if ((suidRetry == 0) &&
                    PartnerVersionUtil.useOldRepID(cachedPV.getPartnerMajor(), cachedPV.getPartnerMinor()))
                {
                  suidRetry = 1;  // try to fix exc mismatch
                  throw new RemarshalException();
                } else {
                  suidRetry = 2;  // fix attempt didn't work, force end of retry loop
                }
              }
            }

            // Reached for every system exception not turned into UnknownException or
            // RemarshalException above.
            throw exc;
        } else if (response.isUserException()) {

            // The exception id is peeked without consuming it, and the reply stream is passed on
            // so the stub can unmarshal the user exception itself.
            throw new ApplicationException(response.peekUserExceptionId(),
                                           (InputStream) response);

        // System or User exceptions thrown above
        // so we don't need LocationForward/not_here logic
        }

        // A forwarded reply that reaches the stub makes it rebuild and resend the request.
        if (response.isLocationForward())
            throw new RemarshalException();

        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                     "invoke:956");
        ((ClientRequestImpl) out).releaseBuffer();
        // The response doubles as the stream the stub reads return values from.
        return (InputStream) response;

    }

    /**
     * Copies detailMessage into Throwable's private field by reflection inside a privileged block.
     * Any failure, including a null te, which makes Field.set throw, is only traced, and te keeps
     * its own message.
     */
    private void setDetailMessage(final Throwable te, final String detailMessage) {
        AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    try {
                        Field field = Throwable.class.getDeclaredField("detailMessage");
                        boolean isAccessible = field.isAccessible();
                        field.setAccessible(true);
                        field.set(te, detailMessage);
                        field.setAccessible(isAccessible);
                    } catch (Exception e) {
                        ORBRas.orbTrcLogger.trace(4104L, traceThis,
                                                  "setDetailMessage:982",
                                                  "Caught Exception ", e);
                    }

                    return null;
                }
            }
        );
    }

    /**
     * Runs the client response interception points and decides what escapes afterwards. The
     * pending exception comes from the send failure or else from the reply, and it selects
     * receive_reply, receive_other or receive_exception. An interceptor that throws replaces the
     * pending exception and the points run again. Only exceptions from sending or from
     * interceptors are rethrown; exceptions carried in the reply stay in the response.
     */
    private void intercept(ClientRequest request, ClientResponse response, Throwable splitException)
      throws ForwardRequest 
    {
        InterceptorManager interceptorManager = 
            orb.getInterceptorManager();
        // Without client interceptors the loop is skipped, but a send failure is still rethrown by
        // the code after it.
        if (interceptorManager.haveClientInterceptors()) {

            ClientRequestInfoImpl info =
                ((ClientRequestImpl) request).getClientRequestInfo();
    
            // The reply is attached before any interception point runs, so interceptors can query
            // it even when the send failed and response is null.
            info.setReply(response);
            Throwable currentException = splitException;

            for (;;) {
                // Get the current pending exception
                if( currentException == null && response != null ) {
                    if( response.isSystemException() ) {
                        currentException = response.getSystemException();
                    } else if( response.isUserException() ) {
                        currentException = response.getUserException();
                    } 
                    // else the response is some other kind of reply -- NO_EXCEPTION
                }
    
                try {
                    if( currentException == null ) {
    
                        // A forwarded reply goes to receive_other with no forward object set on
                        // the info.
                        if( response != null && response.isLocationForward() ) {
                            info.setLocationForward(null);
                            interceptorManager.iterateReceiveOther(info);
                        } else {
                            // A one-way request expects no reply, so it gets receive_other rather
                            // than receive_reply.
                            if( request.isOneWay() ) {
                                interceptorManager.iterateReceiveOther(info);
                            } else {
                                interceptorManager.iterateReceiveReply(info);
                            }
                        }
    
                        // Every branch breaks after one pass; the loop repeats only through the
                        // catch below.
                        break;
    
                    } else if( currentException instanceof ForwardRequest ) {
                        // receive_other
                        info.setLocationForward(((ForwardRequest) currentException).forward);
                        // A pending ForwardRequest counts as a redirect, not an error, so
                        // interceptors see it through receive_other.
                        interceptorManager.iterateReceiveOther(info);
                        break;
    
                    } else {
                        // receive_exception
                        info.setException(currentException);
                        interceptorManager.iterateReceiveException(info);
                        break;
    
                    }
    
                    // an exception thrown by an interceptor replaces the pending
                    // exception and the interceptors are run again
    
                } catch (Throwable e) {

                    // Keep a meaningful completion status on a new SystemException
                    if( currentException != null && e instanceof SystemException ) {

                        // A new system exception keeps the completion status of the one it
                        // replaces. For example, TRANSIENT COMPLETED_NO replaced by NO_RESOURCES
                        // gives NO_RESOURCES COMPLETED_NO, while a replaced user exception yields
                        // COMPLETED_YES.
                        if( currentException instanceof SystemException ) {
                            // A received SystemException is translated to a different 
                            // SystemException with the same completion status
                            ((SystemException) e).completed =
                                ((SystemException) currentException).completed;
                        } else if( currentException instanceof UserException ) {
                            // A received UserException is translated to a 
                            // SystemException with completion status COMPLETED_YES
                            ((SystemException) e).completed =
                                CompletionStatus.COMPLETED_YES;
                        }

                    }

                    // Otherwise we just replace that pending exc
                    currentException = e;
                    // Recording the replacement here makes it the exception rethrown once the loop
                    // ends.
                    splitException = e;

                }

            }

        }

        // SystemException is a RuntimeException, so system exceptions pass through unchanged; only
        // checked non-forward throwables get wrapped.
        if( splitException != null ) {
            //  The client must receive a
            //  - RuntimeException or
            //  - a ForwardRequest or
            //  - an UNKNOWN, COMPLETED_MAYBE wrapping any other exception.  

            //  So we only pass through the RuntimeException and ForwardRequest.

            if( splitException instanceof RuntimeException )
                throw (RuntimeException)splitException;
            if( splitException instanceof ForwardRequest )
                throw (ForwardRequest)splitException;

            ORBRas.orbTrcLogger.trace(4104L, traceThis, "intercept:1074",
                                      splitException.toString(), splitException);
            // Wrapped with COMPLETED_MAYBE because it is unknown whether the server ran the
            // operation.
            throw new UNKNOWN("Unexpected exception found while rethrowing "
                              + "pending exception after processing client-side "
                              + "response interceptor: "
                              + splitException.getMessage(),
                              1229127331,
                              CompletionStatus.COMPLETED_MAYBE);

        }
    }

    /**
     * Copies two service contexts from a reply into per-connection partner information. Id 6
     * stores the code-base bytes on the connection. The other id carries an encapsulated ushort
     * stream-format version followed by a packed ulong ORB version. The cast to IIOPInputStream is
     * unguarded here, so a response of another type throws.
     */
    public final void consumeServiceContexts(ClientResponse response)
    {
        ServiceContext[] serviceContext = response.getServiceContextList();

        Connection partnerVersion = ((IIOPInputStream)response).getConnection();

        // when using the channel framework, service contexts are not processed here
        if (partnerVersion != null && orb.useChannelFramework()) {
            // With the channel framework and a known connection, nothing is processed here at all.
            return;
        }

        // Contexts with any other id are ignored.
        for (int i = 0; i < serviceContext.length; i++)
        {
            switch(serviceContext[i].getId())
            {
                case org.omg.IOP.SendingContextRunTime.value : // code base
                {

                    byte[] contextData = serviceContext[i].getContextData();

                    if (partnerVersion != null) {
                        partnerVersion.setCodeBaseRefByteArray(contextData);
                    }

                    break;
                }

                case com.ibm.rmi.iiop.ORB.PARTNER_VERSION_CONTEXT : // max stream format version and partner ORB version
                {
                    byte[] contextData = serviceContext[i].getContextData();
                    CDRInputStream maxStreamFormatVersionData = orb.newInputStream(contextData, contextData.length);
                    // The byte-order flag has to be consumed before the ushort and ulong, which
                    // must be read in that order.
                    maxStreamFormatVersionData.consumeEndian();

                    short maxStreamFormatVersion =
                        maxStreamFormatVersionData.read_ushort();

                    int encodedORBVersion = maxStreamFormatVersionData.read_ulong();

                    // Major and minor are unpacked from the same ulong that is tested for zero
                    // below.
                    short major = PartnerVersionUtil.unpackMajor(encodedORBVersion);
                    short minor = PartnerVersionUtil.unpackMinor(encodedORBVersion);

                    // IIOP reader or IIOP ClientResponse
                    if (response instanceof com.ibm.rmi.iiop.IIOPInputStream) {
                        ((com.ibm.rmi.iiop.IIOPInputStream)response).switchIfSchemaEnabled(
                                maxStreamFormatVersion);
                    }

                    // Without a connection, only the stream's format switch above takes effect.
                    if (partnerVersion != null) {
                        // backward compatibility
                        if (encodedORBVersion == 0x0) {
                            // A packed version of zero is recorded as the ORB11 major with minor 0
                            // instead of the unpacked values.
                            partnerVersion.setPartnerVersion(PartnerVersionUtil.getORB11(), (short)0x0, maxStreamFormatVersion);
                        } else {
                            partnerVersion.setPartnerVersion(major, minor, maxStreamFormatVersion);
                        }
                    }

                    break;
                }
            } // switch
        } // for
    } // consumeServiceContexts


    /**
     * Convenience form with no external DII request.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object _obj,
                                       String operation,
                                       boolean responseExpected) {
        return createRequest(_obj, operation, responseExpected, null);
    }

    /**
     * Builds through WLM or directly and turns any Exception into a null result, so the caller can
     * try another IOR. It records the cause for the final TRANSIENT: a TRANSIENT contributes its
     * cause, if it has one, and any other exception is stored itself.
     */
    private ClientRequest createRequest(org.omg.CORBA.Object _obj, IOR targetIOR, String operation,
                                        boolean responseExpected, Request extReq, boolean retry) {
        ClientRequest request = null;
        // Remember the cause of a failure here so that it can be used as the
        // cause of the TRANSIENT exception thrown when all targets fail
        try {
            if (this.WLMClient != null)
                request = _createRequest_WLM(_obj, targetIOR, operation, responseExpected, extReq, retry);
            else
                request = _createRequest(_obj, targetIOR, operation, responseExpected, extReq);
        } catch (Exception ex) {
            Trc.warn(ex.toString(), " for ", targetIOR, CLASS, "createRequest:1204");
            // reduce the nesting of retriesExhausted exceptions
            if (ex instanceof TRANSIENT) {
                // If the TRANSIENT resulted from a lower level
                // exception, use that as the cause
                Throwable cause = ex.getCause();
                if (cause != null) {
                    initial_Cause = cause;
                }
            } else {
                // Save the non-TRANSIENT exception
                initial_Cause = ex;
            }
            // fall through & return null
        }
        return request;
    }

    /**
     * Chooses the start target, tries it, then falls back to the original ior. Only when both
     * attempts return null is a TRANSIENT thrown, with COMPLETED_NO and the recorded cause
     * attached.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object _obj,
                                       String operation,
                                       boolean responseExpected,
                                       Request extReq)
    {
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                                      "createRequest:1254", _obj==null?null:_obj.getClass(), operation);



        IOR startIOR;
        boolean calledFromReInvoke = false;
        int retryCount = 0;

        // If a request was saved for this thread by invoke before throwing a
        // RemarshalException, this is a retry: continue with its retry count
        // and retry IOR.  Otherwise this is a fresh request using locatedIOR.

        startIOR = locatedIOR;
        // Removing the entry makes a parked retry state apply to exactly one following
        // createRequest on this thread.
        ClientRequest origRequest = (ClientRequest)threadCache.remove(Thread.currentThread());
        if (origRequest != null) { // A request from thread-specific memory
            retryCount = origRequest.getRetryCount() ;
            startIOR = origRequest.getRetryIOR();
            calledFromReInvoke = true;
        }

        // For example, when a forwarded target is down, this returns null and the next step
        // rebuilds against the original ior.
        ClientRequest rv = createRequest(_obj, startIOR, operation, responseExpected, extReq, calledFromReInvoke);

        if (rv == null) {
            Trc.info("retry with ior ", ior, CLASS, "createRequest:1281");
            // retry with original location
            rv = createRequest(_obj, ior, operation, responseExpected, extReq, calledFromReInvoke);
        }

        if (rv == null) {
            TRANSIENT t = new TRANSIENT("initial and forwarded IOR inaccessible", 
                    1229127175,
                    CompletionStatus.COMPLETED_NO);
            if (initial_Cause != null) {
                t.initCause(initial_Cause);
            }
            throw t;
        }

        // Carrying the count over means a request parked after one retry, with a limit of 2, can
        // be retried only once more.
        rv.setRetryCount(retryCount);

        // Collect PMI metrics 
        if ( pmiServer != null ) {
            //BEGIN Collect request marshalling duration metric
            rv.setMarshalStartTime( System.currentTimeMillis() );
            //END Collect request marshalling duration 
        }
        
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                     "createRequest:1308");
        return rv;
    }

    /**
     * Reply release needs no work in this delegate.
     */
    public final void releaseReply(ClientResponse response, String operation, Exception e)
        throws WrongTransaction, SystemException
    {
    }


    public final void releaseReply(org.omg.CORBA.Object self, InputStream in)
    {
    }


    /**
     * Unwraps a DynamicStub to its stub, then compares delegates. The same delegate is equivalent,
     * a delegate of another class never is, and otherwise the original IORs are compared. obj must
     * be a DynamicStub or an ObjectImpl.
     */
    public final boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object obj)
    {
        if( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "is_equivalent:1362",
                                      self==null?null:self.getClass(), obj==null?null:obj.getClass());
        }
        if (obj == null)
        {
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                         "is_equivalent:1371", "false");
            return false;
        }

        ObjectImpl objectImpl =  null;
        if( obj instanceof DynamicStub )
            objectImpl = ((DynamicStub)obj).getStub();
        else
            objectImpl = (ObjectImpl)obj;
        ClientSubcontract other = (ClientSubcontract)objectImpl._get_delegate();
        if (other == this) {
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                         "is_equivalent:1387", "true");
            return true;
        }

        if (other instanceof ClientDelegate == false)
        {
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                         "is_equivalent:1395", "false");
            return false;
        }

        IOR otherIOR = other.marshal();
        boolean rv = ior.isEquivalent(otherIOR);
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                     "is_equivalent:1404", String.valueOf(rv));
        return rv;
    }


    /**
     * Maps the stringified IOR's hashCode into 0..maximum by taking the absolute value modulo
     * maximum+1. For example, hashCode -7 with maximum 4 gives 7 % 5 = 2, and a negative maximum
     * is clamped to 0, so the result is 0.
     */
    public final int hash(org.omg.CORBA.Object self, int maximum)
    {
        final String name = ior.stringify();
        int value = name.hashCode();

        if (maximum < 0)
        {
            maximum = 0;
        }

        if (value < 0) // make the hash code non-negative
        {
            value = -value;
        }

        // if value is 0x80000000 (Integer.MIN_VALUE), after negation it is still 0x80000000

        return value % (maximum + 1);
    }


    /**
     * Duplicating returns the same reference, and release below does nothing, so no reference
     * counting is done.
     */
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
    {
        return self;
    }


    public final void release(org.omg.CORBA.Object self)
    {
    }


    /**
     * Builds a DII request bound to this ORB and target, with no exception or context lists.
     */
    public final Request create_request(org.omg.CORBA.Object self,
                                        Context ctx,
                                        String operation,
                                        NVList arg_list,
                                        NamedValue result)
    {
        return new RequestImpl(orb, self, ctx, operation, arg_list, result, null, null);
    }
  

    public Request request(org.omg.CORBA.Object self, String operation)
    {
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                                      "request:1495", self==null?null:self.getClass(), operation);
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                     "request:1501");
        // A bare DII request: only the operation name is set, and the caller fills in the rest.
        return new RequestImpl(orb, self, null, operation, null, null, null, null);
    }


    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self)
    {
        return orb;
    }


    public final Request create_request(org.omg.CORBA.Object self,
                                        Context ctx,
                                        String operation,
                                        NVList arg_list,
                                        NamedValue result,
                                        ExceptionList exceptions,
                                        ContextList contexts)
    {
        return new RequestImpl(orb, self, ctx, operation, arg_list, result, exceptions, contexts);
    }


    /**
     * Sends the built-in _interface operation and reads an object reference from the reply. A
     * system exception in the reply is thrown, and a RemarshalException repeats the whole call,
     * which picks up the parked retry state.
     */
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                                      "get_interface_def:1559", self==null?null:self.getClass());
        ClientRequest request = createRequest(self, "_interface", false);
        try {
            ClientResponse inv_result = invoke(request);
            if (inv_result.isSystemException())
                throw inv_result.getSystemException();
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                         "get_interface_def:1575");
            return inv_result.read_Object();
        } catch (RemarshalException ex) {
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                          "get_interface_def:1583", ex.toString());
            return get_interface_def(self);
        }
    }

    /**
    * Returns true if the argument repid is found locally.
    */
    protected final boolean is_a_byRepid(org.omg.CORBA.Object self, String repid)
    {
        // self must be an ObjectImpl. The IOR's type id is checked first, then each id the stub
        // declares; no remote call is made.
        String[] repositoryIds = ((ObjectImpl)self)._ids();
        if (repid.equals(ior.getTypeId())) {
            return true;
        }
        for (int i = 0; i < repositoryIds.length; i++)
        {
            if (repid.equals(repositoryIds[i])) {
                return true;
            }
        }
        return false;
    }


    /**
     * Answers locally when possible and goes to the cache or the server only on a miss.
     */
    public boolean is_a (org.omg.CORBA.Object self, String logical_type_id)
    {
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "is_a:1622",
                                      logical_type_id, self==null?null:self.getClass());
        // check the local repository ids first
        if( is_a_byRepid(self, logical_type_id )) {
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                         "is_a:1632", "true");
            return true;
        }

        // local check failed so check the cache or the server
        boolean rv = is_a_byServer(self, logical_type_id);
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                     "is_a:1640", String.valueOf(rv));
        return rv;
    }


    /**
     * isACache is static, so a type id has the same index in every delegate, while each delegate
     * keeps its own true and false index lists. On a cache miss it sends _is_a with the id. A
     * system exception in the reply is thrown without caching, and a RemarshalException restarts
     * from is_a.
     */
    protected final boolean is_a_byServer(org.omg.CORBA.Object self, String logical_type_id)
    {
        // first check the cache to see if the answer is there
        int isACacheIndex = isACache.indexOf(logical_type_id);
        if( isACacheIndex > -1 ) {
            for( int i = 0; i < numTrues; i++ )
                if( isACacheIndex == isATrues[i] ) {
                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(4112L, traceThis,
                                                  "is_a_byServer:1662", "cached true");
                    return true;
                }
            for( int i = 0; i < numFalses; i++ )
                if( isACacheIndex == isAFalses[i] ) {
                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(4112L, traceThis,
                                                  "is_a_byServer:1672", "cached false");
                    return false;
                }
        }

        ClientRequest request = createRequest(self, "_is_a", false);
        request.write_string(logical_type_id);
        try {
            ClientResponse inv_result = invoke(request);
            if (inv_result.isSystemException())
                throw inv_result.getSystemException();

            boolean isa = inv_result.read_boolean();
            // A new id passes index -1, which tells the cache to append it to isACache first.
            addDestStringToCache(logical_type_id, isa, isACacheIndex);
            return isa;
        } catch (RemarshalException ex) {
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                          "is_a_byServer:1700", ex.toString());
            return is_a(self, logical_type_id);
        }
    }

    /**
     * Appends the id to the shared list when it is new, then records its index in this delegate's
     * true or false list under that list's own lock. A full array grows to count*3/2+1, so 10
     * becomes 16, then 25.
     */
    private void addDestStringToCache(String repid, boolean isa, int isACacheIndex) {
        // only update cache if string passed in wasn't in there already
        if (isACacheIndex == -1) {
            isACache.addElement(repid);
            isACacheIndex = isACache.size() - 1;
        }
        if(isa) {
          // add entry to isATrues
          synchronized(this.syncObjectTrue)
          {
            // Growth happens only when the array is exactly full, since entries are appended one
            // at a time.
            if(this.numTrues == this.isATrues.length) {
                // grow the isATrues array
                int[] temp = new int[(this.numTrues * 3/2) + 1];
                System.arraycopy(this.isATrues, 0, temp, 0, isATrues.length);
                this.isATrues = temp;
            }
            // The post-increment stores the index at the old count before raising numTrues.
            this.isATrues[this.numTrues++] = isACacheIndex;
          }
        } else {
          // add entry to isAFalses
          synchronized(this.syncObjectFalse)
          {
            if(this.numFalses == this.isAFalses.length) {
              // grow the isAFalses array
              int[] temp = new int[(this.numFalses * 3/2) + 1];
              System.arraycopy(this.isAFalses, 0, temp, 0, isAFalses.length);
              this.isAFalses = temp;
            }
            this.isAFalses[this.numFalses++] = isACacheIndex;
          }
        }
    }

    /**
     * Sends _non_existent and reads its boolean. OBJECT_NOT_EXIST or OBJ_ADAPTER mean true,
     * whether they arrive in the reply or are thrown while building or sending. A
     * RemarshalException repeats the call, and any other system exception propagates.
     */
    public boolean non_existent(org.omg.CORBA.Object self)
    {
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "non_existent:1759",
                                      self==null?null:self.getClass());
        try {

            ClientRequest request = createRequest(self, "_non_existent", false);
            ClientResponse inv_result = invoke(request);
            // A system exception in the reply is judged here; the rethrow below is caught by the
            // SystemException handler, which applies the same test and throws it again.
            if (inv_result.isSystemException()) {
                SystemException ex = inv_result.getSystemException();
                // If received exception was object not exist, return true.
                if (ex instanceof OBJECT_NOT_EXIST) {

                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                  "non_existent:1775", ex.toString());
                    return true;
                } else if (ex instanceof OBJ_ADAPTER) {

                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                                  "non_existent:1785", ex.toString());
                    return true;
                } else {
                    // Any other system exception, rethrow

                    ORBRas.orbTrcLogger.exception(4104L, traceThis,
                                                  "non_existent:1793", ex);
                    throw ex;
                }
            }
            // normal return - existence check succeeded, so read the result boolean
            // holding existence result.
            boolean rv = inv_result.read_boolean();
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                         "non_existent:1803", String.valueOf(rv));
            return rv;
        } catch (RemarshalException ex) {
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                          "non_existent:1812", ex.toString());
            boolean rv = non_existent(self);
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                         "non_existent:1819", String.valueOf(rv));
            return rv;
        } catch ( SystemException jex ) {
            // Covers exceptions thrown by createRequest or invoke as well as the one rethrown
            // above.
            if( jex instanceof OBJECT_NOT_EXIST ) {
                if( ORBRas.isTrcLogging )
                    ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                              "non_existent:1830", jex.toString());
                return true;
            } else if (jex instanceof OBJ_ADAPTER) {
                if( ORBRas.isTrcLogging )
                    ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                              "non_existent:1840", jex.toString());
                return true;
            }
            // Any other system exception, rethrow
            ORBRas.orbTrcLogger.exception(4104L, traceThis, "non_existent:1848",
                                          jex);
            throw jex;
        }
    }


    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "request:1887",
                                      operation, self==null?null:self.getClass());
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                     "request:1894");

        // The created ClientRequest is the stream the stub marshals arguments into before passing
        // it to invoke.
        return (OutputStream) createRequest(self, operation, !responseExpected);
    }


    public boolean is_local(org.omg.CORBA.Object self)
    {
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "is_local:1919",
                                      self==null?null:self.getClass());
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_local:1926",
                                     String.valueOf(false));
        // Always reports remote, so stubs never take a local shortcut through this delegate.
        return false;
    }


    public boolean isClientCallback()
    {
        // This delegate never marks itself as a client callback.
        return false;
    }

    /**
     * Get code base callback method implementation.
     * @return the target machine's code base url
     */
    public final String get_codebase(org.omg.CORBA.Object self) 
    {
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "get_codebase:1956",
                                      self==null?null:self.getClass());
        // if we've been brought up in a local only environment, the
        // code base was probably never set.  Not setting it here leaves
        // it null, and that is the indication to the ORB that local only semantics
        // is in force
        String codebase = null;
        if (ior != null) {
            codebase = ior.getCodebase();
        }
        if( ORBRas.isTrcLogging )
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
                                     "get_codebase:1969", codebase);
        return codebase;
    }

    /**
     * Get the stringified ior.
     *
     * @return the stringified form of the ior that is associated with this delegate
     */
    public final String toString()
    {
        // Returns null rather than a string when no IOR has been set.
        if (ior != null)
            return ior.stringify();
        return null;
    }

    /**
     * Synchronized, so only the first thread to find needLocateRequest set sends the locate; other
     * threads then get the ior they passed in. isDirect becomes true when the answer is equivalent
     * to the IOR asked about, which stops later re-arming of the locate.
     */
    private final synchronized IOR locate(ClientGIOP cgiop , IOR ior){
        if (needLocateRequest) {
            isDirect = false;
            locatedIOR = cgiop.locate(ior, this);
            isDirect = ior.isEquivalent(locatedIOR);
            needLocateRequest = false;
            return locatedIOR;
        }

        return ior;
    }

    /**
     * Makes up to requestRetriesCount+1 attempts against one IOR, locating it first when needed.
     * For example, a count of 2 allows three attempts. Only a RuntimeException that
     * exceptionIsRetryable accepts leads to another attempt, and the last failure is rethrown.
     */
    private final ClientRequest _createRequest(org.omg.CORBA.Object _obj, IOR ior, String operation,
                                               boolean responseExpected, Request extReq)
    {
        ClientGIOP cgiop = orb.getClientGIOP();
          
        int i = 0; // keep going as long as i <= requestRetriesCount

        while (i <= requestRetriesCount) {

            try {

                if (needLocateRequest) {
                    // The located IOR replaces the parameter, so every later attempt in this loop
                    // uses it.
                    ior = locate(cgiop, ior);
                }
                return cgiop.createRequest(ior, operation, responseExpected, _obj, this, extReq);

            } catch (RuntimeException ex) {

                // The attempt index is checked before retrying, so the final permitted attempt
                // rethrows rather than looping again.
                if (i < requestRetriesCount && exceptionIsRetryable(ex)) {
                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis, "_createRequest:2029",
                                                  ex.toString());
                    // determine locateRequest again for next ior
                    needLocateRequest = (!isDirect && orb.getLocateRequest());

                    // The pause comes before the next attempt and uses the same delay as invoke's
                    // retries.
                    if (requestRetriesDelay > 0) {
                        if( ORBRas.isTrcLogging )
                            ORBRas.orbTrcLogger.trace( 8208L,
                                                       traceThis, "_createRequest:2038", 
                                                       "Sleeping: Delay(" + requestRetriesDelay + ")" );
                        _CDSleep(requestRetriesDelay);
                    }

                    i++;

                } else { // retries exhausted or unretryable exception...

                    if( ORBRas.isTrcLogging )
                        ORBRas.orbTrcLogger.exception(4104L,
                                                      traceThis, "_createRequest:2050", ex);
                    throw ex;

                }

            }

        }

        // only reached if requestRetriesCount is negative
        INTERNAL internal = new INTERNAL("Reached unreachable code: requestRetriesCount=" + requestRetriesCount);
        // With a negative retry count the loop never runs, so no request is built and this
        // INTERNAL is thrown instead.
        ORBRas.orbTrcLogger.exception(4104L, traceThis, "_createRequest:2063", internal);
        throw internal;
    }


    /**
     * Lets the WLM plugin steer request creation. On a first try it asks the plugin for the next
     * target; then it alternates between REQUEST and HANDLE_EXCEPTION until a request is built or
     * the plugin has no alternative. For example, if target A fails with COMM_FAILURE, the plugin
     * picks B, and B succeeds, B's request is returned. If the plugin returns null, the last
     * exception is thrown.
     */
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object _obj, IOR targetIOR,
                                                   String operation, boolean responseExpected,
                                                   Request extReq, boolean retry)

    {
        if (Trc.enabled())
            Trc.begin2("operation=", operation,
                       "targetIOR=", targetIOR.stringify(), CLASS, "_createRequest_WLM:2075");

        IOR startIOR;
        ClientRequest cr = null;
        SystemException exc = null;
        ClientGIOP cgiop = orb.getClientGIOP();
        // The target for this delegate comes from piCurrent, not from the targetIOR parameter.
        startIOR = piCurrent.getIOR(this);
        /*
         *  If we are not retrying (this is the first try for this request),
         *  we need to notify WLM of it, so that it can select the next
         *  server.  We do that by calling WLMClient.getNextTarget.
         */
        if (!retry) {
            // Only a first attempt advances the plugin; a remarshal retry keeps the target that
            // invoke already placed in piCurrent.
            if (startIOR != null) {
                startIOR = this.WLMClient.getNextTarget(this, startIOR);
            } else {
                startIOR = this.WLMClient.getNextTarget(this, this.locatedIOR);
            }

            piCurrent.setIOR(this, startIOR);
        }

        // If startIOR is null, use the target IOR passed in.
        if (startIOR == null)
        {
            // Falls back to the caller's IOR when neither piCurrent nor the plugin supplied one.
            startIOR = targetIOR;
        }

        int state = REQUEST;
        for (; state != END;) {

            int oldState = state;
            // Captured before the switch so HANDLE_EXCEPTION reports the target that just failed
            // to the plugin.
            IOR oldRetryIOR = startIOR;

            try {
                // This try catches SystemExceptions *only*
                switch (oldState) {
                case REQUEST:           // ---------------------------------

                        cr = cgiop.createRequest(startIOR, operation,
                                                 responseExpected, _obj, this, extReq);

                    // Clearing exc means a successful build after earlier failures does not throw
                    // below.
                    exc = null;
                        state = END;
                    break;
                case HANDLE_EXCEPTION:  // ---------------------------------
                        // startIOR is set to null first, so if handleRemoteException throws, the
                        // catch sees null and stops the loop.
                        startIOR = null;
                        startIOR = WLMClient.handleRemoteException(this, oldRetryIOR, exc);

                        if (startIOR == null ) {
                            // no more alternatives, pass on exception
                                state = END;

                        } else
                        {
                            // Each new target re-evaluates the locate, unless an earlier locate
                            // already proved the target direct.
                            this.needLocateRequest =
                                ( !this.isDirect && this.orb.getLocateRequest() );
                            if( this.needLocateRequest )
                            {
                                this.locatedIOR = locate(cgiop, startIOR);
                                startIOR = this.locatedIOR;
                            }
                            piCurrent.setIOR(this, startIOR);       // try again
                            state = REQUEST;

                        }
                    break;
                }
            } catch (SystemException ex) {
                // A failure while building goes to HANDLE_EXCEPTION for the plugin to handle. Only
                // a failure inside the plugin itself, with no new target, ends the loop; a failing
                // locate of a new target loops back with the previous target.
                exc = ex;
                // can't rethrow now, need to let WLM handle the exception
                // thrown by createRequest above
                if (oldState == HANDLE_EXCEPTION && startIOR == null) {
                    state = END;                // WLM has no more alternatives
                } else {
                        state = HANDLE_EXCEPTION;
                }
            }
        } //for

        // cr and exc are never both set here, because a successful build clears exc.
        if (cr == null && exc != null)
            throw exc;
        Trc.complete("operation=", operation, CLASS, "_createRequest_WLM:2147");
        return cr;
    }

    /**
     * An interrupt ends the pause early and is only traced; the retry then goes ahead.
     */
    private void _CDSleep(int delay) {
        try {
            java.lang.Thread.sleep(delay);
        } catch (java.lang.InterruptedException ie) {
            if( ORBRas.isTrcLogging )
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                                          "_CDSleep:2167", "Interrupted Sleep",
                                          ie.toString());
        }
    }

    /**
     * A failure is retryable only if it is a system exception with COMPLETED_NO and is a
     * COMM_FAILURE, TRANSIENT or NO_RESOURCES. For example, a COMM_FAILURE with COMPLETED_MAYBE is
     * not retried, because the server may already have run the operation.
     */
    private static boolean exceptionIsRetryable(RuntimeException ex) {

        return ex instanceof SystemException &&
                ((SystemException)ex).completed == CompletionStatus.COMPLETED_NO &&
                ( ex instanceof COMM_FAILURE || ex instanceof TRANSIENT || ex instanceof NO_RESOURCES );

    }

}
