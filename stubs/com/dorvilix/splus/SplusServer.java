// Stand-in for the engine's RMI server (see README): not the real engine.
// It knows GraphletCreate("name"="value", ...), which writes a graph file holding
// its arguments and returns the graph's name and the file's path, and
// unlink("path"); any other call is an unknown function.
// Run: java -cp target/classes com.dorvilix.splus.SplusServer PORT USERNAME PASSWORD

package com.dorvilix.splus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class SplusServer
  extends UnicastRemoteObject
  implements SplusLogin.Server
{
  protected Registry m_registry;
  protected String m_strUsername;
  protected String m_strPassword;
  protected List<Session> m_sessions = new ArrayList<Session>();

  public static void main(String[] args)
    throws Exception
  {
    System.setProperty("java.rmi.server.hostname", "localhost");
    SplusServer server = new SplusServer(Integer.parseInt(args[0]),
                                         args[1], args[2]);
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    System.out.println("SplusServer: listening on port " + args[0]);
  }

  public SplusServer(int port, String username, String password)
    throws RemoteException
  {
    m_strUsername = username;
    m_strPassword = password;
    m_registry = LocateRegistry.createRegistry(port);
    m_registry.rebind(NAME, this);
  }

  // Tells every open session's factory, then leaves the registry
  public void stop()
  {
    List<Session> sessions;
    synchronized (m_sessions)
      {
        sessions = new ArrayList<Session>(m_sessions);
        m_sessions.clear();
      }
    for (Session s : sessions)
      {
        try
          {
            if (s.m_factory != null)
              { s.m_factory.serverShutdown(); }
          }
        catch (RemoteException e) { /* client gone */ }
        end(s);
      }
    end(this);
    end(m_registry);
  }

  public SplusSession login(String username, String password,
                            String workingDirectory)
    throws IOException, SplusLogin.SplusLoginException
  {
    if (!m_strUsername.equals(username) || !m_strPassword.equals(password))
      { throw new SplusLogin.SplusLoginException("Wrong username or password"); }

    File dir = (workingDirectory == null || workingDirectory.length() == 0)
      ? Files.createTempDirectory("splus").toFile()
      : new File(workingDirectory);
    Session s = new Session(dir);
    synchronized (m_sessions)
      { m_sessions.add(s); }
    return s;
  }

  protected static void end(Remote obj)
  {
    try
      { UnicastRemoteObject.unexportObject(obj, true); }
    catch (NoSuchObjectException e) { /* already ended */ }
  }

  // Whether the parentheses, braces, brackets and quotes of expr close
  protected static boolean isComplete(String expr)
  {
    Deque<Character> open = new ArrayDeque<Character>();
    char quote = 0;
    boolean escaped = false;
    for (char c : expr.toCharArray())
      {
        if (escaped)
          { escaped = false; }
        else if (quote != 0)
          { if (c == '\\') escaped = true; else if (c == quote) quote = 0; }
        else if (c == '"' || c == '\'')
          { quote = c; }
        else if ("({[".indexOf(c) >= 0)
          { open.push(c); }
        else if (")}]".indexOf(c) >= 0 &&
                 (open.isEmpty() || "({[".indexOf(open.pop()) != ")}]".indexOf(c)))
          { return false; }
      }
    return quote == 0 && open.isEmpty();
  }

// ****************************************************************************
// Session
// ****************************************************************************

  protected class Session
    extends UnicastRemoteObject
    implements SplusSession
  {
    protected File m_dir;
    protected ClientObjectFactory m_factory;

    protected Session(File dir)
      throws RemoteException
    { m_dir = dir; }

    public SplusDataResult evalDataQuery(String expr,
                                         boolean trimComment,
                                         boolean concatLines,
                                         boolean chkExprComplete,
                                         boolean chkEngineBusy,
                                         boolean dontEchoQuery)
      throws SplusIncompleteExpressionException
    {
      if (chkExprComplete && !isComplete(expr))
        { throw new SplusIncompleteExpressionException(); }

      String call = expr.trim();
      while (call.startsWith("{") && call.endsWith("}"))
        { call = call.substring(1, call.length() - 1).trim(); }
      int paren = call.indexOf('(');
      String fn = (paren < 0) ? call : call.substring(0, paren).trim();
      String args = (paren < 0 || !call.endsWith(")")) ? ""
        : call.substring(paren + 1, call.length() - 1).trim();

      Object data;
      try
        {
          if (fn.equals("GraphletCreate"))
            {
              File f = File.createTempFile("graph", ".spj", m_dir);
              try (FileWriter w = new FileWriter(f))
                { w.write(args + "\n"); }
              String name = f.getName().replace(".spj", "");
              data = new String[] { name, f.getPath() };
            }
          else if (fn.equals("unlink"))
            {
              File f = new File(args.replaceAll("^[\"']|[\"']$", ""));
              data = new int[] { f.delete() ? 0 : 1 };
            }
          else
            {
              return new SplusDataResult(null, "Function \"" + fn +
                                         "\" is unknown", expr, new String[] {});
            }
        }
      catch (IOException e)
        { return new SplusDataResult(null, e.toString(), expr, new String[] {}); }
      return new SplusDataResult(data, "", expr, new String[] {});
    }

    public FileInputStreamProxy getFileInputStream(String path)
      throws IOException
    { return new FileProxy(new FileInputStream(path)); }

    public void setClientObjectFactory(ClientObjectFactory factory)
    { m_factory = factory; }

    public void sessionExit(boolean save)
    {
      synchronized (m_sessions)
        { m_sessions.remove(this); }
      end(this);
    }
  }

// ****************************************************************************
// FileProxy
// ****************************************************************************

  protected static class FileProxy
    extends UnicastRemoteObject
    implements FileInputStreamProxy
  {
    protected FileInputStream m_in;

    protected FileProxy(FileInputStream in)
      throws RemoteException
    { m_in = in; }

    public byte[] read(int n)
      throws IOException
    {
      byte[] buf = new byte[n];
      int len = m_in.read(buf);
      return (len <= 0) ? new byte[0] : Arrays.copyOf(buf, len);
    }

    public void close()
      throws IOException
    {
      m_in.close();
      end(this);
    }
  }
}

// end of file
