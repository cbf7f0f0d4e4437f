/*
 * The per-connection state the CDR streams consult while reading and writing values: the
 * negotiated transmission code sets and the partner's SendingContext CodeBase (its IOR and a
 * proxy for looking up value descriptions).
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;

public interface CDRConnection {

    void setCodeBaseRef(IOR codeBaseServerIOR);

    IOR getCodeBaseRef();

    void setCodeSets(int tcsChar, int tcsWChar);

    int getCharCodeSet();

    int getWCharCodeSet();

    CodeBase getFVDCodeBase();

    String getImplementation(String id);

    FullValueDescription getFVD(String id);

    String[] getBases(String id);
}
