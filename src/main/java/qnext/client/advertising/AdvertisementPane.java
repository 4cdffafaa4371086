package qnext.client.advertising;

import com.zalrelix.utility.Toolbox;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import qnext.client.internal.AdvertiseCallback;
import qnext.client.server.QnextServerCore;

/**
 * Advertisement panel.
 */
public class AdvertisementPane extends JTextPane implements AdvertiseCallback {
	private static final String CONTENT_PREFIX = "content=\"";	// Begin Meta refresh content
	private static final String QUOTE = "\"";					// End Meta refresh content

	private static final String URL_PREFIX = "url=";			// Begin refresh URL

	private String currentUrl;
	private QnextServerCore context;

	public AdvertisementPane(QnextServerCore context_,String defaultUrl) {
		currentUrl = defaultUrl;
		context = context_;

		setContentType("text/html");
		setMargin(new Insets(0, 0, 0, 0));
		setOpaque(false);
		setBorder(null);
		setEditable(false);
		setFocusable(false);

		addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					context.nativeLink.activateBrowser(e.getURL().toExternalForm());
				}
			}
		});

		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// A "page" change fires once setPage has loaded a document, so every loaded
				// advertisement is scanned from its start for a refresh tag.
				if (e.getPropertyName().equals("page")) {
					parseRefresh(getText(),0);
				}
			}
		});
	}

	/**
	 * Schedule an advertisement.
	 * 
	 * @param delay number of milliseconds to wait before loading the advertisement
	 * @param url URL to load
	 */
	private void scheduleAdvertisment(int delay,final String url) {
		AbstractAction action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setAdvertisment(url);
			}
		};

		// The timer fires once on the Swing event thread. Every refresh tag that parses starts its
		// own timer.
		Timer timer = new Timer(delay,action);

		timer.setRepeats(false);
		timer.start();
	}
	
	/**
	 * Parse possible meta-refresh command embedded in HTML page.
	 * 
	 * @param text HTML to parse
	 * @param i offset to begin parsing
	 */
	private void parseRefresh(String text,int i) {
		int t = text.indexOf(CONTENT_PREFIX,i);

		if (t < 0) {
			return;
		}

		// Extract content inside meta-refresh tag.

		int u = t + CONTENT_PREFIX.length();
		int v = text.indexOf(QUOTE,u);

		// A missing closing quote or empty content skips this match, and the scan resumes just
		// past the prefix so a later tag can still match.
		if ((v < 0) || (u == v)) {
			parseRefresh(text,u);

			return;
		}

		String content = text.substring(u,v);

		// Determine delay in seconds.

		int w = content.indexOf(";");

		if (w < 0) {
			parseRefresh(text,u);

			return;
		}

		String delay = content.substring(0,w).trim();
		
		// Extract refresh URL.

		int x = content.toLowerCase().indexOf(URL_PREFIX);

		if (x < 0) {
			parseRefresh(text,u);

			return;
		}

		int y = x + URL_PREFIX.length();

		HTMLDocument doc = (HTMLDocument) getDocument();
		String url_ = content.substring(y).trim();

		// Schedule load.

		try {
			// The delay is in seconds, e.g. "5" gives 5000 ms. A non-numeric delay throws, and the
			// scan moves on to the next tag.
			scheduleAdvertisment(Integer.parseInt(delay) * 1000,new URL(doc.getBase(),url_).toExternalForm());
		}
		catch (Exception e) {
			parseRefresh(text,u);
		}
	}

	/* (non-Javadoc)
	 * @see qnext.client.internal.AdvertiseCallback#setAdvertisment(java.lang.String)
	 */
	public void setAdvertisment(String url) {
		// A null URL reloads the current one. If none was ever set, nothing happens.
		if (url == null) {
			url = currentUrl;
		}

		if (url == null) {
			return;
		}

		String uidToken = "uid=" + context.getActiveUid();

		// The token is joined with "&" whatever the URL already holds.
		if (url.indexOf(uidToken) < 0) {
			url += "&" + uidToken;	// Append uid if missing.
		}
	
		final String finalUrl = url;

		Toolbox.invokeLater(new Runnable() {
			public void run() {
				try {
					// currentUrl is updated before setPage, so a later null call reloads this URL
					// even if loading fails.
					currentUrl = finalUrl;
					setPage(currentUrl);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}
}
