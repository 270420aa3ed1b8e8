import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// ****************************************************************************
// ObjPoolTest
// ****************************************************************************

public class ObjPoolTest
{
  // Calls getObj() on another thread, waits until it blocks, runs action,
  // and returns what getObj() gave
  protected static Object getWhile(ObjPool pool, Runnable action)
    throws Exception
  {
    Object[] got = new Object[] { "nothing" };
    Thread t = new Thread(() -> got[0] = pool.getObj());
    t.start();
    while (t.isAlive() && t.getState() != Thread.State.WAITING)
      { Thread.sleep(10); }
    action.run();
    t.join(5000);
    return got[0];
  }

  @Test
  public void waitingGetObjIsWokenByAddOrClose()
    throws Exception
  {
    ObjPool pool = new ObjPool();
    assertEquals("con", getWhile(pool, () -> pool.addObj("con")));
    assertNull(getWhile(pool, () -> pool.setClosed(true)));
  }
}

// end of file
