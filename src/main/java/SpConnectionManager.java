/*
 * Shares one pool of S-PLUS connections among all servlets of a web application through a servlet
 * context attribute. getManager creates the manager on first use, filling the pool from the file
 * named by the connections-file init parameter; later calls return the stored manager with its
 * servlet count raised. release lowers that count, and the last caller disconnects the pooled
 * connections and removes the attribute. Callers borrow with getConnection and hand back with
 * releaseConnection, or with recycleConnection when the connection failed, which closes the pool
 * once the count of live connections reaches zero.
 */
import com.dorvilix.splus.SplusDataResult;

import java.io.File;
import java.rmi.RemoteException;

import javax.servlet.ServletContext;

// ****************************************************************************
// SpConnectionManager
// Object that assigns Splus connections to servlet threads
// ****************************************************************************

public class SpConnectionManager
{

// ****************************************************************************
// PUBLIC constants
// ****************************************************************************

  public static final String SPLUS_MANAGER = "SplusManager";

// ****************************************************************************
// CLASS VARIABLES
// ****************************************************************************

  protected ObjPool m_pool = null;
  ServletContext m_ctx;
  /**
   * Number of servlets holding this manager; it is changed only under the class lock in getManager
   * and release.
   */
  protected int m_nNumServlets = 0;
  /**
   * Connections believed to work: raised by init and addNewConnection, lowered by
   * recycleConnection.
   */
  protected int m_nNumConnections = 0;

// ****************************************************************************
// PUBLIC methods
// ****************************************************************************

  // ***********
  // Constructor
  // ***********

  protected SpConnectionManager(ServletContext ctx)
  {
    m_ctx = ctx;
    // The manager is published in the context before init fills the pool; the class lock held by
    // getManager keeps other callers out until then.
    ctx.setAttribute(SPLUS_MANAGER, this);
  }

  public static synchronized SpConnectionManager getManager(ServletContext ctx)
  {
    // The method is static synchronized so that servlets starting at the same time cannot each
    // create a manager.
    SpConnectionManager spMgr = (SpConnectionManager)ctx.getAttribute(SPLUS_MANAGER);
    if (spMgr != null)
    {
      spMgr.m_nNumServlets++;
      return spMgr;
    }

    spMgr = new SpConnectionManager(ctx);
    spMgr.init();
    spMgr.m_nNumServlets = 1;
    return spMgr;
  }

  // ****
  // init
  // ****

  protected void init()
  {
    m_pool = new ObjPool();

    String connfile = m_ctx.getInitParameter("connections-file");
    if (connfile == null)
    {
      System.out.println("Manager:  No connections filename provided in the web.xml file");
      // With no file there are no connections, so the pool starts closed.
      m_pool.setClosed(true);
      return;
    }
    
    // The file name is resolved against the web application's root directory.
    File f = new File(m_ctx.getRealPath("/"), connfile);
    SpConnectionCreator creator = new SpConnectionCreator(m_pool);
    int nCount = creator.parseFile(f);
    System.out.println("Manager: " + nCount + " connections established");
    m_nNumConnections += nCount;

    // Example: if the file lists three connections and two connect, the count is 2 and the pool
    // stays open; with none it is closed.
    m_pool.setClosed(m_nNumConnections <= 0);
  }

  // *******
  // release
  // *******

  public void release()
  {
    synchronized (SpConnectionManager.class)
    {
      m_nNumServlets--;
      if (m_nNumServlets > 0)
        { return; }

      // This drains only the connections currently in the pool, disconnecting each one; borrowed
      // connections are not touched here.
      while (m_pool.hasObjs())
      {
        SpConnection con = getConnection();
        con.disconnect();
      }

      m_ctx.removeAttribute(SPLUS_MANAGER);
    }
  }

  // ***************
  // getConnection
  // ***************

  public SpConnection getConnection()
  {
    return (SpConnection)m_pool.getObj();
  }

  // *******************
  // releaseConnection
  // *******************

  public void releaseConnection(SpConnection con)
  {
    m_pool.addObj(con);
  }

  // **********************
  // recycleConnection
  // **********************

  public void recycleConnection(SpConnection con)
  {
    System.out.println("Manager: connection \"" + con.getFriendlyName() +
                       "\" recycled:");
    System.out.println("\t" +
        ((con.getLastError() == null) ? "(Error not reported)"
                                      : con.getLastError()));
    // The failed connection is only uncounted, not disconnected. For example, with two connections
    // that both fail, the count goes 2, 1, 0 and the pool is then closed.
    m_nNumConnections--;
    if (m_nNumConnections > 0)
      { return; }

    m_pool.setClosed(true);
  }

  // ******************
  // AddNewConnection
  // ******************

  public void addNewConnection(SpConnection con)
  {
    // The count is raised before the connection is pooled, keeping it in step with
    // recycleConnection.
    m_nNumConnections++;

    m_pool.addObj(con);
  }

  // *********
  // Eval
  // *********

  public SplusDataResult eval(String expr,
                         boolean trimComment,
                         boolean concatLines,
                         boolean chkExprComplete,
                         boolean chkEngineBusy,
                         boolean dontEchoQuery)
  {
    SplusDataResult result;
    // Connections are tried in turn, and each one that throws is recycled, until one answers or
    // getConnection returns null.
    while (true)
      {
        SpConnection con = getConnection();
        if (con == null)
          { return new SplusDataResult("",
                                 "No S-PLUS connections available",
                                 expr,
								 new String[] {}); }

        try
          {
            result = con.eval(expr, trimComment, concatLines,
                              chkExprComplete, chkEngineBusy, dontEchoQuery);
            releaseConnection(con);
            return result;
          }
        catch (RemoteException e)
          { recycleConnection(con); }
      }
  }

}  // SpConnectionManager

// end of file
