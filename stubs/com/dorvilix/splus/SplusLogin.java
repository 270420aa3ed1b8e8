// Stand-in for the engine's Java client library (see README): not the real one.

package com.dorvilix.splus;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

// ****************************************************************************
// SplusLogin
// Opens a session on the stand-in SplusServer found in the RMI registry at
// host:rmiPort
// ****************************************************************************

public class SplusLogin
{
  public static class SplusLoginException
    extends Exception
  {
    public SplusLoginException(String msg) { super(msg); }
  }

  public static class SplusLoginFatalException
    extends Exception
  {
    public SplusLoginFatalException(String msg) { super(msg); }
  }

  // The server's login, bound in its registry under NAME
  public interface Server
    extends Remote
  {
    String NAME = "SplusServer";

    SplusSession login(String username, String password,
                       String workingDirectory)
      throws IOException, SplusLoginException;
  }

  public SplusSession newSession(String host, String username,
                                 String password, int rmiPort,
                                 String workingDirectory, String xDisplay,
                                 String prompt, String script, String[] args)
    throws SplusLoginException, SplusLoginFatalException
  {
    Server server;
    try
      { server = (Server)LocateRegistry.getRegistry(host, rmiPort).lookup(Server.NAME); }
    catch (RemoteException | NotBoundException e)
      {
        throw new SplusLoginFatalException("No server at " + host + ":" +
                                           rmiPort + " (" + e + ")");
      }

    try
      { return server.login(username, password, workingDirectory); }
    catch (IOException e)
      {
        throw new SplusLoginFatalException("Login at " + host + ":" +
                                           rmiPort + " failed (" + e + ")");
      }
  }
}

// end of file
