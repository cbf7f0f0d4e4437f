/*
 * Hands an incoming GIOP message on a channel connection to the ORB's input processing. It wraps
 * the connection and message context in a MessageHandler, picks an input handler by message type,
 * and lets the connection drive that handler. The orb field is the shared state: the constructor
 * sets it from the argument map and setORBForChain may replace it. processCall uses whichever
 * value was stored last, so setORBForChain must run before processCall for its choice to take
 * effect.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPChannelHelper;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.iiop.ClientResponseHandler;
import com.ibm.jtc.orb.iiop.IIOPInputHandler;
import com.ibm.jtc.orb.iiop.MessageHandler;
import com.ibm.jtc.orb.iiop.ServerRequestHandler;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPImpl;
import com.ibm.rmi.iiop.ORB;

import java.util.Map;

/**
 * Hands GIOP channel messages over to the ORB for processing.
 */
public class ORBChannelHelper {

	// A helpful class reference.
	private static final String CLASS = ORBChannelHelper.class.getName();

	// Key under which the ORB is found in the constructor's argument map.
	public static String ORB = "ORB";

	private GIOPImpl giopImpl;

	/**
	 * Null until the constructor or setORBForChain sets it; processCall hands it to every
	 * MessageHandler it builds.
	 */
	private ORB orb = null;

	/**
	 * @param args Optional data elements passed in.
	 */
	protected ORBChannelHelper(final Map args) {
		// A map with no entry under the ORB key leaves the field null, and a value of another type
		// fails the cast here.
		orb = (ORB) args.get(ORB);
	}

	/**
	 * Timeout processing.
	 * 
	 * A timeout value of 0 is turned into -1.
	 * @param in Input timeout value.
	 * @return int Processed value.
	 */
	protected int getTimeout(int in) {
		// Only zero is remapped, so 0 becomes -1 while 5000 stays 5000 and a negative input passes
		// through unchanged.
		return (in == 0 ? -1 : in);
	}

	/**
	 * @return ORB
	 */
	protected ORB getOrb() {
		return orb;
	}

	/**
	 * @return the ORB registered for the JVM, or null
	 */
	private ORB getORBForJVM() {
		return GIOPChannelHelper.getOrb();
	}

	/**
	 * Uses the JVM's ORB, or else the ORB registered for the key's virtual connection factory.
	 * @param key
	 */
	protected void setORBForChain(GIOPConnectionKey key) {
		// Overwrites any ORB given to the constructor; a JVM-wide ORB always wins over the
		// per-factory one.
		orb = getORBForJVM();
		if(orb == null) {
			// Falls back to the ORB registered under the name of the key's virtual connection
			// factory; if that is also null, the field stays null and only a warning is traced.
			orb = GIOPChannelHelper.getOrb(key.getVirtualConnectionFactory().getName());
			if(orb == null) {
				Trc.warn("ORB not set for ", key.toString(), CLASS, "setORBForChain:133");
			}
		}
		else {
			Trc.info("ORB for JVM ", key.toString(), CLASS, "setORBForChain:138");
		}
	}

	/**
	 * Process a call by handing the message to an input handler fitting its type.
	 * 
	 * @param conn        Connection receiving the data.
	 * @param connCtx     Connection context.
	 * @param msgCtx      Message context.
	 * @throws Exception
	 */
	protected void processCall(final Connection conn,final GIOPConnectionContext connCtx,final GIOPMessageContext msgCtx) throws Exception
	{
		Trc.info("connCtx=", connCtx, " msgCtx=", msgCtx, " conn=", conn, CLASS, "processCall:158");

		// Built with the current orb field, so an ORB replaced later affects only messages
		// processed afterwards.
		MessageHandler messageHandler = new MessageHandler(orb, conn, msgCtx);

		// Create the input handler.
		IIOPInputHandler inputHandler;
		// Type 0 gets a ServerRequestHandler, type 1 a ClientResponseHandler, and any other type
		// the plain IIOPInputHandler.
		switch (msgCtx.getType()) {
		case 0:
			inputHandler = new ServerRequestHandler(messageHandler);
			break;

		case 1:
			inputHandler = new ClientResponseHandler(messageHandler);
			break;

		default:
			inputHandler = new IIOPInputHandler(messageHandler);
			break;
		}

		// The codebase reference bytes are optional; an UnsupportedOperationException is swallowed
		// so the message is still processed below.
		try {
			// Ignore if unsupported.
			inputHandler.setCodeBaseRefBytes(msgCtx.getSendingContextBytes());
		}
		catch (UnsupportedOperationException e) {
		}

		conn.processInput(inputHandler);
	}
}
