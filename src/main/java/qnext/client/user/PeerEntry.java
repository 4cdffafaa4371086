/*
 * Records one peer in a list of contacts going online or offline: its name, UID, optional reason
 * and a millisecond timestamp whose long-date, short-time text is cached. Entries sort by name
 * ignoring case and write themselves as a peer XML element through the server core's indented
 * writer.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;

import qnext.client.server.QnextServerCore;

/**
 * Data object.<br>
 * List of certain types of peer entries that a user goes on and offline from
 */
public final class PeerEntry implements Comparable {

  private String         name = null;
  private int            uid;
  private String         reason = null;
  private long           time;
  private String         formattedTime;
  private boolean        newFlag = false;
  
  /**
   * Formats the time at once so getFormattedTime agrees with time from the start.
   */
  protected PeerEntry( String name, int uid, long time ) {
    this.name = name;
    this.uid  = uid;
    this.time = time;
    formatTime();
  }
  
  public String toString() {
    return name;
  }
  
  /**
   * Case is ignored, so entries named Bob and bob compare as equal.
   */
  public int compareTo( Object other ) {
  	return toString().toLowerCase().compareTo(other.toString().toLowerCase());
  }

  public boolean isNew() {
    return newFlag;
  }

  public void setNew( boolean flag ) {
    newFlag = flag;
  }
  
  private void formatTime() {
    // A time of zero counts as unset and leaves the formatted text null.
    if (time != 0) {
      formattedTime = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.SHORT).format(Long.valueOf(time));
    } else {
      formattedTime = null;
    } 

  }
  
  public String getFormattedTime() {
  	return formattedTime;
  }
  
  public long getTime() {
    return time;
  }

  /**
   * Reformats so the cached text follows the new time.
   */
  public void setTime( long time ) {
    this.time = time;
    formatTime();
  }
  
  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }
  
  public String getReason() {
    return reason;
  }

  public void setReason( String reason ) {
    this.reason = reason;
  }
  
  public int getUID() {
    return uid;
  }

  public void writeXml( QnextServerCore core, OutputStreamWriter out, int indent ) throws IOException {
    // Indent goes up after the opening tag so the child elements sit one level deeper, and the
    // closing tag drops it back; reason is written only when set, while name and reason are
    // XML-encoded.
    core.writeIndented( out, indent++, "<peer>" );
      core.writeIndented( out, indent, "<name>" + Utility.xmlEncode(getName()) + "</name>" );
      if (getReason() != null) {
        core.writeIndented( out, indent, "<reason>" + Utility.xmlEncode(getReason()) + "</reason>" );
      }
      core.writeIndented( out, indent, "<uid>" + getUID() + "</uid>" );
      core.writeIndented( out, indent, "<time>" + getTime() + "</time>" );    
    core.writeIndented( out, --indent, "</peer>" );
  }

} // end PeerEntry class
