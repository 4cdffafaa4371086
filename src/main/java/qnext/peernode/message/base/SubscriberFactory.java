package qnext.peernode.message.base;

import com.zalrelix.utility.Toolbox;

import qnext.peernode.message.MessageNode;
import qnext.peernode.message.Subscriber;
import qnext.peernode.message.external.ExternalFriend;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Picks the Subscriber that sends for a contact: EIMSubscriber for contacts of an external IM
 * account, NativeSubscriber for Qnext and e-mail contacts.
 */
public final class SubscriberFactory
{
   public static Subscriber getInstance(MessageNode parent,PeerNodeWrapper node)
   {
      if (node.getPeerNodeSubscriber() instanceof ExternalFriend) return EIMSubscriber.getInstance(parent,node);
      return NativeSubscriber.getInstance(parent);
   }

   public static Object bytesToObject(byte[] data)
   {
      return Toolbox.bytesToObject(data);
   }
}
