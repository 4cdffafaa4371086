package qnext.peernode.message;

import java.util.ArrayList;

/**
 * The messages read back from an IM log, oldest first.
 */
public class History extends ArrayList<MessageWrapper>
{
	private static final long serialVersionUID = 1L;
}
