/*
 * Reads GIOP messages from a TCP virtual connection and hands each one to the channel plugin for
 * routing. Bytes arrive through tcpContext reads, either synchronously inside retrieveData or
 * later through the complete and error callbacks, and are appended to buffers, with bytesAvailable
 * holding their total. startReading loops: getJustOneMessage cuts one whole message off the front,
 * readGIOPMessage passes it through the plugin, and dealWithMessage parses it into a context and
 * routes it as a request or reply. Reading can move to a pool thread through
 * handleNextMessageEarly and run, after which the current thread stops; read or parse failures
 * release the buffers and close the connection.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadContext;
import com.ibm.CORBA.channel.giop.GIOPReadSchedulingPolicy;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.jtc.orb.iiop.IIOPInputHandler;
import com.ibm.jtc.orb.iiop.MessageHandler;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.MessageErrorMessage;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolRepositoryManager;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

/**
 * Reads GIOP messages from a TCP connection.
 * Incoming bytes are sliced into single GIOP messages, each of which is
 * passed through the channel plugin and then routed as a request or reply.
 * Reading of the next message can be handed to a thread pool thread.
 */
public class MessageReader extends GIOPReadContext implements NextMessageHandler,
								     Runnable									     {
	
	static final private String CLASS = MessageReader.class.getName();

    // Minimum size requested for each TCP read buffer.
    private final int bufferSize;

    // Number of bytes in the GIOP header.
    private static final int GIOP_HDR_LEN = 12;
    /**
     * Shared zero-length array meaning nothing is buffered; emptying it has no effect, so it can
     * be passed to emptyBufferArray freely.
     */
    private static WsByteBuffer[] EMPTY = new WsByteBuffer[0];
    private static WsByteBuffer[][] EMPTY_SPARES = {EMPTY};

    // We have a one-to-one mapping of connection to virtual connection.
    private VirtualConnection virtualConnection;
    // storage for TCPReadRequestContext
    private TCPReadRequestContext tcpContext;

    // ThreadPool used to read the next message in another thread.
    private ThreadPool threadPool;
    /**
     * Null selects the framework's default pool in getThreadPool.
     */
    private String threadPoolName;

    // Plugin that processes incoming GIOP messages and routes them.
    private final GIOPChannelPlugin giopPlugin;
    // GIOP connection for a given TCP connection (both directions).
    private final GIOPConnection giopConn;
    // ORB taken from the channel configuration, used to create message contexts.
    private ORB orb;

    // byte array to store GIOP header
    private final byte[] giopHeaderBytes = new byte[GIOP_HDR_LEN];

    // storage for incomplete messages
    private WsByteBuffer[][] spareBufferArrays = EMPTY_SPARES;
    /**
     * Unconsumed received data in arrival order; getJustOneMessage and grabNewBuffers always
     * assign EMPTY or a new array, never null.
     */
    private WsByteBuffer[] buffers = spareBufferArrays[0];        // not null
    /**
     * Sum of the bytes held in buffers; getJustOneMessage compares it with the header length and
     * with header plus body to decide whether more must be read.
     */
    private int bytesAvailable = 0;

    // set to true if this is a server TCP connection - false if a client TCP connection
    private final boolean isServer;
    
    // used when tracing incoming messages
    private final TransportConnection transport;


    /**
     * Only stores references; no read starts until readFirstMessage. The ORB and buffer size are
     * read from the channel config once, here.
     */
    MessageReader(VirtualConnection vc,
		  TransportConnection transport,
		  TCPReadRequestContext rc,
		  GIOPConnection conn,
		  GIOPChannelConfig ichanCfg,
		  GIOPChannelPlugin plugin,
		  String threadPoolName,
		  boolean isServer)
    {
	this.virtualConnection = vc;
	this.transport = transport;
	this.tcpContext = rc;
	this.giopConn = conn;
	this.orb = ichanCfg.getOrb();
	this.threadPoolName = threadPoolName;
	this.giopPlugin = plugin;
	this.isServer = isServer;
	this.bufferSize = ichanCfg.getBufferSize();
    }

    /**
     * Takes one complete GIOP message from the buffered bytes, passes it
     * through the plugin and deals with the result.
     * @return true if more data should be read in this thread
     */
    private boolean readGIOPMessage() throws Exception {
    	// Returns false when the message is incomplete and a read callback is pending, when the
    	// connection was closed, or when dealWithMessage moved reading to another thread; true
    	// keeps startReading looping on this thread.
    	Trc.begin(CLASS, "readGIOPMessage:209");
    	boolean readRequired = true;

    	try {
    		// If the message hasn't been fully received yet, then
        	// the call to getJustOneMessage will return null.
    		WsByteBuffer[] message = getJustOneMessage();

    		if (message == null) {
    			Trc.complete("waiting for partial message, readRequired=false", CLASS, "readGIOPMessage:216");
    			return false;
		}

    		Trc.info("Got whole message ", Trc.array(message), " : ", Trc.hex(message), CLASS, "readGIOPMessage:220");

    		WsByteBuffer[] handled_message = null;
    		try {
    			// The plugin may return the same array, a replacement array, or null when nothing
    			// is left to route.
    			handled_message = giopPlugin.processIncomingMsg(giopConn, message);
    		} catch (CloseConnectionMessageException cce) {
    			// Received GIOPCloseConnection message
    			giopConn.markCloseConnection(cce);
    			// Returning false here stops the loop with no read outstanding on the closed
    			// connection.
    			giopConn.closeConnection(cce);
    			Trc.complete("Received GIOPCloseConnection", " - closing down connection", CLASS, "readGIOPMessage:230");
    			return false;
    		}

    		if (handled_message == message) {
    			Trc.info("Plugin returned same array.", CLASS, "readGIOPMessage:235");
    		} else {
    			Trc.info("Plugin returned different array ", Trc.array(handled_message), " : ", Trc.hex(handled_message), CLASS, "readGIOPMessage:239");
    		}

    		if (handled_message != null) {
    			// If dealWithMessage hands reading to a pool thread it returns false and this
    			// thread stops.
    			readRequired = dealWithMessage(handled_message, giopConn, transport, giopPlugin, this, getOrb(), isServer);
    		} else {
    			Trc.info("Nothing to do for this message", CLASS, "readGIOPMessage:247");
    		}

    		Trc.complete("readRequired=", Trc.str(readRequired), CLASS, "readGIOPMessage:252");
    		return readRequired;
    	} catch (GIOPVersionException gvex) {
    		Trc.ffdc(gvex, CLASS, "readGIOPMessage:254");
    		// The sender gets a MessageError before the exception goes up to startReading's
    		// caller, which then closes the connection.
    		sendGIOPExceptionMessage(gvex);
    		throw gvex;
    	}
    }

    /**
     * Parses one message into a context, lets the plugin process it, and routes it; returns
     * whether the calling thread should keep reading. The next counter gives up to three chances
     * to hand reading to another thread. With the LATE policy next starts at Integer.MAX_VALUE and
     * never reaches 0, so no handoff happens and true is returned; otherwise next is 0 and the
     * first check calls handleNextMessageEarly at once.
     */
    private static boolean dealWithMessage(WsByteBuffer[] message,
					   GIOPConnection gconn,
					   TransportConnection transport,
					   GIOPChannelPlugin plugin,
					   NextMessageHandler nmh,
					   ORB orb,
					   boolean isServer)
	throws Exception
    {
        Trc.begin1(Trc.array(message), CLASS, "dealWithMessage:299");
	final int NEVER_HAND_OFF = Integer.MAX_VALUE;
	int next = (plugin.getGiopReadSchedulingPolicy() == GIOPReadSchedulingPolicy.LATE) ? NEVER_HAND_OFF : 0;
	// If handleNextMessageEarly returns -1 (dispatched), next becomes -2 and -3 at the later
	// checks and the result is false. If it returns 0 (dispatch failed), next is 0 again and the
	// next check retries; after three failures next is 0 and the result is true.
	if (next-- == 0) {
	    next = nmh.handleNextMessageEarly();
	}
	boolean routeOutbound = true;
	GIOPMessageContext context = null;
	GIOPMessageContext newContext = null;
	Message m = null;
	try {

		try {

			// This will reconstruct the message from the byte buffers.
			context = MessageReader.createGIOPMessageContext(orb, gconn.getConnection(), message);
	    
			// Second handoff chance, reached only if the earlier call returned 0, once the context
			// has been built.
			if (next-- == 0) {
				next = nmh.handleNextMessageEarly();
			}

			// Keep the message for its type, size and request id.
			m = (Message) context.getMessage();

			byte[] msgBytes = WsByteBufferUtils.asByteArray(((GIOPMessageContextBase) context).getMessageBody());
			// The recorded size is the length of the body bytes taken from the context.
			m.setSize(msgBytes.length);

			// Communication tracing dumps those same body bytes with the transport connection as
			// the source.
			if (gconn.isCommTraceEnabled()) {
				Trace.dump(Utility.getMessage("Trace.inComing"),
							true, true,
							msgBytes, msgBytes.length, 0, transport);
			}

		} catch (GIOPVersionException gvex) {
			// These handlers only log. The rethrown exception lands in the outer catch below and
			// is not propagated out of this method.
			Trc.warn(gvex, CLASS, "dealWithMessage:342");
			throw gvex;
		} catch (IOException ioe) {
			Trc.warn(ioe, CLASS, "dealWithMessage:346");
			throw ioe;
		}

		// Save the context of the first message of type 1 on the connection.
		if (!gconn.isPostInitialRequestContexts() && (m.getType() == 1)) {
			// Stored once per connection, for the first message whose type is 1.
			gconn.setPostInitialRequestContexts(context);
	    }
	    
	        try {
		    if (context.getServiceContexts() != null) {
				// Service contexts are consumed only when the message carries them.
				gconn.consumeServiceContexts(context);
	        }
		    // An UnsupportedOperationException from either step is ignored, so processing still
		    // goes on to the plugin.
		    if (context.getSendingContextBytes() == null) {
			    // fall back to the connection's code base reference
			    ((GIOPMessageContextBase) context).setSendingContextBytes(gconn.getCodeBaseRefBytes());
		    }
	        } catch (UnsupportedOperationException e) {
	    	    // ignored
	        }

		// Let the plugin process the message context.
		newContext = plugin.processIncomingContext(gconn, context);
	    
	    } catch (Exception ex) {
	    	// Any failure above blocks routing. A server sends an exception response only when the
	    	// request was parsed into a context and expects a response; a client reports the error
	    	// to the plugin under the reply's request id, provided the message was parsed far
	    	// enough to have one.
	    	Trc.warn(ex, CLASS, "dealWithMessage:372");
	    	routeOutbound = false;
	    	if (isServer) {  // the Request was erroneous; an error response is sent
	    					 // only if a response is expected.
	    		if (context != null && context.isResponseExpected()) {
	    			gconn.sendExceptionResponse(ex, context, -1);
	    		}
	    	}
	    	else { // the Response was erroneous
	    		if (m != null) {
	    			plugin.routeErrorResponse(gconn, m.getRequestId(), ex);
	    		}
	    	}
	    }

	    // Request the next message be read before routing.
	    if (next-- == 0) {
	    	// Third and last handoff chance, taken before routing so the next message can be read
	    	// while this one is routed.
	    	next = nmh.handleNextMessageEarly();
	    }

	    if (routeOutbound) {
	    	// A null context from the plugin means nothing is routed.
	    	if (newContext != null) {
	    		// isServerMode decides whether the context is routed as an incoming request or as
	    		// an incoming reply.
	    		if (gconn.isServerMode(newContext, true)) {
	    			plugin.routeIncomingRequest(gconn, newContext);
	    		} else {
	    			plugin.routeIncomingReply(gconn, newContext);
	    		}
	    	}
	    }
	    // next >= 0 means no dispatch succeeded (0 after a failed attempt, or still very large
	    // under LATE), so the caller keeps reading; a successful dispatch leaves it negative.
	    final boolean readRequired = next >= 0;
	    Trc.complete("readRequired=", Trc.str(readRequired), CLASS, "dealWithMessage:403");
	    return readRequired;
    }

    /**
     * Helper method to create a GIOP message context.
     * @param orb
     * @param connection
     * @param message
     * @return message context
     * @throws Exception
     */
    public static GIOPMessageContext createGIOPMessageContext(ORB orb, Connection connection, WsByteBuffer[] message) throws Exception
    {
		// Process the GIOP message
		MessageHandler handler = new MessageHandler(orb, connection, message);
    	
    	// getHandler also sets the handler's mode
    	GIOPEncoderInputHandler input_handler =
    		GIOPEncoderInputHandler.getHandler(handler);
			
    	// Set the data handler so that the header can be read.
		input_handler.setDataHandler(handler);
			         
		// Now try to create the proper message type.
		Message msg = GIOPMessageContextBase.createMessage(input_handler, message);

		// Read the message body.
		handler.setMessage(msg);
		// The thread-local encoder is detached once the header has yielded the message, since the
		// same handler serves later messages on this thread.
		input_handler.unsetDataHandler();
		// The body is read through a new IIOPInputHandler over the same MessageHandler.
		IIOPInputHandler ho_handler = new IIOPInputHandler(handler);
		msg.read(ho_handler);

		// The buffers left in the handler after the body read become the data of the returned
		// context.
		WsByteBuffer[] outputBuffers =
			ho_handler.getBufferHandler().getBuffers();

		// Detach the data handler from the reader.
		ho_handler.getReader().unsetDataHandler();
		return msg.createMessageContext(outputBuffers);
	}
    
    /* -----------------------------------------------------------------------*/
    // NextMessageHandler methods
    public int handleNextMessageEarly() {
    	// Returns -1 when this reader was queued on the pool, where its run method continues
    	// reading. Returns 0 when the pool refused the task or could not be found, so the calling
    	// thread keeps reading.
    	int toBeReturned = 0;
    	Trc.begin(CLASS, "handleNextMessageEarly:468");
    	
    	try {
    		ThreadPool tp = getThreadPool();
    		// Dispatch a thread to carry on reading messages.
	    
    		int threadsAllocated = tp.execute(this);
    		// An execute result of 0 counts as dispatched; any other value counts as a failed
    		// dispatch.
    		if (threadsAllocated == 0) {
    			// Dispatched: reading continues in the pool thread
    			toBeReturned = -1; 
    			Trc.complete(CLASS, "handleNextMessageEarly:473");
    		} else {
    			Trc.fail("Thread dispatch failed", CLASS, "handleNextMessageEarly:475");
    		}
    			

    	} catch (ChannelException cex) {
    		Trc.fail(cex, CLASS, "handleNextMessageEarly:478");
    	}
    	return toBeReturned;
    }
    /* -----------------------------------------------------------------------*/

    

    // Assumes target is big enough to start at targetOffset and not overrun.
    private void arrayDuplicate(WsByteBuffer[] source, int source_offset, WsByteBuffer[] target, int target_offset, int num)
    {
        // Callers size target exactly: getJustOneMessage copies counter + 1 entries into
        // returnBufs and the remaining entries into rest.
        assert source.length >= source_offset + num;
        assert target.length >= target_offset + num;

        for (int i = 0; i < num; i++) {
        	target[target_offset + i] = source[source_offset + i].duplicate();
        }
    }

    // Check size of buffers, and if there is more than one complete message,
    // only return the first one.
    // Returns null if there are not yet enough bytes for a complete message.
    private WsByteBuffer[] getJustOneMessage() throws IOException	{
    	Trc.info(Trc.str(bytesAvailable), " bytes available", CLASS, "getJustOneMessage:532");
    	// With fewer than 12 bytes held, only the missing header bytes are requested; for example,
    	// with 5 held this calls retrieveData(7). A false result means a read callback will resume
    	// the loop later.
    	if (bytesAvailable < GIOP_HDR_LEN) {
    		// Try to pull enough bytes for the GIOP header.
    		if (!retrieveData(GIOP_HDR_LEN - bytesAvailable)) {
				Trc.info(Trc.str(GIOP_HDR_LEN - bytesAvailable), " bytes not available for header yet", CLASS, "getJustOneMessage:538");
    			return null;
			}
		}

    	int msgSize;
    	// Handle the size of the message
    	if (buffers[0].remaining() < GIOP_HDR_LEN) {
    		peekBuffersInto(buffers, this.giopHeaderBytes);
    		msgSize = GIOPUtil.msgSize(this.giopHeaderBytes);
    	} else {
    		assert buffers[0].remaining() >= GIOP_HDR_LEN;
    		msgSize = GIOPUtil.msgSize(buffers[0]);
    	}
		Trc.info("buffers=", Trc.array(buffers), ", msgSize=", Trc.str(msgSize), CLASS, "getJustOneMessage:550");

    	// The size field excludes the 12 header bytes, so a full message needs 12 + msgSize bytes.
    	if (bytesAvailable < GIOP_HDR_LEN + msgSize) {
    		// Get the whole body
    		if (!retrieveData((GIOP_HDR_LEN + msgSize) - bytesAvailable)) {
    			Trc.info(Trc.str((GIOP_HDR_LEN + msgSize) - bytesAvailable), " bytes not available for body yet", CLASS, "getJustOneMessage:558");
    			return null;
    		}
    	}

    	// Now, subdivide the buffers that we hold into the next message that
    	// we can process, and the remainder.

    	WsByteBuffer[] returnBufs;

    	// Exact fit: the whole array is handed over and buffers goes back to EMPTY.
    	if ((GIOP_HDR_LEN + msgSize) == bytesAvailable) {
    		// We can return the whole array and not keep any work for later
    		returnBufs = buffers;
    		buffers = EMPTY;
    		bytesAvailable = 0;

    	} else {
    		// We will only return part of the array and must keep track of the rest.
    		// Incrementing through the array until we hit the buffer that the limit
    		// for the message occurs at.
    		int counter = 0;
    		// Subtracts each buffer's remaining count until offset falls inside buffer counter.
    		// Example with remaining 8, 20 and 10 (38 bytes) and msgSize 10: offset 22 becomes 14
    		// at counter 1, and the loop stops because 14 is not above 20.
    		int offset = GIOP_HDR_LEN + msgSize;
    		int decrement_amount = buffers[counter].remaining();

    		while (offset > decrement_amount) {
    			offset = offset - decrement_amount;
    			counter++;
    			decrement_amount = buffers[counter].remaining();
    		}

    		// Set the returned array to be exactly as big as it needs to be.
    		returnBufs = reserveBufferArray(counter + 1);
    		arrayDuplicate(buffers, 0, returnBufs, 0, counter + 1);

    		// Set the remainder of the array
    		int restAfter = buffers.length - returnBufs.length;
    		WsByteBuffer[] rest;
    		// When the message ends on a buffer boundary (with msgSize 16, offset 20 equals the 20
    		// remaining), the remainder is just the later buffers, here one buffer of 10 bytes.
    		if (offset == decrement_amount) {
    			rest = new WsByteBuffer[restAfter];
				arrayDuplicate(buffers, counter + 1, rest, 0, restAfter);
  			} else {
  				// Otherwise the boundary buffer is split. In the msgSize 10 example, the slice
  				// taken from position 14 becomes rest[0] with the other 6 bytes, and flip sets the
  				// returned buffer's limit to 14 and its position to 0.
  				rest = new WsByteBuffer[restAfter + 1];
  				returnBufs[counter].position(offset);
		  		rest[0] = returnBufs[counter].slice();
  				returnBufs[counter].flip();
  				arrayDuplicate(buffers, counter + 1, rest, 1, restAfter);
			}    		
            // empty buffers since the remainder has been duplicated
            emptyBufferArray(buffers);
			buffers = rest;
			// In the msgSize 10 example this drops bytesAvailable from 38 to 16, the 6 + 10 bytes
			// now in rest.
			bytesAvailable = bytesAvailable - (msgSize + GIOP_HDR_LEN);
		}				
    	return returnBufs;
    }

    // Reserve a buffer array
    private WsByteBuffer[] reserveBufferArray(int length) {
        return new WsByteBuffer[length];
    }

    // Empty (but do NOT release) an array : future calls to this buffer array
    // should have no effect
    private void emptyBufferArray(WsByteBuffer[] bufArray) {
        Arrays.fill(bufArray, null);
    }

    // Release a buffer array and empty it : future calls to this buffer array
    // should have no effect
    private void releaseBufferArray(WsByteBuffer[] bufArray) {
        WsByteBufferUtils.releaseBufferArray(bufArray);
        emptyBufferArray(bufArray);
    }

	// ------------------- ReadCallback ---------------------//
    //-----------------------------------------------------------------------

    /**
     * @return the GIOP connection
     */
    public TCPConnectionContext getInterface() {
	return giopConn;
    }

    /**
     * This callback is used to notify the application that the read
     * has completed.
     *
     * @param vc
     * @param rrc
     */
    public void complete(VirtualConnection vc, TCPReadRequestContext rrc)  {
		// Runs on the TCP callback after an asynchronous read: it closes the read state, appends
		// the filled buffers, and resumes the message loop. Failures close the connection instead
		// of propagating.
		Trc.begin(CLASS, "complete:719");
		postRead();
		grabNewBuffers();
		try {		
		    startReading();
		} catch (Exception e) {
			Trc.warn(e, CLASS, "complete:731");
		    handleReadError(e);
		}
		Trc.complete(CLASS, "complete:735");
    }
    
    /**
     * This callback is used to notify the application that an
     * error has occurred and the read has failed.
     *
     * @param vc
     * @param rrc
     * @param ioe
     */
    public void error(VirtualConnection vc,
		      TCPReadRequestContext rrc,
		      IOException ioe)
    {
		// No further read is issued: buffers are released and the connection is closed.
		Trc.warn("VC=", vc, " TCP read=", rrc, ioe.toString(), CLASS, "error:747");
		postRead();
		handleReadError(ioe);
    }

	// -------------- End of Callback methods -----------------//
	// --------------------------------------------------------//
	
    protected void readFirstMessage() throws Exception {
		// Takes any buffers the TCP context already holds before the first loop. Unlike the
		// callbacks, a failure is rethrown to the caller after the connection is closed.
		grabNewBuffers();
		try {
			startReading();
		} catch (Exception e) {
			Trc.warn(e, CLASS, "readFirstMessage:766");
			handleReadError(e);
			throw e;
		}
    }
    
    private void startReading() throws Exception {
		// Keeps going until reading must stop. With nothing buffered it asks for a header's worth
		// of bytes; otherwise it processes one message. Each return leaves a pending read whose
		// callback calls complete, a pool thread that took over, or a closed connection.
		do {
			if (bytesAvailable == 0) {
				if (! retrieveData(GIOP_HDR_LEN)) return;
			} else {
				boolean readRequired = readGIOPMessage();
				if (!readRequired) return;
			}
		} while (true);
    }

    // Copies bytes from the buffers into dest without moving the buffer positions.
    private static void peekBuffersInto(WsByteBuffer[] buffers, byte[] dest) {
    	assert buffers != null;
    	assert dest != null;
    	// Precondition: the buffers together hold at least dest.length bytes, which
    	// getJustOneMessage ensures for the 12 header bytes. For example, with 5 and 20 remaining
    	// it takes 5 bytes and then 7.
    	final int target = dest.length;
    	int readCount = 0;
    	int bufferPointer = 0;

    	while (true) {
    		int readStep = Math.min(target - readCount, buffers[bufferPointer].remaining());

    		// Restoring the position leaves the header in place for the later message parse.
    		int oldPosn = buffers[bufferPointer].position();
    		buffers[bufferPointer].get(dest, readCount, readStep);
    		buffers[bufferPointer].position(oldPosn);

    		readCount += readStep;
    		if (readCount == target) { return; }
    		bufferPointer++;
    	}
    }

    /* retrieve the specified number of bytes
     *  returns true if all requested bytes are available; in this case bytesAvailable and buffers have been updated
     *  returns false if the desired number of bytes are not yet available, in which case this object
     *   will be called back when the read completes
     * @throws IOException
     */
    private boolean retrieveData(int numBytes) throws IOException {
		Trc.begin1("numBytes=", Trc.str(numBytes), CLASS, "retrieveData:833");
		boolean result = true;
		
		// A zero or negative request returns true without reading.
		if (numBytes <= 0) {
			Trc.complete("Nothing to do!", CLASS, "retrieveData:836");
		} else {
			// A refused read permission throws IOException here, before any read is issued.
			preRead(numBytes);

			// A null result means the bytes are not here yet and complete or error will be called
			// later; otherwise they already sit in the TCP context and are taken at once.
			if (tcpContext.read(numBytes, this, false, -1) == null) {
				// thread will be notified on completion or error
				result = false;
				Trc.complete("no more bytes yet - call me back later", CLASS, "retrieveData:844");
			} else {
				postRead();
				// If the synchronous read left no buffers, false is returned and the caller stops
				// reading in this pass.
				if (!grabNewBuffers()) {
					result = false;
					Trc.complete("bytes not available unexpectedly", " - workaround for a TCPChannel bug", CLASS, "retrieveData:851");
				} else
					Trc.complete("bytes were available", CLASS, "retrieveData:855");
			}
		}
		return result;
    }

    /**
     * Register interest in N number of bytes with a forced callback.
     *
     * @param numBytes
     */
    protected void retrieveDataLater(int numBytes) throws IOException {
		// Uses forced callback, so the return value of read is not used; the data is taken in
		// complete or error.
		Trc.info("requested callback: numBytes=", Trc.str(numBytes), CLASS, "retrieveDataLater:870");
		preRead(numBytes);
		tcpContext.read(numBytes, this, true, -1);
    }

	// ----------------------- TCP --------------------------//	
	//-----------------------------------------------------------------------    
    
    private void preRead(int numBytes) throws IOException {
		// This needs to be done before each TCP read takes place.
		// Acquire permission from VirtualConnection and deal with error case.
		if (!virtualConnection.requestPermissionToRead())
		    throw new IOException("request to read failed");
		
		// Get enough for the configured buffer size, or what we asked for, whichever is bigger.
		int maxSize = Math.max(bufferSize, numBytes);
		
		// Need to clear out the TCP's buffers so it knows to get new buffers.
		tcpContext.setBuffers(null);
		
		// Asks for at least the configured size; for example, with bufferSize 8192, a request for
		// 12 allocates 8192 and a request for 20000 allocates 20000.
		tcpContext.setJITAllocateSize(maxSize);
	}

    /**
     * Called after every read, synchronous or through a callback, before its buffers are taken or
     * released.
     */
    private void postRead() {
    	// Mark the read as done on the virtual connection.
		virtualConnection.setReadStateToDone();
    }

    /**
     * Appends the TCP context's newly read buffers to buffers and adds their byte count to
     * bytesAvailable; returns false when the context has none.
     */
    private boolean grabNewBuffers() {
    	Trc.begin(CLASS, "grabNewBuffers:925");
    	WsByteBuffer[] newBuffers = tcpContext.getBuffers();
		WsByteBuffer[] oldBuffers = buffers;

		if (newBuffers == null || newBuffers.length == 0) {
			Trc.complete("nothing to do", CLASS, "grabNewBuffers:929");
			return false;
		} else { 
			Trc.info("new buffers retrieved: ", Trc.array(newBuffers), CLASS, "grabNewBuffers:934");

			// The filled buffers are flipped for reading before lengthOf counts them.
			WsByteBufferUtils.flip(newBuffers);
			
			// Add these bytes to our bytes
			if (bytesAvailable != 0) {
				// For example, 5 bytes held in one buffer plus 2 new buffers of 30 bytes each
				// gives a 3-entry buffers array and bytesAvailable 65.
				bytesAvailable = bytesAvailable + WsByteBufferUtils.lengthOf(newBuffers);
				Trc.info("adding ", Trc.str(newBuffers.length), " new buffers to existing ", Trc.str(buffers.length), CLASS, "grabNewBuffers:943");
				buffers = reserveBufferArray(oldBuffers.length + newBuffers.length);
                System.arraycopy(oldBuffers, 0, buffers, 0, oldBuffers.length);
				Trc.info("Copied ", Trc.array(oldBuffers), " into ", Trc.array(buffers), " now working on ", Trc.array(newBuffers), CLASS, "grabNewBuffers:959");
				System.arraycopy(newBuffers, 0, buffers, oldBuffers.length, newBuffers.length);
			} else {
				// take over TCP buffer length
				bytesAvailable = WsByteBufferUtils.lengthOf(newBuffers);
                buffers = reserveBufferArray(newBuffers.length);
                System.arraycopy(newBuffers, 0, buffers, 0, newBuffers.length);
			}
			Trc.info("Copied ", Trc.array(newBuffers), " into ", Trc.array(buffers), CLASS, "grabNewBuffers:976");
			// The buffers now live in the local array;
			// empty just the old arrays here, not the components.
			emptyBufferArray(oldBuffers);
			emptyBufferArray(newBuffers);
			Trc.complete("buffers.length=", Trc.str(buffers.length), " bytesAvailable=", Trc.str(bytesAvailable), CLASS, "grabNewBuffers:981");
			return true;
		}
    }

	// --------------------- PLUGIN -------------------------//
	//-----------------------------------------------------------------------

    /**
     * @return Returns the ORB.
     */
    private ORB getOrb() {
		return orb;
    }

	// ---------------------- THREADPOOL ------------------//
	//-----------------------------------------------------------------------

    private ThreadPool getThreadPool() throws ChannelException {
		
		// Resolved on first use and then cached. A named pool must exist in the repository; with
		// no name the framework default is used. A missing pool throws ChannelException, which
		// handleNextMessageEarly turns into 0, so reading stays on the current thread.
		Trc.begin1(threadPool, CLASS, "getThreadPool:1000");
		
		// Looked up once and then cached.
		if(threadPool == null) {
	
			ChannelFramework framework = ChannelFrameworkFactory.getChannelFramework();
	
			if (threadPoolName != null) {
				threadPool = ThreadPoolRepositoryManager.getThreadPoolRepository().getThreadPool(threadPoolName);
				if (threadPool == null) {
					// Fail with this ThreadPool name.
					String message = threadPoolName + " not found";
					Trc.warn(message, CLASS, "getThreadPool:1020");
					throw new ChannelException(message);
				}
			} else {
				// If no ThreadPool name was given, try to get the default.
				threadPool = framework.getDefaultThreadPool();
				
				if (threadPool == null) {
					String message = "default ThreadPool not found";
					Trc.warn(message, CLASS, "getThreadPool:1031");
					throw new ChannelException(message);
				}
			}
		}
	
		Trc.complete(threadPool, CLASS, "getThreadPool:1037");
		return threadPool;
    }
    
	// ---------------------- ERROR ---------------------//
	//-----------------------------------------------------------------------
    
    private void handleReadError(Exception e) {
		// Buffers are released before the close so the reader holds no received data once the
		// connection is closed.
		releaseBuffers();
		giopConn.closeConnection(e);
    }

    private void releaseBuffers() {
		// Release both the local buffers and any still held by the TCP context.
		if (buffers != null)
		    releaseBufferArray(buffers);
		// Buffers still held by the TCP context, for example from a read whose result was never
		// taken, are released as well.
		WsByteBuffer[] doubleCheckBuffers = tcpContext.getBuffers();
		if (doubleCheckBuffers != null)
		    WsByteBufferUtils.releaseBufferArray(doubleCheckBuffers);
    }
    
    // If we couldn't understand the GIOP message being sent to us
    // inform the sender by sending a MessageError message.
    private void sendGIOPExceptionMessage(GIOPVersionException gvex)
    {
	// The output stream is built inside doPrivileged, using the reader's ORB.
	IIOPOutputStream outputStream = 
	    (IIOPOutputStream) 
	    AccessController.doPrivileged(new PrivilegedAction() {
		    public Object run() {
			return new IIOPOutputStream(getOrb(), null);
		    }
		});

        // The MessageError message is built from the highest GIOP major and the ORB's maximum GIOP minor.
        outputStream.setMessage(new MessageErrorMessage(Message.HighestGIOPMajor,
                               getOrb().getMaxGIOPMinor()));
	try {
	    // A write failure is only logged; readGIOPMessage still rethrows the version exception,
	    // and that leads to the connection being closed.
	    outputStream.writeTo((MessageWriter) giopConn.getWriteInterface());
	}
	catch (IOException ioe) {
		// Could not write GIOP MessageError back to the sender
		Trc.ffdc(ioe, CLASS, "sendGIOPExceptionMessage:1089");
	}
    }

    // continue reading messages in a thread pool thread
    public void run() {
	// Entry point for the pool thread queued by handleNextMessageEarly. It runs the same loop that
	// complete resumes, and any exception closes the connection.
	Trc.begin(CLASS, "run:1098");
	try {
		startReading();
		Trc.complete(CLASS, "run:1101");
	} catch (Exception e) {
		Trc.fail(e, CLASS, "run:1103");
	    handleReadError(e);
	} 
    }
}
