// Stand-in for the engine's Java client library (see README): not the real one.

package com.dorvilix.splus;

import java.rmi.Remote;
import java.rmi.RemoteException;

// ****************************************************************************
// ClientObjectFactory
// Client-side object that the engine calls back over RMI
// ****************************************************************************

public interface ClientObjectFactory
  extends Remote
{
  // The engine is ending the session
  void serverShutdown() throws RemoteException;
}

// end of file
