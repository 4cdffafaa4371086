package com.zalrelix.skin.label;

/**
 * Hyperlink event handler.
 */
public interface HyperlinkListener {
   /** Catch hyperlink click request. */
   public void hyperlinkPressed(String url);
}
