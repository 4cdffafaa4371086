package qnext.client.redirect.pool;

//*****************************************************************************
//DESCRIPTION:
/**
 *	PoolObjectFactory Creates, checks and disposes of the objects of a pool
 */
//*****************************************************************************
public abstract class PoolObjectFactory
{
  /**
   * Creates a new object for the pool.
   */
  public abstract Object createObject() throws Exception;

  /**
   * Throws when the object may not be handed out again.
   */
  public void validateObject(Object obj) throws Exception
  {
  }

  /**
   * Disposes of an object that leaves the pool.
   */
  public void destroyObject(Object obj) throws Exception
  {
  }
}
