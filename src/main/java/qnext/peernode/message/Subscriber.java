/*
 * Contract a chat protocol implements: sending typing state, nudges and messages, and answering
 * queries about title, limit, logging, timestamps, status and capabilities such as rich text,
 * video, audio, games, transfer and nudge. Every method except getProtocolName takes an int index,
 * whose meaning callers and implementers must agree on.
 */
package qnext.peernode.message;

public interface Subscriber
{
	void sendTyping(int index, boolean typing);
	void sendNudge(int index);
	int getLimit(int index);
	void sendMessage(int index, String message, long age, boolean carbon, int carbonUID);
	String getTitle(int index);
	String getProtocolName();
	boolean getLogging(int index);
	boolean getTimeDisplay(int index);
	void setLogging(int index, boolean logging);
	void setTimeDisplay(int index, boolean display);
	String getUniqueIdentifier(int index);
	boolean hasRichText(int index);
	boolean hasUniformRichText(int index);
	boolean isSecure(int index);
	boolean hasVideo(int index);
	boolean hasAudio(int index);
	boolean hasGames(int index);
	boolean hasTransfer(int index);
	boolean hasNudge(int index);
    boolean getSendOnEnter(int index);
	String getStatusMessage(int index);
}
