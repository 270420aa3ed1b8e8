import java.util.LinkedList;

// ****************************************************************************
// ObjPool
// Pool of objects shared by servlet threads. getObj waits for an object
// while the pool is empty and open; an empty, closed pool gives null.
// ****************************************************************************

public class ObjPool
{

// ****************************************************************************
// CLASS VARIABLES
// ****************************************************************************

  protected LinkedList<Object> m_objs = new LinkedList<Object>();
  protected boolean m_bClosed = false;

// ****************************************************************************
// PUBLIC methods
// ****************************************************************************

  // ******
  // addObj
  // ******

  public synchronized void addObj(Object obj)
  {
    m_objs.addLast(obj);
    notifyAll();
  }

  // ******
  // getObj
  // ******

  public synchronized Object getObj()
  {
    while (m_objs.isEmpty() && !m_bClosed)
      {
        try
          { wait(); }
        catch (InterruptedException e)
          {
            Thread.currentThread().interrupt();
            return null;
          }
      }
    return m_objs.isEmpty() ? null : m_objs.removeFirst();
  }

  // *******
  // hasObjs
  // *******

  public synchronized boolean hasObjs()
  { return !m_objs.isEmpty(); }

  // *********
  // setClosed
  // *********

  public synchronized void setClosed(boolean closed)
  {
    m_bClosed = closed;
    notifyAll();
  }

}  // ObjPool

// end of file
