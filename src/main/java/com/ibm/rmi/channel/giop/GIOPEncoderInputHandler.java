/*
 * Supplies per-thread input handlers that decode GIOP message data through either a CDR reader or
 * an IDR reader, chosen at construction. getHandler looks at the buffer handler's connection and
 * ORB to pick the encoding, returns the calling thread's cached instance, and sets it to mode 1.
 * The remaining methods pass straight through to the chosen reader. Because an instance is reused
 * by its thread, each use attaches data with setDataHandler and detaches it with unsetDataHandler,
 * as MessageReader does.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.BufferHandler;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.jtc.orb.nio.IDRInputHandler;
import com.ibm.jtc.orb.nio.SimpleBufferHandler;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.util.PartnerVersionUtil;

public class GIOPEncoderInputHandler extends EncoderInputHandler {
	
	static final private String CLASS = GIOPEncoderInputHandler.class.getName();
	
    public GIOPEncoderInputHandler(boolean cdrMode) {
	if (cdrMode)
	    reader = new GIOPCDRInputHandler(this);
	else
	    reader = new GIOPIDRInputHandler(this);
    }

    /**
     * One CDR-mode handler per thread, created on the first get; getHandler may replace it.
     */
    static private final ThreadLocal jtcCDRInputHandler =
    	new ThreadLocal() { 
    	   protected Object initialValue() { 
    	       return new GIOPEncoderInputHandler(true); 
    	   } 
    	}; 

    /**
     * One IDR-mode handler per thread, used only when schema use is agreed with the partner.
     */
    static private final ThreadLocal jtcIDRInputHandler = 
    	new ThreadLocal() { 
    	    protected Object initialValue() { 
    		return new GIOPEncoderInputHandler(false); 
    	    } 
    	}; 

    public static GIOPEncoderInputHandler getHandler(SimpleBufferHandler bufferHandler) {
    	Trc.begin(CLASS, "getHandler");
    	GIOPEncoderInputHandler handler = null;
    	boolean inUseSchemaEnabled = false;
    	short partnerExtended = 0;
    	if (bufferHandler.getConnection() != null) {
    		partnerExtended = bufferHandler.getConnection().getPartnerExtended();
            if (bufferHandler.getORB() instanceof ORB) {
            	boolean localSchemaEnabled = bufferHandler.getORB().isSchemaEnabled();
               	// A partnerExtended of 0 or -1 rules out the IDR path; otherwise both the local
               	// ORB flag and PartnerVersionUtil must agree. A null connection or a non-ORB
               	// instance leaves the flag false, so the CDR handler is used.
               	if (partnerExtended == 0 || partnerExtended == -1)
               		inUseSchemaEnabled = false;
               	else
               		inUseSchemaEnabled = (localSchemaEnabled && 
               				PartnerVersionUtil.isUseSchemaEnabled(partnerExtended));
            }
        }
        if (inUseSchemaEnabled) {
            handler = (GIOPEncoderInputHandler) jtcIDRInputHandler.get();
        }
        else {
            handler = (GIOPEncoderInputHandler) jtcCDRInputHandler.get();
            // If the CDR slot holds an IDR-backed handler, a new CDR handler replaces it for this
            // thread.
            if (handler.reader instanceof IDRInputHandler) {
                handler = new GIOPEncoderInputHandler(true);
                jtcCDRInputHandler.set(handler);
            }
        }
        
        // The mode is set on every fetch because the same instance serves each message its thread
        // reads.
        handler.setMode((byte) 1);
        
        Trc.complete(handler.reader, CLASS, "getHandler");
        return handler;
    }

    public int alignAndCheck(int numBytes, int align) {
	return reader.alignAndCheck(numBytes, align);
    }
    public int alignAndCheck(Aligner aligner, int numBytes, int align) {
	return reader.alignAndCheck(aligner, numBytes, align);
    }
    public byte read_octet() {
	return reader.read_octet();
    }
      
    public void unsetDataHandler() {
	reader.unsetDataHandler();
    }

    public BufferHandler setDataHandler(BufferHandler handler) {
        // Reset the mode after attaching the new data handler.
    	BufferHandler rh = super.setDataHandler(handler);
        setMode((byte) 1);
    	return rh;
    }
}
