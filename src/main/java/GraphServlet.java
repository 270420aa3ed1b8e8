/*
 * Builds a GraphletCreate call from all request parameters and runs it on a pooled S-PLUS
 * connection. It then copies the graph file named in the result from the server into a temp file
 * in the web application's applets directory, and returns a page that embeds the spjgraph applet
 * pointed at that file. doGet loops over connections from the shared SpConnectionManager: a
 * RemoteException recycles the connection and the loop takes the next one. S-PLUS errors,
 * malformed results and transfer failures instead return the connection to the pool, delete the
 * temp file and send an error page. init must run first, because it sets the static applets path
 * and joins the manager that destroy releases.
 */
import com.dorvilix.splus.SplusDataResult;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// ****************************************************************************
// Servlet for running GraphletCreate on a Splus connection
// ****************************************************************************

public class GraphServlet extends HttpServlet
{

// ****************************************************************************
// CLASS VARIABLES
// ****************************************************************************

	protected SpConnectionManager m_mgr = null;
	/**
	 * Static, so every servlet instance shares it; each init overwrites it with the same real path
	 * of /applets/.
	 */
	protected static String       s_strPath;

// ****************************************************************************
// PUBLIC methods
// ****************************************************************************

  // ****
  // init
  // ****

  public void init()
    throws ServletException
  {
    ServletContext ctx = getServletContext();
    s_strPath = ctx.getRealPath("/applets/");
    m_mgr = SpConnectionManager.getManager(ctx);
  }

  // *******
  // destroy
  // *******

  public void destroy()
  {
    m_mgr.release();
  }

  // *****
  // doGet
  // *****

  /**
   * Runs GraphletCreate with the request parameters, copies the resulting
   * graph file into the applets directory and returns a page showing it.
   */

  protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    // The temp file is created first only to reserve a unique gt_*.spj name in the applets
    // directory; the remote graph is later written over it, and each failure path deletes it.
    File temp = File.createTempFile("gt_", ".spj", new File(s_strPath));
    String spjname = temp.getName();
    temp.deleteOnExit();
    String expr = parseQuery(req);
    String spjgraphName = null;
    SplusDataResult data = null;
    SpConnection con;
    boolean done = false;

    while (!done)
      {
        // A null connection ends the request with an error page instead of another pass of the
        // loop.
        con = m_mgr.getConnection();
        if (con == null)
          {
            temp.delete();
            sendErrorPage(res, expr, "No S-PLUS connections available");
            return;
          }

        try
          {
            // The arguments follow SpConnection.eval: trimComment false, concatLines true,
            // chkExprComplete true, chkEngineBusy true, dontEchoQuery false.
            data = con.eval(expr, false, true, true, true, false);
            // An S-PLUS error is not a connection fault, so the connection goes back to the pool
            // instead of being recycled.
            if (data.hasError())
              {
                m_mgr.releaseConnection(con);
                temp.delete();
                sendErrorPage(res, expr, data.getError());
                return;
              }

            String spjRemote;
            try {
              // GraphletCreate is expected to return the graph title first and the server-side
              // file path second; any exception here, such as fewer than two strings, is reported
              // as a bad response.
              String strs[] = data.getStringData();
              spjgraphName = strs[0];
              spjRemote = strs[1];
            }
            catch (Exception e) {
              m_mgr.releaseConnection(con);
              temp.delete();
              sendErrorPage(res, expr,
                    "S-PLUS function GraphletCreate not responding properly");
              return;
            }

            try {
              // The remote file is copied over the reserved local file and, with the last argument
              // true, deleted on the server afterwards.
              con.getRemoteFile(spjRemote,
                                s_strPath + File.separator + spjname,
                                true);
            }
            catch (IOException e) {
              // RemoteException is a subclass of IOException, so it is rethrown to reach the outer
              // handler; otherwise a broken connection would be put back in the pool as if it were
              // healthy.
              if (e instanceof RemoteException)
                { throw (RemoteException)e; }
              m_mgr.releaseConnection(con);
              temp.delete();
              sendErrorPage(res, expr,
                            "Error transfering file: " + e.getMessage());
              return;
            }

            m_mgr.releaseConnection(con);
            done = true;
          }
        catch (RemoteException e) {
          m_mgr.recycleConnection(con);
        }
      }

