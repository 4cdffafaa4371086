package qnext.peernode.message;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

import javax.swing.JTextPane;

import qnext.services.peernode.PeerNodeWrapper;

/**
 * Writes messages into the history pane of an InstantMessageCenter: a time stamp when time
 * display is on, the sender in the style of the message type, then the text with its links in
 * the url style. Each written message is listed in the center's history.
 */
public class HistoryAppend
{
	private final InstantMessageCenter center;

	public HistoryAppend(InstantMessageCenter center)
	{
		this.center = center;
	}

	private static String styleOf(MessageWrapper wrapper)
	{
		if (MessageWrapperAPI.isOutgoing(wrapper))
			return "message_out";
		if (MessageWrapperAPI.isIncoming(wrapper))
			return "message_in";
		if (MessageWrapperAPI.isStatus(wrapper))
			return "status";
		return "notify_message";
	}

	private String senderOf(MessageWrapper wrapper)
	{
		if (MessageWrapperAPI.isOutgoing(wrapper))
			return center.getPeerMenuAPI().skin.getSkin().findStringTableEntry("im.me");
		PeerNodeWrapper node = center.getNode();
		return node == null ? "" : node.getName();
	}

	/**
	 * The text of message markup: tags dropped, entities decoded, as the event notice shows it.
	 */
	private static String plain(String markup)
	{
		return Utility.xmlDecode(Toolbox.XMLToPlainText(markup));
	}

	/**
	 * Writes the text of a message; the text between link tags ("l" or "a") gets the url style.
	 */
	private void writeBody(JTextPane pane, String message)
	{
		String text = Toolbox.replaceAll(message, "<br>", "\n");
		int pos = 0;
		while (pos < text.length())
		{
			int open = indexOfLink(text, pos);
			if (open < 0)
			{
				center.writeToTextPane(pane, plain(text.substring(pos)), "normal");
				break;
			}
			center.writeToTextPane(pane, plain(text.substring(pos, open)), "normal");
			int bodyStart = text.indexOf('>', open) + 1;
			int close = text.indexOf(text.startsWith("<l", open) ? "</l>" : "</a>", bodyStart);
			if (close < 0)
				close = text.length();
			center.writeToTextPane(pane, plain(text.substring(bodyStart, close)), "url");
			pos = Math.min(text.length(), text.indexOf('>', close) + 1);
			if (pos <= 0)
				break;
		}
	}

	private static int indexOfLink(String text, int from)
	{
		int l = text.indexOf("<l>", from);
		int a = text.indexOf("<a ", from);
		if (l < 0)
			return a;
		if (a < 0)
			return l;
		return Math.min(l, a);
	}

	/**
	 * Writes a message at the end of the history pane; with log, it is also written to the log
	 * when logging is on. A null message does nothing.
	 */
	public void append(MessageWrapper wrapper, boolean log, boolean restoring)
	{
		if (wrapper == null)
			return;
		JTextPane pane = center.getHistoryTextPane();
		if ((pane.getDocument().getLength() > 0) && !center.isLineFeedTerminated(pane))
			center.writeToTextPane(pane, "\n", "normal");
		int start = pane.getDocument().getLength();

		String style = styleOf(wrapper);
		if (center.getTimeDisplay() && (wrapper.messageTime != null))
			center.writeToTextPane(pane, "[" + MessageWrapperAPI.getMessageTime(wrapper) + "] ", "time");
		if (MessageWrapperAPI.isIncoming(wrapper) || MessageWrapperAPI.isOutgoing(wrapper))
		{
			center.writeToTextPane(pane, senderOf(wrapper) + ": ", style);
			writeBody(pane, wrapper.message == null ? "" : wrapper.message);
		}
		else
			center.writeToTextPane(pane, plain(wrapper.message == null ? "" : wrapper.message), style);
		center.writeToTextPane(pane, "\n", "normal");

		center.getHistoryList().add(new HistoryObject(start, pane.getDocument().getLength(), wrapper));
		if (MessageWrapperAPI.isStatus(wrapper) || MessageWrapperAPI.isNotification(wrapper))
			center.setHistoryStatusCount(center.getHistoryStatusCount() + 1);
		if (log && center.getLog() && !MessageWrapperAPI.isNotification(wrapper))
			center.getLogger().append(wrapper);
		if (!restoring)
			center.showHistoryEnd();
	}

	/**
	 * Rewrites the history pane: the logged messages first, when a log is given, then the listed
	 * ones (or, with no list, the ones shown now).
	 */
	public void restoreHistory(History logged, ArrayList<HistoryObject> shown)
	{
		ArrayList<HistoryObject> current = shown != null ? shown : new ArrayList<HistoryObject>(center.getHistoryList());
		center.getHistoryList().clear();
		center.setHistoryStatusCount(0);
		center.getHistoryTextPane().setText("");
		if (logged != null)
			for (int i = 0; i < logged.size(); i++)
				append(logged.get(i), false, true);
		for (int i = 0; i < current.size(); i++)
			append(current.get(i).wrapper, false, true);
		center.showHistoryEnd();
	}
}
