package qnext.peernode.message;

import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.sax.Utility;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import qnext.services.emoticon.EmoticonManager;

/**
 * Turns the typed text of an InstantMessageCenter into the message markup: the text encoded, line
 * breaks as br tags, emoticons back to their tags and, with attributes, wrapped in the font tags of
 * the send pane's style.
 */
public class ExportText
{
	private final InstantMessageCenter center;

	public ExportText(InstantMessageCenter center)
	{
		this.center = center;
	}

	/**
	 * Replaces emoticon characters of the send pane by their tags, when text is the pane's text.
	 */
	private String expandEmoticons(String text)
	{
		if (!text.equals(center.getSendTextPane().getText()))
			return text;
		StyledDocument doc = center.getSendTextPane().getStyledDocument();
		String prefix = EmoticonManager.getPrefix(center.getProtocolName());
		StringBuffer out = new StringBuffer();
		int skipped = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\r')
			{
				skipped++;
				continue;
			}
			String name = (String) doc.getCharacterElement(i - skipped).getAttributes().getAttribute(AttributeSet.NameAttribute);
			if ((name != null) && name.startsWith(prefix))
				out.append(name.substring(prefix.length()));
			else
				out.append(c);
		}
		return out.toString();
	}

	public String export(String text, boolean attrib, boolean emotes)
	{
		String plain = emotes ? expandEmoticons(text) : Toolbox.replaceAll(text, "\r", "");
		if (plain.trim().length() == 0)
			return "";
		String body = Toolbox.replaceAll(Utility.xmlEncode(plain), "\n", "<br>");
		if (!attrib)
			return body;

		InstanceTextPane pane = center.getSendTextPane();
		StyledDocument doc = pane.getStyledDocument();
		AttributeSet att = doc.getCharacterElement(0).getAttributes();
		// spelling and link marks colour the text on screen only: the writer's colour is that of
		// the first unmarked run, else the pane's logical style
		Color error = StyleConstants.getForeground(pane.getStyle("error"));
		Color url = StyleConstants.getForeground(pane.getStyle("url"));
		Color color = StyleConstants.getForeground(pane.getLogicalStyle());
		for (int i = 0; i < doc.getLength(); i = doc.getCharacterElement(i).getEndOffset()) {
			Color run = StyleConstants.getForeground(doc.getCharacterElement(i).getAttributes());
			if (!run.equals(error) && !run.equals(url)) {
				color = run;
				break;
			}
		}
		String open = "<font face=\"" + Utility.xmlEncode(StyleConstants.getFontFamily(att)) + "\" size=\"" + StyleConstants.getFontSize(att) + "\" color=\"#"
				+ String.format("%06x", color.getRGB() & 0xffffff) + "\">";
		String close = "</font>";
		if (StyleConstants.isBold(att)) { open += "<b>"; close = "</b>" + close; }
		if (StyleConstants.isItalic(att)) { open += "<i>"; close = "</i>" + close; }
		if (StyleConstants.isUnderline(att)) { open += "<u>"; close = "</u>" + close; }
		return open + body + close;
	}
}
