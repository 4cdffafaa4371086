/*
 * Parses the saved configuration as a token-driven SAX handler. XMLParse starts a fresh
 * ConfigParams, and the parser then calls startElement, characters and endElement. characters
 * routes each text by where it sits: inside an account it fills the pending ProtocolDescription,
 * under the attributes element it fills the default text attributes, and elsewhere it sets a
 * top-level option. Each closed account goes to the manager, and params and description carry
 * state between the callbacks of one parse.
 */
package qnext.peernode.message;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;
import com.zalrelix.utility.BitStream;

import org.xml.sax.SAXException;

import qnext.peernode.message.external.ExternalClientManager;
import qnext.peernode.message.external.ProtocolDescription;

/**
 * Reads the saved instant message configuration of an account (see ConfigParams.tokenNames) and
 * adds each external account it lists to the ExternalClientManager.
 */
public class ConfigurationParser extends SAXHandler
{
   private final ExternalClientManager manager;
   private ConfigParams params=null;
   /**
    * Non-null only between the start and end of an account element; while set, characters reads
    * account fields.
    */
   private ProtocolDescription description=null;

   public ConfigurationParser(ExternalClientManager manager)
   {
      this.manager=manager;
   }

   public ConfigParams getDefaultConfiguration()
   {
      return new ConfigParams();
   }

   /**
    * Returns the parsed parameters; data that fails to parse gives the defaults.
    */
   public ConfigParams XMLParse(String xmlData)
   {
      // Set before parsing, so a parse that fails part way returns the fields read before the
      // failure, with defaults for the rest.
      params=new ConfigParams();
      try
      {
         new Parser(this,ConfigParams.tokenNames).parse(xmlData.getBytes("utf-8"));
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      return params;
   }

   public void startElement(int token) throws SAXException
   {
      if (token==10) description=new ProtocolDescription();
   }

   public void endElement(int token) throws SAXException
   {
      // The password was saved encoded, so the account is added as encoded.
      if ((token==10)&&(description!=null))
      {
         // Cleared even without a manager, so text after the element is read as options again.
         if (manager!=null) manager.add(description,true);
         description=null;
      }
   }

   public void characters(String s) throws SAXException
   {
      int[] path=getTokenPath();
      // Text outside any element is ignored.
      if (path.length==0) return;
      int token=path[path.length-1];
      try
      {
         // Account fields are checked first, so an account's own elements never touch the text
         // attributes. For example, a size (30) under attributes (25) sets the font size, while a
         // size elsewhere falls to readOption and is ignored.
         if (description!=null)
            readAccount(token,s);
         else if ((path.length>=2)&&(path[path.length-2]==25))
            readAttribute(token,s);
         else
            readOption(token,s);
      }
      catch (NumberFormatException ex)
      {
         // A bad number keeps the default.
      }
   }

   private void readOption(int token,String s)
   {
      // Tokens not listed here, such as 7, 9 and account-only names, have no effect.
      switch (token)
      {
         case 0: params.sound=parseBoolean(s); break;
         case 1: params.emoticons=parseBoolean(s); break;
         case 2: params.spellchecker=parseBoolean(s); break;
         case 3: params.visitors=parseBoolean(s); break;
         case 4: params.typing=parseBoolean(s); break;
         case 5: params.sendOnEnter=parseBoolean(s); break;
         case 6: params.logblock=parseBoolean(s); break;
         case 8: params.autohide=parseBoolean(s); break;
         case 12: params.palette=Integer.parseInt(s.trim()); break;
      }
   }

   private void readAttribute(int token,String s)
   {
      TextAttributes att=params.attributes;
      switch (token)
      {
         case 26: att.bold=parseBoolean(s); break;
         case 27: att.italic=parseBoolean(s); break;
         case 28: att.underline=parseBoolean(s); break;
         case 29: att.face=s; break;
         case 30: att.size=Integer.parseInt(s.trim()); break;
         // decodeColor reads the signed ARGB int that writeXML stores, alpha included.
         case 31: att.color=ConfigParams.decodeColor(s); break;
      }
   }

   private void readAccount(int token,String s)
   {
      ProtocolDescription d=description;
      switch (token)
      {
         case 11: d.protocol=Integer.parseInt(s.trim()); break;
         case 23: d.subtype=Integer.parseInt(s.trim()); break;
         case 16: d.username=s; break;
         case 17: d.password=s; break;
         case 13: d.autoConnect=parseBoolean(s); break;
         case 15: d.reconnect=parseBoolean(s); break;
         case 14: d.lastState=Integer.parseInt(s.trim()); break;
         // The checksum is stored in hex; if the hex can't be read, decodeChecksum gives an empty
         // string and the account is still added.
         case 32: d.avatarChecksum=decodeChecksum(s); break;
         case 18: d.server=s; break;
         case 19: d.port=Integer.parseInt(s.trim()); break;
         case 20: d.useXMPP=parseBoolean(s); break;
         case 21: d.useSecure=parseBoolean(s); break;
         case 22: d.requireSecure=parseBoolean(s); break;
         case 24: d.resource=s; break;
      }
   }

   // ExternalClient writes the checksum as the hex of its UTF-8 bytes.
   private static String decodeChecksum(String hex)
   {
      try
      {
         return new String(BitStream.decodeHexString(hex.trim()),"utf-8");
      }
      catch (Exception ex)
      {
         return "";
      }
   }
}
