/*
 * Sends instant messages, typing signals and nudges to Qnext contacts and e-mail contacts, and
 * reports their capabilities and per-contact options to the message node. Each send first tries
 * the contact's direct connection and falls back to a PeerMenuAPI server call when that fails.
 * E-mail contacts skip both and get the text by e-mail. Logging and time-display flags are read
 * from and written into the per-contact Parameters held by the parent MessageNode.
 */
package qnext.peernode.message.base;

import com.zalrelix.utility.Toolbox;

import qnext.peernode.message.DataParser;
import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageWrapper;
import qnext.peernode.message.Subscriber;
import qnext.peernode.message.TransferTransport;
import qnext.services.api.BroadcastNode;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Subscriber for Qnext contacts and e-mail contacts. A Qnext contact with a direct connection gets
 * the packed MessageWrapper, encrypted for that connection, in a TransferTransport; otherwise the
 * message goes through the server. E-mail contacts get the text as an e-mail.
 */
public class NativeSubscriber implements Subscriber
{
   /** The longest message a Qnext contact accepts, in characters. */
   private static final int MESSAGE_LIMIT=4096;

   /**
    * Shared instance; getInstance replaces it whenever a different MessageNode asks.
    */
   private static NativeSubscriber singleton=null;

   private PeerMenuAPI api;
   private MessageNode parent;
   /**
    * Counts server fallback sends of every kind and for every contact; each fallback uses the
    * current value and then increments it.
    */
   private long sequence=0;

   private NativeSubscriber(MessageNode parent)
   {
      this.parent=parent;
      this.api=parent.getPeerMenuAPI();
   }

   /**
    * One instance serves every Qnext and e-mail contact of the node.
    */
   public static synchronized NativeSubscriber getInstance(MessageNode parent)
   {
      // Asking with another parent builds a fresh instance, so the counter restarts at 0 and the
      // earlier instance is no longer returned.
      if ((singleton==null)||(singleton.parent!=parent)) singleton=new NativeSubscriber(parent);
      return singleton;
   }

   /**
    * Unpacks a received TransferTransport, decrypting it with the key of the connection it came on.
    */
   public static MessageWrapper decodeWrapper(TransferTransport transport,BroadcastNode bnode)
   {
      byte[] data=transport.data;
      try
      {
         // Decryption uses the receiving connection's key, so the transport must be decoded with
         // the same BroadcastNode it arrived on.
         data=bnode.decryptToBytes(data);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         // A failed decryption is only printed, and the caller gets null instead of a wrapper.
         return null;
      }
      return new MessageWrapper(data);
   }

   /**
    * Sends the wrapper over a direct connection. Returns false when there is none or it fails.
    */
   private boolean sendDirect(int UID,MessageWrapper wrapper)
   {
      BroadcastNode bnode=api.getBroadcastNode(UID);
      // No broadcast node means no direct connection, so the caller falls back to the server.
      if (bnode==null) return false;
      try
      {
         // The packed wrapper is encrypted for this connection before sending; broadcast's own
         // false result also triggers the fallback.
         return bnode.broadcast(new TransferTransport(bnode.encryptToBytes(wrapper.getPackage())));
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         return false;
      }
   }

   public void sendTyping(int UID,boolean typing)
   {
      // Typing and stop-typing are sent as an empty-text wrapper whose type code is chosen by the
      // flag.
      MessageWrapper wrapper=new MessageWrapper("",typing?3:4,0,0,false,0,null);
      if (!sendDirect(UID,wrapper)) api.sendTypingMessage(UID,typing,sequence++);
   }

   public void sendNudge(int UID)
   {
      MessageWrapper wrapper=new MessageWrapper("",5,0,0,false,0,null);
      if (!sendDirect(UID,wrapper)) api.sendNudgeMessage(UID,sequence++);
   }

   public int getLimit(int UID)
   {
      // The same limit is returned for every UID, e-mail contacts included.
      return MESSAGE_LIMIT;
   }

   public void sendMessage(int UID,String message,long age,boolean carbon,int carbonUID)
   {
      PeerNodeWrapper node=api.getNode(UID);
      // An unknown UID drops the message without any error.
      if (node==null) return;

      if (node.isEmailClient())
      {
         // E-mail gets the message converted from XML to plain text, titled with the contact's
         // name.
         api.postEmail(node.getEmail(),getTitle(UID),Toolbox.XMLToPlainText(message));
         return;
      }

      MessageWrapper wrapper=new MessageWrapper(message,0,0,age,carbon,carbonUID,null);
      // Age and carbon values travel only in the direct wrapper; the server call is given the text
      // and the next sequence number.
      if (!sendDirect(UID,wrapper)) api.sendWebMessage(UID,message,sequence++,false,0);
   }

   public String getTitle(int UID)
   {
      PeerNodeWrapper node=api.getNode(UID);
      // "???" stands in when the UID has no node.
      return (node==null)?"???":node.getName();
   }

   public String getProtocolName()
   {
      return "Qnext";
   }

   public boolean getLogging(int UID)
   {
      return parent.getParameters(UID).log;
   }

   public boolean getTimeDisplay(int UID)
   {
      return parent.getParameters(UID).time;
   }

   public void setLogging(int UID,boolean logging)
   {
      DataParser.Parameters params=parent.getParameters(UID);
      // The flag is set on the object getParameters returns; nothing is written back here.
      params.log=logging;
   }

   public void setTimeDisplay(int UID,boolean display)
   {
      DataParser.Parameters params=parent.getParameters(UID);
      params.time=display;
   }

   public String getUniqueIdentifier(int UID)
   {
      PeerNodeWrapper node=api.getNode(UID);
      // E-mail contacts are identified by address, everyone else by the decimal UID, e.g. 42 gives
      // "42".
      if ((node!=null)&&(node.isEmailClient())) return node.getEmail();
      return Integer.toString(UID);
   }

   private boolean isQnext(int UID)
   {
      PeerNodeWrapper node=api.getNode(UID);
      // Unknown UIDs and e-mail contacts count as non-Qnext, so every capability below that uses
      // this is false for them.
      return (node!=null)&&(node.isQnextClient());
   }

   public boolean hasRichText(int UID) { return true; }

   public boolean hasUniformRichText(int UID) { return false; }

   public boolean isSecure(int UID) { return isQnext(UID); }

   public boolean hasVideo(int UID) { return isQnext(UID); }

   public boolean hasAudio(int UID) { return isQnext(UID); }

   public boolean hasGames(int UID) { return isQnext(UID); }

   public boolean hasTransfer(int UID) { return isQnext(UID); }

   public boolean hasNudge(int UID) { return isQnext(UID); }

   public boolean getSendOnEnter(int UID)
   {
      return parent.getSendOnEnter();
   }

   public String getStatusMessage(int UID)
   {
      return null;
   }
}
