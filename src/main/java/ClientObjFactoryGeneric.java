import com.dorvilix.splus.ClientObjectFactory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ****************************************************************************
// ClientObjFactoryGeneric
// Client object factory that the engine calls back over RMI; tells its
// listeners when the engine ends the session
// ****************************************************************************

public class ClientObjFactoryGeneric
  extends UnicastRemoteObject
  implements ClientObjectFactory
{

// ****************************************************************************
// CLASS VARIABLES
// ****************************************************************************

  protected Vector<ChangeListener> m_listeners = new Vector<ChangeListener>();

// ****************************************************************************
// PUBLIC methods
// ****************************************************************************

  // ***********
  // Constructor
  // ***********

  public ClientObjFactoryGeneric()
    throws RemoteException
  {
  }

  // *****************
  // addChangeListener
  // *****************

  public void addChangeListener(ChangeListener listener)
  { m_listeners.addElement(listener); }

  // **************
  // serverShutdown
  // **************

  public void serverShutdown()
  {
    ChangeEvent e = new ChangeEvent(this);
    for (ChangeListener listener : m_listeners)
      { listener.stateChanged(e); }
  }

}  // ClientObjFactoryGeneric

// end of file
