package qnext.client.proxy;

/**
 * One proxy in a ProxyEntryList: the uid of the client serving as proxy and its IP chain
 * ("external:internal[:...]").
 */
public final class ProxyEntry
{
  private final int uid;
  private final String address;

  public ProxyEntry(int uid, String address)
  {
    this.uid = uid;
    this.address = address;
  }

  public int getUid()
  {
    return uid;
  }

  public String getAddress()
  {
    return address;
  }

  public String toString()
  {
    return uid + "@" + address;
  }
}
