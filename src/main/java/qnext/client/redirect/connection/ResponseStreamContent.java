package qnext.client.redirect.connection;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.IHttpResponseListener;
import com.zalrelix.comm.http.content.HttpContentBase;
import com.zalrelix.comm.http.content.IHttpContentIn;

import java.io.IOException;
import java.io.OutputStream;

//*****************************************************************************
//DESCRIPTION:
/**
 *	ResponseStreamContent Streams response content and head to a ResponseListener
 */
//*****************************************************************************
public class ResponseStreamContent extends HttpContentBase 
                                   implements IHttpContentIn, 
                                              IHttpResponseListener
{
  private ForwardingOutputStream sink;
  private ResponseListener listener;
  private int statusCode;

 //***************************************************************************
 // Purpose: Constructor
 // 
 // Input:	listener Listener that is notified of response content
 //***************************************************************************
  public ResponseStreamContent(ResponseListener listener)
  {
    // Delegates with no transfer listener and a preferred chunk size of -1.
    this(null, -1, listener);
  }
  
	//***************************************************************************
	// Purpose: Constructor
	// 
	// Input:	transfer reference to socket transfer listener
	//		listener Listener that is notified of response content
	//***************************************************************************
	public ResponseStreamContent(IListenerTransfer transfer,
                               ResponseListener listener)
	{
    this(transfer, -1, listener);
	}
  
	//***************************************************************************
	// Purpose: Constructor
	// 
	// Input:	transfer A transfer listener callback
	//		preferredSize The preferred chunk size to receive streaming data
  //    listener Listener that is notified of response content
	//***************************************************************************
	public ResponseStreamContent(IListenerTransfer transfer,
			                         int preferredSize,
                               ResponseListener listener)
	{
		super(transfer,preferredSize);
    this.listener = listener;
	}

  @Override
  public void dispose() throws IOException
  {
    // nothing to be done here
  }
  
  //***************************************************************************
  // Notes:  Based upon the HTTP status code, returns an appropriate output
  //         stream
  //***************************************************************************
  @Override
  public OutputStream createOutStream(long totalToCome) throws IOException
  {
    // any non-success status code means do not forward anything but the
    // status code
    ForwardingOutputStream retval = null;
    if (this.statusCode == 200) {
      retval = new ForwardingOutputStream(this.listener);
    } else {
      // all data is effectively discarded
      retval = new ForwardingOutputStream(null);
    }
    return (retval);
  }

  @Override
  public void receivedHead(IHttpResponseClient client)
  {
    // The status is recorded before notifying, so that createOutStream can choose where content
    // goes.
    this.statusCode = client.getStatusCode();
    this.listener.onHead(client);
    
  }

  @Override
  public void receivedContent(IHttpResponseClient response) {
  }
  
  @Override
  public void disconnected() {
  }

  @Override
  public void error(Throwable throwable)
  {
    // Errors are only forwarded; the listener decides what to do with them.
    this.listener.onError(throwable);
    
  }
}
