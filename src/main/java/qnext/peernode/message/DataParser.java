package qnext.peernode.message;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import org.xml.sax.SAXException;

/**
 * Reads the saved per-contact parameters of the instant message window (Parameters.writeXML).
 */
public class DataParser extends SAXHandler
{
   private static final String[] TOKEN_NAMES={"im","log","time"};

   /**
    * The per-contact settings kept between sessions: logging and time display.
    */
   public static class Parameters
   {
      public boolean log=false;
      public boolean time=false;

      public String writeXML()
      {
         return "<"+TOKEN_NAMES[0]+"><"+TOKEN_NAMES[1]+">"+log+"</"+TOKEN_NAMES[1]+"><"+TOKEN_NAMES[2]+">"+time+"</"+TOKEN_NAMES[2]+"></"+TOKEN_NAMES[0]+">";
      }
   }

   /** The parameters read by the last XMLParse. */
   public Parameters config=null;

   /**
    * Returns the parsed parameters, or null when the data does not parse.
    */
   public Parameters XMLParse(String xmlData)
   {
      config=new Parameters();
      try
      {
         new Parser(this,TOKEN_NAMES).parse(xmlData.getBytes("utf-8"));
      }
      catch (Exception ex)
      {
         config=null;
      }
      return config;
   }

   public void characters(String s) throws SAXException
   {
      if (tokenPath(new int[]{0,1})) config.log=parseBoolean(s);
      else if (tokenPath(new int[]{0,2})) config.time=parseBoolean(s);
   }
}
