package qnext.client.user;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import qnext.client.server.QnextServerCore;

/**
 * The body of the event popup: one line per node event, with the event's icon and text.
 */
public class NotificationPanel extends JPanel
{
	private QnextServerCore server = null;

	public NotificationPanel(QnextServerCore server)
	{
		this.server = server;
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(6, 8, 6, 8)));
	}

	/**
	 * Replaces the lines with the given NodeEvents.
	 */
	public void setEvents(List events)
	{
		removeAll();
		setLayout(new GridLayout(Math.max(1, events.size()), 1, 0, 4));
		for (int i = 0; i < events.size(); i++)
		{
			NodeEvent event = (NodeEvent) events.get(i);
			JLabel line = new JLabel(toHtml(server.nodeEventMonitor.getEventText(event)), server.nodeEventMonitor.getEventIcon(event), JLabel.LEFT);
			add(line);
		}
		revalidate();
		repaint();
	}

	/**
	 * The event text is written in the skin's label markup: new lines and tags such as [i]...[/i]
	 * (MessageNode.prepareEventNode). A JLabel shows that as HTML.
	 */
	private static String toHtml(String text)
	{
		String html = text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
		return "<html>" + html.replaceAll("\\[(/?[biu])\\]", "<$1>") + "</html>";
	}
}
