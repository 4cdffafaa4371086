/*
 * Adapts one external messaging client to the Subscriber interface used by the message node.
 * getInstance keeps one instance per ExternalClient in a static table, so all friends on the same
 * client share it, along with the parent and API of whichever call created it. Per-UID lookups
 * find the PeerNodeWrapper through PeerMenuAPI and cast its subscriber to ExternalFriend.
 * Capability and protocol queries go straight to the client and ignore the UID. Logging and
 * time-display settings are written both to the parent's DataParser.Parameters and to the friend,
 * and the parameters serve as the fallback when no node is found.
 */
package qnext.peernode.message.base;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;

import qnext.peernode.message.DataParser;
import qnext.peernode.message.MessageNode;
import qnext.peernode.message.Subscriber;
import qnext.peernode.message.external.ExternalClient;
import qnext.peernode.message.external.ExternalFriend;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class EIMSubscriber implements Subscriber
{
   /**
    * Maps each external client to its single adapter instance.
    */
   private static Hashtable<ExternalClient,EIMSubscriber> list=new Hashtable<ExternalClient,EIMSubscriber>();

   private PeerMenuAPI api;
   private MessageNode parent;
   private ExternalClient externalClient;

   /**
    * The node's subscriber must be an ExternalFriend and its client an ExternalClient, or the
    * casts throw ClassCastException.
    */
   private EIMSubscriber(MessageNode parent, PeerNodeWrapper node)
   {
      this.parent=parent;
      this.api=parent.getPeerMenuAPI();

      ExternalFriend externalNode=(ExternalFriend)node.getPeerNodeSubscriber();
      this.externalClient=(ExternalClient)externalNode.getClient();
   }

   /**
    * Once an instance exists for a client, later parent and node arguments are not used. For
    * example, friends A and B on one client both get the instance built from A's call.
    */
   public static EIMSubscriber getInstance(MessageNode parent, PeerNodeWrapper node)
   {
      ExternalFriend externalNode=(ExternalFriend)node.getPeerNodeSubscriber();
      ExternalClient externalClient=(ExternalClient)externalNode.getClient();
      EIMSubscriber singleton=list.get(externalClient);

      if(singleton==null)
      {
         singleton=new EIMSubscriber(parent,node);
         list.put(externalClient,singleton);
      }

      return singleton;
   }

   public void sendTyping(int UID,boolean state)
   {
      this.externalClient.sendTyping(api.getNode(UID),state);
   }

   public void sendNudge(int UID)
   {
      this.externalClient.sendNudge(api.getNode(UID));
   }

   /**
    * Nudge support is a property of the whole client, so the UID plays no part.
    */
   public boolean hasNudge(int UID)
   {
      return this.externalClient.getCaps().isSupported(IEIMCaps.Cap.Nudge);
   }

   public String getProtocolName()
   {
      return this.externalClient.getProtocolName();
   }

   /**
    * The length limit is the client's maximum text length, the same for every UID.
    */
   public int getLimit(int UID)
   {
      return this.externalClient.getCaps().getLengthTextMax();
   }

   /**
    * An unknown UID sends nothing. Otherwise the message is addressed by the friend's name, with
    * true as the client call's third argument.
    */
   public void sendMessage(int UID,String message,long age,boolean carbon,int carbonUID)
   {
      PeerNodeWrapper node=api.getNode(UID);

      if(node!=null)
      {
         ExternalFriend externalNode=(ExternalFriend)node.getPeerNodeSubscriber();
         this.externalClient.sendMessage(externalNode.getName(),message,true);
      }
   }

   /**
    * The nickname is the display name, followed by " (user)" when it differs from the user name
    * ignoring case. For example, "Sam" and "sam99" give "Sam (sam99)", while "SAM" and "sam" give
    * "SAM". The template then fills %1 with the nickname, %2 with the protocol and %3 with the
    * client's display name. An unknown UID gives "???".
    */
   public String getTitle(int UID)
   {
      PeerNodeWrapper node=api.getNode(UID);

      if(node!=null)
      {
         ExternalFriend externalNode=(ExternalFriend)node.getPeerNodeSubscriber();
         String protocol=this.externalClient.getProtocolName();
         String nick=externalNode.getDisplayName();
         String user=externalNode.getName();

         if(!nick.equalsIgnoreCase(user))
            nick+=" ("+user+")";

         String title=api.skin.getSkin().findStringTableEntry("im.external.title");
         title=Toolbox.replaceAll(title,"%1",nick);
         title=Toolbox.replaceAll(title,"%2",protocol);
         title=Toolbox.replaceAll(title,"%3",this.externalClient.getDisplayName());

         return title;
      }
      else
         return("???");
   }

   /**
    * The friend's own setting wins, and the parent's stored parameters are used only when the UID
    * has no node.
    */
   public boolean getLogging(int UID)
   {
      PeerNodeWrapper node=api.getNode(UID);

      if(node!=null)
      {
         ExternalFriend externalNode=(ExternalFriend)node.getPeerNodeSubscriber();
         return externalNode.getLog();
      }
      else
      {
         final DataParser.Parameters params=parent.getParameters(UID);
         return params.log;
      }
   }

   public boolean getTimeDisplay(int UID)
   {
      PeerNodeWrapper node=api.getNode(UID);

      if(node!=null)
      {
         ExternalFriend externalNode=(ExternalFriend)node.getPeerNodeSubscriber();
         return externalNode.getTimeDisplay();
      }
      else
      {
         final DataParser.Parameters params=parent.getParameters(UID);
         return params.time;
      }
   }

   /**
    * Parameters are updated first, so getLogging's fallback still reflects the new value when the
    * node is missing.
    */
   public void setLogging(int UID,boolean state)
   {
      final DataParser.Parameters params=parent.getParameters(UID);
      params.log=state;

      PeerNodeWrapper node=api.getNode(UID);

      if(node!=null)
      {
         ExternalFriend externalNode=(ExternalFriend)node.getPeerNodeSubscriber();
         externalNode.setLog(state);
      }
   }

   public void setTimeDisplay(int UID,boolean state)
   {
      final DataParser.Parameters params=parent.getParameters(UID);
      params.time=state;

      PeerNodeWrapper node=api.getNode(UID);

      if(node!=null)
      {
         ExternalFriend externalNode=(ExternalFriend)node.getPeerNodeSubscriber();
         externalNode.setTimeDisplay(state);
      }
   }

   /**
    * Returns null when the UID has no node.
    */
   public String getUniqueIdentifier(int UID)
   {
      PeerNodeWrapper node=api.getNode(UID);

      if(node!=null)
      {
         ExternalFriend externalNode=(ExternalFriend)node.getPeerNodeSubscriber();
         return externalNode.getUniqueIdentifier();
      }
      else
      {
         return null;
      }
   }

   public boolean hasRichText(int UID)
   {
      return this.externalClient.hasRichText();
   }

   public boolean hasUniformRichText(int UID)
   {
      return this.externalClient.hasUniformRichText();
   }

   public boolean isSecure(int UID)
   {
      return this.externalClient.isSecure();
   }

   /**
    * Video, audio and games are reported as unsupported for every external contact.
    */
   public boolean hasVideo(int UID)
   {
      return false;
   }

   public boolean hasAudio(int UID)
   {
      return false;
   }

   public boolean hasGames(int UID)
   {
      return false;
   }

   public boolean hasTransfer(int UID)
   {
      return this.externalClient.getCaps().isSupported(IEIMCaps.Cap.FTMain);
   }

   /**
    * Send-on-enter comes from the parent and is the same for every UID.
    */
   public boolean getSendOnEnter(int UID)
   {
      return this.parent.getSendOnEnter();
   }

   public String getStatusMessage(int UID)
   {
      return null;
   }
}
