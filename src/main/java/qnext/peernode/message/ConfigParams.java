package qnext.peernode.message;

import java.awt.Color;

import qnext.services.colorpicker.Palette;

/**
 * The instant message options of one account, with the default text attributes. writeXML gives the
 * option elements that MessageNode wraps in the tokenNames[7] element; ConfigurationParser reads
 * them back with the same token names.
 */
public class ConfigParams
{
   /**
    * Element names of the saved configuration. The index of each name is fixed: ExternalClient and
    * ExternalClientJabber write the account elements by index.
    */
   public static final String[] tokenNames={
      "sound",            // 0
      "emoticons",        // 1
      "spellchecker",     // 2
      "visitors",         // 3
      "typing",           // 4
      "sendonenter",      // 5
      "logblock",         // 6
      "instantmessage",   // 7  root
      "autohide",         // 8
      "external",         // 9  account list
      "account",          // 10 one external account
      "protocol",         // 11
      "palette",          // 12
      "autoconnect",      // 13
      "laststate",        // 14
      "reconnect",        // 15
      "username",         // 16
      "password",         // 17
      "server",           // 18
      "port",             // 19
      "xmpp",             // 20
      "usesecure",        // 21
      "requiresecure",    // 22
      "subprotocol",      // 23
      "resource",         // 24
      "attributes",       // 25 default text attributes
      "bold",             // 26
      "italic",           // 27
      "underline",        // 28
      "face",             // 29
      "size",             // 30
      "color",            // 31
      "avatar"            // 32 avatar checksum
   };

   public boolean sound=true;
   public boolean emoticons=true;
   public boolean spellchecker=true;
   public boolean visitors=true;
   public boolean typing=true;
   public boolean sendOnEnter=true;
   public boolean logblock=false;
   public boolean autohide=false;
   public int palette=0;

   public TextAttributes attributes=new TextAttributes(false,false,false,"SansSerif",12,Palette.automatic);

   private static void element(StringBuffer buffer,int token,Object value)
   {
      buffer.append("<"+tokenNames[token]+">"+value+"</"+tokenNames[token]+">");
   }

   public String writeXML()
   {
      StringBuffer buffer=new StringBuffer();

      element(buffer,0,sound);
      element(buffer,1,emoticons);
      element(buffer,2,spellchecker);
      element(buffer,3,visitors);
      element(buffer,4,typing);
      element(buffer,5,sendOnEnter);
      element(buffer,6,logblock);
      element(buffer,8,autohide);
      element(buffer,12,palette);

      buffer.append("<"+tokenNames[25]+">");
      element(buffer,26,attributes.bold);
      element(buffer,27,attributes.italic);
      element(buffer,28,attributes.underline);
      if (attributes.face!=null) element(buffer,29,com.zalrelix.sax.Utility.xmlEncode(attributes.face));
      element(buffer,30,attributes.size);
      if (attributes.color!=null) element(buffer,31,Integer.toString(attributes.color.getRGB()));
      buffer.append("</"+tokenNames[25]+">");

      return buffer.toString();
   }

   protected static Color decodeColor(String value)
   {
      return new Color(Integer.parseInt(value.trim()),true);
   }
}
