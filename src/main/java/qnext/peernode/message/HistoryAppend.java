package qnext.peernode.message;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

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
	 * Writes the text of a message in the face, size, colour, bold, italic and underline its tags
	 * give, in styles named "dynamic", where emoticons are shown when they are on; the text between
	 * link tags ("l" or "a") gets the url style.
	 */
	private void writeBody(JTextPane pane, String message)
	{
		int bodyStart = pane.getDocument().getLength();
		ArrayList<Style> outer = new ArrayList<Style>();
		Style current = pane.addStyle(InstantMessageCenter.STYLE_DYNAMIC, pane.getStyle("normal"));
		boolean link = false;
		int pos = 0;
		while (pos < message.length())
		{
			int open = message.indexOf('<', pos);
			int close = open < 0 ? -1 : message.indexOf('>', open);
			if (close < 0)
				open = close = message.length();
			if (open > pos)
				center.writeToTextPane(pane, Utility.xmlDecode(message.substring(pos, open)), link ? pane.getStyle("url") : current);
			pos = close + 1;
			if (open == message.length())
				break;
			String tag = message.substring(open + 1, close).trim();
			String name = tag.split("\\s", 2)[0].toLowerCase();
			if (name.equals("br"))
				center.writeToTextPane(pane, "\n", link ? pane.getStyle("url") : current);
			else if (name.equals("l") || name.equals("a"))
				link = true;
			else if (name.equals("/l") || name.equals("/a"))
				link = false;
			else if (name.equals("font") || name.equals("b") || name.equals("i") || name.equals("u"))
			{
				outer.add(current);
				current = pane.addStyle(InstantMessageCenter.STYLE_DYNAMIC, current);
				setAttributes(current, name, tag);
			}
			else if ((name.equals("/font") || name.equals("/b") || name.equals("/i") || name.equals("/u")) && (outer.size() > 0))
				current = outer.remove(outer.size() - 1);
		}
		if (center.getMenuParent().getEmoticons())
			center.getPeerMenuAPI().getEmoticonManager().convertTextToEmoticons(center.getProtocolName(), pane, bodyStart);
	}

	/**
	 * Sets on a style what a b, i, u or font tag gives; a size or colour that can't be read is left
	 * out.
	 */
	private static void setAttributes(Style style, String name, String tag)
	{
		if (name.equals("b"))
			StyleConstants.setBold(style, true);
		else if (name.equals("i"))
			StyleConstants.setItalic(style, true);
		else if (name.equals("u"))
			StyleConstants.setUnderline(style, true);
		else
		{
			String face = attribute(tag, "face");
			if (face != null)
				StyleConstants.setFontFamily(style, Utility.xmlDecode(face));
			try
			{
				String size = attribute(tag, "size");
				if (size != null)
					StyleConstants.setFontSize(style, Integer.parseInt(size.trim()));
			}
			catch (NumberFormatException e)
			{
			}
			try
			{
				String color = attribute(tag, "color");
				if (color != null)
					StyleConstants.setForeground(style, Color.decode(color.trim()));
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	/**
	 * The value of a name="value" attribute in a tag, or null when the tag has none.
	 */
	private static String attribute(String tag, String name)
	{
		int at = tag.toLowerCase().indexOf(" " + name + "=\"");
		if (at < 0)
			return null;
		int from = at + name.length() + 3;
		int to = tag.indexOf('"', from);
		return to < 0 ? null : tag.substring(from, to);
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
	 * ones (or, with no list, the ones shown now) that the log doesn't hold.
	 */
	public void restoreHistory(History logged, ArrayList<HistoryObject> shown)
	{
		ArrayList<HistoryObject> current = shown != null ? shown : new ArrayList<HistoryObject>(center.getHistoryList());
		ArrayList<String> held = new ArrayList<String>();
		center.getHistoryList().clear();
		center.setHistoryStatusCount(0);
		center.getHistoryTextPane().setText("");
		if (logged != null)
			for (int i = 0; i < logged.size(); i++)
			{
				append(logged.get(i), false, true);
				held.add(Arrays.toString(logged.get(i).getPackage()));
			}
		for (int i = 0; i < current.size(); i++)
			if (!held.remove(Arrays.toString(current.get(i).wrapper.getPackage())))
				append(current.get(i).wrapper, false, true);
		center.showHistoryEnd();
	}
}
