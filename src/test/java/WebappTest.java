/*
 * Runs the webapp in an embedded Jetty server against an in-process SplusServer, each on a port
 * the OS picks, and drives it through HTTP GETs and through direct calls on the
 * SpConnectionManager that the webapp keeps in its servlet context. Each test calls startServer
 * before startWebapp, because the connections file written for the webapp must hold the server's
 * port. After every test, stop shuts Jetty down before the server, and it skips either one that a
 * test never started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.SplusServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

// ****************************************************************************
// WebappTest
// Each job through the webapp as web.xml joins it, against the stand-in
// server; both run in-process on free ports
// ****************************************************************************

public class WebappTest
{
  /**
   * Made absolute because startWebapp relativizes the absolute temp-file path against it, and
   * Path.relativize needs both paths of the same kind.
   */
  protected static final File WEBAPP = new File("src/main/webapp").getAbsoluteFile();

  /**
   * Replaced when a test calls startServer a second time, so stop ends only the latest server.
   */
  protected SplusServer m_server;
  protected int m_nServerPort;
  protected Server m_jetty;
  /**
   * Kept so that manager() can read the attribute the webapp stored in its servlet context.
   */
  protected WebAppContext m_ctx;

  @After
  public void stop()
    throws Exception
  {
    if (m_jetty != null)
      { m_jetty.stop(); }
    if (m_server != null)
      { m_server.stop(); }
  }

  protected void startServer()
    throws Exception
  {
    // Port 0 makes the OS pick a free port; the socket is closed at once so the registry can bind
    // that port.
    try (ServerSocket s = new ServerSocket(0))
      { m_nServerPort = s.getLocalPort(); }
    m_server = new SplusServer(m_nServerPort, "guest", "secret");
  }

  protected static String connection(String name, String password, int port,
                                     String cwd)
  {
    // Host and username are fixed, so only the password decides whether login succeeds; an empty
    // cwd makes SplusServer.login work in a new temp directory.
    return "<connection name=\"" + name + "\"><host>localhost</host>" +
      "<username>guest</username><password>" + password + "</password>" +
      "<rmiport>" + port + "</rmiport><cwd>" + cwd + "</cwd></connection>";
  }

  protected static File write(String text)
    throws Exception
  {
    File f = File.createTempFile("test", ".xml");
    f.deleteOnExit();
    Files.write(f.toPath(), text.getBytes());
    return f;
  }

  // Starts the webapp with a connections file holding these entries, named
  // by an override of web.xml's context-param
  protected SpConnectionManager startWebapp(String connections)
    throws Exception
  {
    File f = write("<splus-connections>" + connections + "</splus-connections>");
    m_ctx = new WebAppContext(WEBAPP.getPath(), "/");
    // Overrides web.xml's connections-file param with the temp file's path relative to the webapp
    // folder.
    m_ctx.setOverrideDescriptor(write(
      "<web-app><context-param><param-name>connections-file</param-name>" +
      "<param-value>" + WEBAPP.toPath().relativize(f.toPath()) +
      "</param-value></context-param></web-app>").getPath());
    // Port 0 here too; get() reads the chosen port back from the connector.
    m_jetty = new Server(new InetSocketAddress("localhost", 0));
    m_jetty.setHandler(m_ctx);
    // Jetty's start returns only after the webapp context has started, so manager() can be called
    // straight away.
    m_jetty.start();
    return manager();
  }

  protected SpConnectionManager manager()
  {
    return (SpConnectionManager)m_ctx.getServletContext()
      .getAttribute(SpConnectionManager.SPLUS_MANAGER);
  }

  // The stand-in server and the webapp with one connection to it; returns
  // that connection, left in the pool
  protected SpConnection startWithOneConnection()
    throws Exception
  {
    startServer();
    SpConnectionManager mgr = startWebapp(
      connection("good", "secret", m_nServerPort, ""));
    // Taking the connection and then releasing it returns it to the pool, where GraphServlet can
    // use it, while the test keeps the handle to inspect it later.
    SpConnection con = mgr.getConnection();
    mgr.releaseConnection(con);
    return con;
  }

  protected String get(String path)
    throws Exception
  {
    int port = ((ServerConnector)m_jetty.getConnectors()[0]).getLocalPort();
    HttpURLConnection c = (HttpURLConnection)
      new URL("http://localhost:" + port + path).openConnection();
    // HttpURLConnection throws IOException on an error status, so callers only ever see the body
    // of a successful page.
    try (InputStream in = c.getInputStream())
      { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  @Test
  public void startupPoolsTheConnectionsThatLogIn()
    throws Exception
  {
    startServer();
    SpConnectionManager mgr = startWebapp(
      connection("good", "secret", m_nServerPort, "") +
      connection("bad", "wrong", m_nServerPort, ""));
    // The bad entry's login fails, so only one connection is counted; the pool is empty once good
    // is taken, which shows that bad was never pooled.
    assertEquals(1, mgr.m_nNumConnections);
    assertEquals("good", mgr.getConnection().getFriendlyName());
    assertFalse(mgr.m_pool.hasObjs());
  }

  @Test
  public void addedConnectionServesTheNextGraph()
    throws Exception
  {
    startServer();
    startWebapp("");
    assertTrue(get("/servlet/GraphServlet?x=1")
               .contains("No S-PLUS connections available"));

    // Password is appended separately so that the second request, which leaves it out, can check
    // the error page.
    String add = "/servlet/AddConnectionServlet?FriendlyName=added" +
      "&Host=localhost&Username=guest&RMIPort=" + m_nServerPort;
    assertTrue(get(add + "&Password=secret")
               .contains("Connection \"added\" successfully added."));
    assertTrue(get("/servlet/GraphServlet?x=1").contains("<APPLET"));

    String page = get(add);
    assertTrue(page.contains("Error Adding Connection"));
    assertTrue(page.contains("Host, username or password missing"));
  }

  @Test
  public void graphPageShowsACopyOfTheEnginesFile()
    throws Exception
  {
    startServer();
    File cwd = Files.createTempDirectory("cwd").toFile();
    startWebapp(connection("good", "secret", m_nServerPort, cwd.getPath()));

    String page = get("/servlet/GraphServlet?x=1:10&main=Bob's%20(draft");
    Matcher m = Pattern.compile("VALUE=(gt_\\w+\\.spj)>").matcher(page);
    assertTrue(page, m.find());
    String graph = new String(Files.readAllBytes(
      new File(WEBAPP, "applets/" + m.group(1)).toPath()));
    assertEquals("\"x\"=\"1:10\",\"main\"=\"Bob's (draft\"", graph.trim());
    // An empty cwd shows that the engine's own graph file was removed once it had been copied into
    // applets.
    assertEquals(0, cwd.list().length);

    // Once cwd is gone, GraphletCreate's createTempFile fails, and the page shows the engine's
    // error.
    cwd.delete();
    assertTrue(get("/servlet/GraphServlet?x=1").contains("S-PLUS Error Message"));
  }

  @Test
  public void deadConnectionIsRecycledAndAnotherServes()
    throws Exception
  {
    startServer();
    SpConnectionManager mgr = startWebapp(
      connection("old", "secret", m_nServerPort, ""));
    m_server.stop();
    // The old connection's server is gone; the new server listens on another port, and a new
    // connection is added for it.
    startServer();
    get("/servlet/AddConnectionServlet?FriendlyName=new&Host=localhost" +
        "&Username=guest&Password=secret&RMIPort=" + m_nServerPort);

    assertTrue(get("/servlet/GraphServlet?x=1").contains("<APPLET"));
    // A count of one means the dead old connection was dropped rather than kept next to the new
    // one.
    assertEquals(1, mgr.m_nNumConnections);
    assertEquals("new", mgr.getConnection().getFriendlyName());
  }

  @Test
  public void managerEvalReturnsTheEnginesResult()
    throws Exception
  {
    startWithOneConnection();
    // The fourth flag asks for the completeness check; the string data is the graph name and then
    // the file path, so index 1 is the path.
    SplusDataResult r = manager().eval("GraphletCreate(y=2)", false, false,
                                       true, false, false);
    File f = new File(r.getStringData()[1]);
    assertEquals("y=2", new String(Files.readAllBytes(f.toPath())).trim());
  }

  @Test
  public void serverShutdownReachesTheConnection()
    throws Exception
  {
    SpConnection con = startWithOneConnection();
    // SplusServer.stop calls serverShutdown on each session's factory before returning, so the
    // error is already set here.
    m_server.stop();
    assertEquals("Connection shut down by server", con.getLastError());
    assertTrue(get("/servlet/GraphServlet?x=1")
               .contains("No S-PLUS connections available"));
  }

  @Test
  public void stoppingTheWebappDisconnectsThePool()
    throws Exception
  {
    SpConnection con = startWithOneConnection();
    // Stopping Jetty ends the webapp, and the held connection then rejects eval.
    m_jetty.stop();
    try
      {
        con.eval("GraphletCreate(x=1)", false, false, false, false, false);
        fail("eval after stop");
      }
    catch (RemoteException e)
      { assertEquals("Invalid S-PLUS connection.", e.getMessage()); }
  }
}

// end of file
