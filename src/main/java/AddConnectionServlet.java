/*
 * Handles a form request that describes a new S-PLUS connection. It copies the request parameters
 * into an SpConnection and tries to connect. On success it hands the connection to the shared
 * SpConnectionManager so the pool can serve it; otherwise it returns an HTML page showing the
 * connection's last error. init joins the manager stored in the servlet context and destroy leaves
 * it, so each init must be paired with one destroy, and POST is handled exactly like GET.
 */
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// ****************************************************************************
// Servlet for adding a Splus connection
// ****************************************************************************

public class AddConnectionServlet extends HttpServlet
{

// ****************************************************************************
// CLASS VARIABLES
// ****************************************************************************

	protected  SpConnectionManager m_mgr = null;

// ****************************************************************************
// PUBLIC methods
// ****************************************************************************

  // ****
  // init
  // ****

  public void init()
    throws ServletException
  {
    // getManager raises the shared manager's servlet count when one already exists in the context,
    // so this call must be balanced by the release in destroy.
    m_mgr = SpConnectionManager.getManager(getServletContext());
  }

  // *******
  // destroy
  // *******

  public void destroy()
  {
    // release lowers that count, and only the last servlet to release it disconnects the pooled
    // connections.
    m_mgr.release();
  }

  // *****
  // doGet
  // *****

  /**
   * Creates a connection from the request parameters and, if it connects,
   * adds it to the connection manager.
   */

  protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    String connName = req.getParameter("FriendlyName");
    // A missing name becomes empty so the confirmation page has text to show.
    if (connName == null)
      { connName = ""; }
    
    SpConnection con = new SpConnection(connName);
    con.setHost(req.getParameter("Host"));
    con.setUsername(req.getParameter("Username"));
    con.setPassword(req.getParameter("Password"));
    // connect replaces a null or empty port with the default 1099, so leaving the field out is
    // allowed.
    con.setRMIPort(req.getParameter("RMIPort"));               // may be null
    con.setWorkingDirectory(req.getParameter("WorkingDirectory"));
    con.setXDisplay(req.getParameter("XDisplay"));
    con.setPrompt(req.getParameter("Prompt"));
    con.setScript(req.getParameter("Script"));

    // connect returns false and stores the reason for getLastError when host, username or password
    // is null, the port is not an integer, or the login fails.
    if (con.connect())
      {
        // Only a connected connection enters the pool, and addNewConnection also raises the
        // manager's count of live connections, which recycleConnection later lowers.
        m_mgr.addNewConnection(con);
        sendConfirmationPage(res, connName);
      }
    else
      {
        sendErrorPage(res, con.getLastError());
      }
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

  protected void sendErrorPage(HttpServletResponse res, String msg)
    throws IOException
  {
    StringBuffer buff = new StringBuffer();

    buff.append("<HTML>\n");
    buff.append("<HEAD>\n");
    buff.append("<TITLE>Error</TITLE>\n");
    buff.append("</HEAD>\n");
    buff.append("<BODY>\n");
    buff.append("<H1>Error Adding Connection</H1>\n");
    // The message comes from the login layer and may hold markup characters, so it is escaped
    // before it is embedded.
    buff.append("<BLOCKQUOTE><PRE>\n" + escapeHtml(msg) + "\n</PRE></BLOCKQUOTE>\n");
    buff.append("<P>\n");
    buff.append("Use your browser's Back button ");
    buff.append("to go back to the last good page.\n");
    buff.append("</BODY>\n");
    buff.append("</HTML>");

    res.setContentType("text/html");
    // The length is taken from the finished buffer, so the page must be built completely before
    // anything is written.
    res.setContentLength(buff.length());
    ServletOutputStream out = res.getOutputStream();
    out.print(buff.toString());
  }

  protected void sendConfirmationPage(HttpServletResponse res, String name)
    throws IOException
  {
    StringBuffer buff = new StringBuffer();

    buff.append("<HTML>\n");
    buff.append("<HEAD>\n");
    buff.append("<TITLE>Connection Added</TITLE>\n");
    buff.append("</HEAD>\n");
    buff.append("<BODY>\n");
    buff.append("<H1>New Connection</H1>\n");
    buff.append("<BLOCKQUOTE>\n");
    // The name is typed by the user, so it is escaped; for example a<b is shown as a&lt;b.
    buff.append("Connection \"" + escapeHtml(name) + "\" successfully added.\n");
    buff.append("</BLOCKQUOTE>\n");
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
    // A null input yields the text "null", the same as plain string concatenation would give.
    if (s == null)
      { return "null"; }
    StringBuffer buff = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        // Each of the four characters is replaced by its entity and every other character is
        // copied; for example x&"y" becomes x&amp;&quot;y&quot;.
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

}  // AddConnectionServlet

// end of file
