/*
 * Connectors move between callers and a shared idle list guarded by its own monitor: acquire takes
 * from the head and release puts back at the head, so the list acts as a stack. The factory
 * creates a new connector only once no idle one passes validation.
 */
package qnext.client.redirect.session;

import java.util.LinkedList;

import qnext.client.redirect.pool.PoolObjectFactory;

//*****************************************************************************
//DESCRIPTION:
/**
 *	ConnectionFactoryWrapper Pools the connectors its factory creates. Idle connectors are reused,
 *	most recently released first; one that fails validation is destroyed and replaced.
 */
//*****************************************************************************
public class ConnectionFactoryWrapper implements RedirectSession
{
  private final PoolObjectFactory factory;
  private final LinkedList<Object> idle = new LinkedList<Object>();

  public ConnectionFactoryWrapper(PoolObjectFactory factory)
  {
    this.factory = factory;
  }

  public Object acquire() throws Exception
  {
    while (true)
    {
      Object obj;
      synchronized (idle)
      {
        if (idle.isEmpty())
        {
          break;
        }
        obj = idle.removeFirst();
      }
      // Validation runs outside the lock, so a slow check does not hold up other threads; a
      // connector that fails is destroyed and the loop tries the next one.
      try
      {
        factory.validateObject(obj);
        return obj;
      }
      catch (Exception e)
      {
        destroy(obj);
      }
    }
    return factory.createObject();
  }

  public void release(Object connector)
  {
    if (connector == null)
    {
      return;
    }
    synchronized (idle)
    {
      idle.addFirst(connector);
    }
  }

  private void destroy(Object obj)
  {
    try
    {
      factory.destroyObject(obj);
    }
    catch (Exception ignore)
    {
    }
  }
}
