/*
 * Wraps one S-PLUS session reached over RMI. Setters collect the login settings, connect opens the
 * session through SplusLogin and registers this object as change listener on a client object
 * factory, and eval and getRemoteFile work on the open session. A null session marks the
 * connection as unusable: eval and getRemoteFile then throw RemoteException, and stateChanged sets
 * the session to null when the factory reports a shutdown by the server. connect, stateChanged,
 * eval, callSplus and getRemoteFile synchronize on the object, so they never run on it at the same
 * time.
 */
import com.dorvilix.splus.FileInputStreamProxy;
import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.SplusEngineBusyException;
import com.dorvilix.splus.SplusIncompleteExpressionException;
import com.dorvilix.splus.SplusLogin;
import com.dorvilix.splus.SplusSession;

import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ****************************************************************************
// SpConnection
// Object that maintains an Splus connection
// ****************************************************************************

public class SpConnection
  implements ChangeListener
{

// ****************************************************************************
// CLASS VARIABLES
// ****************************************************************************

  protected SplusSession m_session = null;
  /**
   * The constructor replaces null with empty, but setFriendlyName stores whatever it is given.
   */
  protected String m_strFriendlyName;
  /**
   * Set by a failed connect and by a server shutdown, and not cleared by a later successful
   * connect.
   */
  protected String m_strLastError = null;

  protected String m_strHost = null;
  protected String m_strUsername = null;
  protected String m_strPassword = null;
  /**
   * 1099 is the standard RMI registry port; connect also restores it when a setter leaves the port
   * null or empty.
   */
  protected String m_strRMIPort = "1099";
  /**
   * These empty defaults go to newSession unchanged unless a setter replaces them, and a null
   * passed to a setter is passed on as null.
   */
  protected String m_strWorkingDirectory = "";
  protected String m_strXDisplay = "";
  protected String m_strPrompt = "";
  protected String m_strScript = "";

// ****************************************************************************
// PUBLIC methods
// ****************************************************************************

  // ***********
  // Constructor
  // ***********

  public SpConnection(String friendlyName)
  {
    m_strFriendlyName = (friendlyName != null) ? friendlyName : "";
  }

  // **************
  // getFriendlyName
  // **************

  public void setFriendlyName(String name)
  {
    m_strFriendlyName = name;
  }

  public String getFriendlyName()
  { return m_strFriendlyName; }

  // ************
  // getLastError
  // ************

  public String getLastError()
  { return m_strLastError; }

  // *******
  // setHost
  // *******

  public void setHost(String host) { m_strHost = host; }

  // ***********
  // setUsername
  // ***********

  public void setUsername(String username) { m_strUsername = username; }

  // ***********
  // setPassword
  // ***********

  public void setPassword(String password) { m_strPassword = password; }

  // ***********
  // setRMIPort
  // ***********

  public void setRMIPort(String port) { m_strRMIPort = port; }

  // **************************
  // setWorkingDirectory
  // **************************

  public void setWorkingDirectory(String wd)
  { m_strWorkingDirectory = wd; }

  // *****
  // setXDisplay
  // *****

  public void setXDisplay(String display) { m_strXDisplay = display; }

  // **********
  // setPrompt
  // **********

  public void setPrompt(String prompt) { m_strPrompt = prompt; }

  // ***********
  // setScript
  // ***********

  public void setScript(String script) { m_strScript = script; }

  // *******
  // connect
  // *******

  protected synchronized boolean connect()
  {
    // An open session counts as success, so settings changed after connecting take effect only
    // after reconnect.
    if (m_session != null)
        { return true; }

    // The three login fields are required; the others fall back to their defaults or are passed on
    // as given.
    boolean rc = m_strHost != null &&
                 m_strUsername != null &&
                 m_strPassword != null;
    if (!rc)
      {
        onConnectFailure("Host, username or password missing");
        return false;
      }

    if (m_strRMIPort == null || m_strRMIPort.length() == 0)
      { m_strRMIPort = "1099"; }
    int port;
    try
    { port = Integer.parseInt(m_strRMIPort); }
    catch (NumberFormatException e)
      {
        onConnectFailure("Invalid RMI port");
        return false;
      }

    // A system property is process-wide, so this setting applies to every session in the JVM, not
    // just this one.
    System.setProperty("splus.client.mode", "true");

    try
    {
        m_session = new SplusLogin().newSession(m_strHost,
                                          m_strUsername,
                                          m_strPassword,
                                          port,
                                          m_strWorkingDirectory,
                                          m_strXDisplay,
                                          m_strPrompt,
                                          m_strScript,
										  new String[] {});
    }
    catch (SplusLogin.SplusLoginException e)
      {
        onConnectFailure(e.getMessage());
        return false;
      }
    catch (SplusLogin.SplusLoginFatalException e)
      {
        onConnectFailure(e.getMessage());
        return false;
      }

    try
    {
      // Registering this object as listener on the factory is what lets a server shutdown reach
      // stateChanged.
      ClientObjFactoryGeneric factory = new ClientObjFactoryGeneric();
      factory.addChangeListener(this);
      m_session.setClientObjectFactory(factory);
    }
    catch (RemoteException e)
    {
      onConnectFailure("Failed to create or register client object factory");
      return false;
    }

    System.out.println("SpConnection \"" + m_strFriendlyName + "\" connected");
    return true;
  }

  protected void onConnectFailure(String msg)
  {
    System.err.println("SpConnection " + m_strFriendlyName + ":");
    System.err.println("\tSplusLogin.newSession failed: " + msg);
    m_strLastError = msg;
  }

  // ************
  // stateChanged
  // ************

  public synchronized void stateChanged(ChangeEvent e)
  {
    // With the session cleared, the next eval throws RemoteException, and callers treat that as a
    // broken connection and recycle it.
    m_session = null;
    m_strLastError = "Connection shut down by server";
  }

  // ********
  // reconnect
  // ********

  public boolean reconnect()
  {
    // disconnect clears the session first; otherwise connect would return true at once and keep
    // the old session.
    disconnect();
    return connect();
  }

  // **********
  // disconnect
  // **********

  public void disconnect()
  {
    if (m_session == null)
      { return; }

    // Exit errors are ignored so that the session reference is cleared in every case.
    try
      { m_session.sessionExit(false); }
    catch (RemoteException e)
      { /* Ignore - shutting down anyway. */ }

    System.out.println("SpConnection \"" + m_strFriendlyName +
                       "\" disconnected");
    m_session = null;
  }

  // ****
  // eval -- delegates to callSplus
  // ****

  public synchronized SplusDataResult eval(String expr,
                              boolean trimComment,
                              boolean concatLines,
                              boolean chkExprComplete,
                              boolean chkEngineBusy,
                              boolean dontEchoQuery)
    throws RemoteException
  {
    if (m_session == null)
      { throw new RemoteException("Invalid S-PLUS connection."); }
    
    // The braces turn several statements into one S-PLUS block; for example a<-1; a+1 is sent as
    // {a<-1; a+1}.
    expr = "{" + expr + "}";
    return callSplus(expr, trimComment, concatLines,
                     chkExprComplete, chkEngineBusy, dontEchoQuery);
  }

  // ********
  // callSplus
  // ********

  protected synchronized SplusDataResult callSplus(String expr,
                                                   boolean trimComment,
                                                   boolean concatLines,
                                                   boolean chkExprComplete,
                                                   boolean chkEngineBusy,
                                                   boolean dontEchoQuery)
    throws RemoteException
  {
    // Only an engine-busy exception is retried, each time after a 5-second pause. An incomplete
    // expression returns at once and any other RemoteException propagates, so the worst case is
    // five tries and about 25 seconds of sleeping.
    for (int i = 0; i < 5; i++ )
      {
        try
          {
            return m_session.evalDataQuery(expr,
                                       trimComment,
                                       concatLines,
                                       chkExprComplete,
                                       chkEngineBusy,
                                       dontEchoQuery);
          }
        catch (SplusIncompleteExpressionException e)
          {
            // An incomplete expression is a fault in the input, not in the connection, so it is
            // returned as a result carrying an error message instead of being thrown.
            return new SplusDataResult("",
                                 "Incomplete expression.\nCheck for mismatched quotes or parentheses.",
                                 expr,
								 new String[] {});
          }
        catch (SplusEngineBusyException e)
          {
            System.out.println("");
            System.out.println("+-----------------------+");
            System.out.println("| Resubmitting query... |");
            System.out.println("|   (Try #" + (i+1) + " failed)     |");
            System.out.println("+-----------------------+");
            System.out.println("");
            try
              { Thread.sleep(5000); }
            catch (InterruptedException ie)
              {
                // The interrupt flag is restored for the caller, and retrying stops at once, so
                // the busy RemoteException below is thrown.
                Thread.currentThread().interrupt();
                break;
              }
          }
      }

    // Throwing RemoteException makes callers such as the manager and GraphServlet recycle this
    // connection.
    String errMsg = "Engine is busy after " + 5 + "attempts";
    System.out.println(errMsg);
    throw new RemoteException(errMsg);
  }

  // ***************
  // getRemoteFile
  // ***************

  public synchronized void getRemoteFile(String remoteFnm,
                            String localFnm,
                            boolean unlinkfile)
    throws RemoteException, IOException
  {
    if (m_session == null)
      { throw new RemoteException("Invalid S-PLUS connection."); }

    FileInputStreamProxy fis = null;
    FileOutputStream fos = null;

    try {
      fis = m_session.getFileInputStream(remoteFnm);
      fos = new FileOutputStream(localFnm);

      // Each read returns up to 4096 bytes, and an empty array ends the loop.
      byte[] buf = fis.read(4096);
      for (int nbytes=buf.length; nbytes > 0; nbytes=buf.length) {
        fos.write(buf, 0, nbytes);
        buf = fis.read(4096);
      }

      if (unlinkfile)
        {
          // The remote file is unlinked only after the whole copy succeeded. The nested eval runs
          // on the same thread, so the synchronized lock is re-entered, and its result is not
          // checked.
          String expr = "unlink(\"" + remoteFnm + "\")";
          eval(expr, false, false, false, false, false);
        }
    }
    finally {
      // Both streams are closed on every path, and close errors are dropped so that they cannot
      // replace an exception already in flight.
      if (fos != null)
        { try {
            fos.close();
          } catch (IOException e) {}
        }
      if (fis != null)
        { try {
            fis.close();
          } catch (IOException e) {}
        }
    }
  } // getRemoteFile

}  // SpConnection

// end of file
