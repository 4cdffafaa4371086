package qnext.peernode.message;

/**
 * One message shown in the history pane: its document range [start, end) and the message.
 */
public class HistoryObject
{
	public int start;
	public int end;
	public MessageWrapper wrapper;

	public HistoryObject(int start, int end, MessageWrapper wrapper)
	{
		this.start = start;
		this.end = end;
		this.wrapper = wrapper;
	}
}
