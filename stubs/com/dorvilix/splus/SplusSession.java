// Stand-in for the engine's Java client library (see README): not the real one.

package com.dorvilix.splus;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

// ****************************************************************************
// SplusSession
// A logged-in session on the engine
// ****************************************************************************

public interface SplusSession
  extends Remote
{
  SplusDataResult evalDataQuery(String expr,
                                boolean trimComment,
                                boolean concatLines,
                                boolean chkExprComplete,
                                boolean chkEngineBusy,
                                boolean dontEchoQuery)
    throws RemoteException, SplusIncompleteExpressionException,
           SplusEngineBusyException;

  FileInputStreamProxy getFileInputStream(String path) throws IOException;

  void setClientObjectFactory(ClientObjectFactory factory)
    throws RemoteException;

  void sessionExit(boolean save) throws RemoteException;
}

// end of file
