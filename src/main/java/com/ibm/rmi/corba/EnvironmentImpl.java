/*
 * Holds the exception of a dynamic invocation, as org.omg.CORBA.Environment defines: set by the
 * request, read by the caller, cleared on demand.
 */
package com.ibm.rmi.corba;

public class EnvironmentImpl extends org.omg.CORBA.Environment
{
    private Exception exception;

    public Exception exception()
    {
        return exception;
    }

    public void exception(Exception except)
    {
        this.exception = except;
    }

    public void clear()
    {
        exception = null;
    }
}
