package qnext.client.redirect.connection;

import com.zalrelix.comm.http.IHttpResponseClient;

//*****************************************************************************
//DESCRIPTION:
/**
 *	ResponseListener Receives the content, head and errors of a response
 */
//*****************************************************************************
public interface ResponseListener
{
  /**
   * available tells how many leading bytes of the array hold content.
   */
  public void onContent(byte[] bytes, int available);
  public void onHead(IHttpResponseClient response);
  /**
   * Reports a transfer failure instead of throwing it.
   */
  public void onError(Throwable e);
  
}