    // data is non-null here because the loop ends only after a successful eval has set done.
    sendGraphlet(res, spjname, spjgraphName, data.getWarning());
  }

  // ******
  // doPost
  // ******

  /**
   * Handles the HTTP <code>POST</code> method.
   * @param req servlet request
   * @param res servlet response
   */

  protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  { doGet(req, res); }


// ****************************************************************************
// PROTECTED methods
// ****************************************************************************

  /**
   * Builds the expression string to pass to Splus by examining the
   * name/value pair list from the Get request; names and values are passed
   * as S-PLUS strings, never as code.
   */

  protected static String parseQuery(HttpServletRequest req)
  {
    String parms = "";

    // Parameters appear in the order getParameterNames gives them, and getParameter keeps only the
    // first value of a repeated name; for example x=1 and t=a"b give
    // GraphletCreate("x"="1","t"="a\"b").
    Enumeration e = req.getParameterNames();
    while (e.hasMoreElements())
      {
        if (parms.length() > 0)
          { parms += ','; }

        String name = (String)e.nextElement();
        String value = req.getParameter(name);
        parms += quote(name) + '=' + quote(value);
      }

    return "GraphletCreate(" + parms + ')';
  }

  // Makes s an S-PLUS string literal
  protected static String quote(String s)
  {
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again; for example a\b"c becomes "a\\b\"c".
    return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  protected void sendErrorPage(HttpServletResponse res,
                               String expr, String msg)
    throws IOException
  {
    StringBuffer buff = new StringBuffer();

    buff.append("<HTML>\n");
    buff.append("<HEAD>\n");
    buff.append("<TITLE>S-PLUS Error</TITLE>\n");
    buff.append("</HEAD>\n");
    buff.append("<BODY>\n");
    buff.append("<H1>S-PLUS Error</H1>\n");
    buff.append("<H2>S-PLUS Expression</H2>\n");
    // Both the expression and the message can echo request text, so both are escaped.
    buff.append("<BLOCKQUOTE><PRE>\n" + escapeHtml(expr) + "\n</PRE></BLOCKQUOTE>\n");
    buff.append("<H2>S-PLUS Error Message</H2>\n");
    buff.append("<BLOCKQUOTE><PRE>\n" + escapeHtml(msg) + "\n</PRE></BLOCKQUOTE>\n");
    buff.append("<P>\n");
    buff.append("Use your browser's Back button ");
    buff.append("to go back to the last good page.\n");
    buff.append("</BODY>\n");
    buff.append("</HTML>");

    res.setContentType("text/html");
    res.setContentLength(buff.length());
    ServletOutputStream out = res.getOutputStream();
    out.print(buff.toString());
  }

  protected void sendGraphlet(HttpServletResponse res,
                              String filename,
                              String graphName,
                              String[] errList)
    throws IOException
  {
    StringBuffer buff = new StringBuffer();

    buff.append("<HTML>\n");
    buff.append("<HEAD>\n");
    // The title comes from the S-PLUS result, so it is escaped like the other page text.
    buff.append("<TITLE>" + escapeHtml(graphName) + "</TITLE>\n");
    buff.append("</HEAD>\n");
    buff.append("<BODY>\n");
    buff.append("<APPLET code=\"spjgraph.class\" ");
    buff.append("archive=\"spjgraph.jar\"\n");
    buff.append("   codebase=\"../applets\" WIDTH=720 HEIGHT=540>\n");
    buff.append("   <PARAM NAME=spjgraph.filename ");
    // filename is only the temp file's own name, with no directory, so the applet finds it
    // relative to its codebase.
    buff.append("VALUE=" + filename + ">\n");
    buff.append("</APPLET>\n");
    buff.append("</BODY>\n");
    buff.append("</HTML>");

    res.setContentType("text/html");
    res.setContentLength(buff.length());
    ServletOutputStream out = res.getOutputStream();
    out.print(buff.toString());
  }

  // Escapes characters that have a special meaning in HTML
  protected static String escapeHtml(String s)
  {
    // A null input yields the text "null"; each of the four special characters is replaced by its
    // entity and all other characters are copied.
    if (s == null)
      { return "null"; }
    StringBuffer buff = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        switch (c)
          {
          case '<': buff.append("&lt;"); break;
          case '>': buff.append("&gt;"); break;
          case '&': buff.append("&amp;"); break;
          case '"': buff.append("&quot;"); break;
          default: buff.append(c);
          }
      }
    return buff.toString();
  }

}  // GraphServlet

// end of file
