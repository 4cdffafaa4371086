package qnext.client.redirect.session;

/**
 * A source of connectors for redirect requests. A request acquires a connector, uses it for one
 * call and releases it again.
 */
public interface RedirectSession
{
  /**
   * Returns a connector that is not in use by another request.
   */
  public Object acquire() throws Exception;

  /**
   * Hands a connector back after use. A null connector is ignored.
   */
  public void release(Object connector);
}
