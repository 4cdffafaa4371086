package qnext.client.redirect.connection;

//*****************************************************************************
//    DESCRIPTION:	
/**
 *	MimeType Content types of POST request bodies
 */
//*****************************************************************************
public enum MimeType 
{
  BINARY,
  FORM;

  /**
   * Callers get their own array, so changing it never alters the enum constants.
   */
  public static MimeType[] copyValues() {
    return MimeType.values().clone();
  }
  
}
