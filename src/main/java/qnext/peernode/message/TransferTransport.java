package qnext.peernode.message;

import java.io.Serializable;

/**
 * The object sent between Qnext peers for an instant message: the packed MessageWrapper
 * (MessageWrapper.getPackage). MessageNode registers for this class with the PeerDataRegistry.
 */
public class TransferTransport implements Serializable
{
	private static final long serialVersionUID = 1L;

	public byte[] data;

	public TransferTransport(byte[] data)
	{
		this.data = data;
	}
}
