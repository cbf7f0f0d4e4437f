/*
 * Decides once, during class initialization, whether PackedObject handling may be used, and caches
 * the answer in a public constant. Support needs both a packed version property equal to "2" and
 * the VM's packed-support switch. isPackedObject asks PackedObject about a class only when that
 * cached answer is true.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.oti.vm.VM;

/**
 * Small Utility class to encapsulate PackedObject business logic
 * 
 */
public final class PackedObjectSupportCheck {

    /**
     * Static class name for logging
     */
    private static final String CLASS = PackedObjectSupportCheck.class.getName();

    /**
     * Cached value
     */
    public static final boolean VM_SUPPORTS_PACKEDOBJECT = isPackedObjectSupported() && isPackedBehaviorEnabled();

    /**
     * Determines if PackedObjects are supported by the JVM.
     * 
     * @return true if PackedObject values are supported.
     */
    private static boolean isPackedObjectSupported() {
        boolean result = false;
        final String version = System.getProperty("com.ibm.packed.version");
        // A missing property or any other value counts as unsupported and logs a warning.
        if (version != null && version.equals("2")) {
            result = true;
        } else {
            Trc.warn("VM does not support PackedObjects", CLASS, "isPackedObjectSupported");
        }
        return result;
    }

    /**
     * Determines if the VM has PackedObject behavior enabled.
     * 
     * @return boolean - true if PackedObject behavior is enabled
     */
    private static boolean isPackedBehaviorEnabled() {
        return VM.PACKED_SUPPORT_ENABLED;
    }

    public static boolean isPackedObject(Class c) {
        // Short-circuits, so PackedObject.isPackedClass is never reached when support is off.
        return VM_SUPPORTS_PACKEDOBJECT && PackedObject.isPackedClass(c);
    }

}
