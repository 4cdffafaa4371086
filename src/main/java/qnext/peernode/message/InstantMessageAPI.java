/*
 * Exposes instant-message actions to the rest of the client, both as typed methods and through the
 * string-command dispatcher perform. The constructor and every public method first check the
 * "instantMessageAPI" QnextPermission. The send and post methods do little on the calling thread
 * beyond that check, plus a node lookup in sendMessage. They queue a Runnable through
 * Toolbox.invokeLater, and that Runnable calls into the parent MessageNode. perform unpacks a
 * positional Object array and forwards each command to these methods or to the node's
 * ExternalClientManager.
 */
package qnext.peernode.message;

import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.util.Date;

import javax.swing.JFrame;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.peernode.message.external.Account;
import qnext.peernode.message.external.ExternalClient;
import qnext.peernode.message.external.ExternalClientManager;
import qnext.peernode.message.external.ToolEventHandler;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Every method casts the inherited parent to MessageNode, so the menu passed to the constructor
 * must be one or a ClassCastException follows.
 */
final public class InstantMessageAPI extends PeerNodeAPI
{

  // ------------------------------------------------------------------------
  // Constructor with the parent menu
  // ------------------------------------------------------------------------
  public InstantMessageAPI(PeerNodeMenu parent)
  { super(parent);
    System.getSecurityManager().checkPermission(new QnextPermission("instantMessageAPI"));
  }

  // ------------------------------------------------------------------------
  // Send a quick message
  // ------------------------------------------------------------------------
  public void sendMessage(final int UID, final String message, final boolean history, final long age, final boolean carbon, final int carbonUID)
  { System.getSecurityManager().checkPermission(new QnextPermission("instantMessageAPI"));
    // The node is looked up on the calling thread; the conversation itself is found or opened
    // later, inside the queued task.
    final PeerNodeWrapper node = ((MessageNode)parent).getPeerMenuAPI().getNode(UID);
    Runnable onSwing = new Runnable()
    { public void run()
      { InstantMessageCenter center = ( (MessageNode)parent ).processInstantMessage(node, false);
        if (center != null)
           center.sendText(message, history, age, carbon, carbonUID);
      }
    };
    Toolbox.invokeLater(onSwing);
  }

  // ------------------------------------------------------------------------
  // Post a web message
  // ------------------------------------------------------------------------
  public void postWebMessage(final int UID, final int type, final long time)
  { System.getSecurityManager().checkPermission(new QnextPermission("instantMessageAPI"));
    Runnable onSwing = new Runnable()
    { public void run()
      { MessageWrapper wrapper = new MessageWrapper("", type, 0, 0, false, 0, null);
        // A time of 0 means now and is stamped by setMessageTime; any other value is taken as
        // epoch milliseconds through new Date(time).
        if (time==0)
           MessageWrapperAPI.setMessageTime(wrapper);
        else
           wrapper.messageTime = new Date(time);
        ((MessageNode)parent).postWebMessage(UID, wrapper);
      }
    };
    Toolbox.invokeLater(onSwing);
  }

  // ------------------------------------------------------------------------
  // Post a web message
  // ------------------------------------------------------------------------
  public void postWebMessage(final int UID, final String msg, final long time, final boolean carbon, final int carbonUID)
  { System.getSecurityManager().checkPermission(new QnextPermission("instantMessageAPI"));
    Runnable onSwing = new Runnable()
    { public void run()
      { MessageWrapper wrapper = new MessageWrapper(msg, 1, 0, 0, carbon, carbonUID, null);
        if (time==0)
           MessageWrapperAPI.setMessageTime(wrapper);
        else
           wrapper.messageTime = new Date(time);
        ((MessageNode)parent).postWebMessage(UID, wrapper);
      }
    };
    Toolbox.invokeLater(onSwing);
  }

  // ------------------------------------------------------------------------
  // Run the API functionality
  // ------------------------------------------------------------------------
  public Object perform(Object params[])
  { System.getSecurityManager().checkPermission(new QnextPermission("instantMessageAPI"));
    // params[0] selects the command and the other slots are positional and cast without checks, so
    // a wrong type or a short array throws ClassCastException or ArrayIndexOutOfBoundsException.
    String cmd = (String)params[0];
    // queryAccount is the only command that returns a value, the manager's account array;
    // removeAccount removes by the client's protocol and username rather than by the object.
    if (cmd.equals("initializeAccounts"))
       ( (MessageNode)parent ).getExternalClientManager().autoConnect();
    else if (cmd.equals("queryAccount"))
       return (( (MessageNode)parent ).getExternalClientManager().toArray());
    else if (cmd.equals("removeAccount"))
    { ExternalClient cs = (ExternalClient)params[1];
      ( (MessageNode)parent ).getExternalClientManager().remove(cs.getProtocol(), cs.getUsername());
    }
    else if (cmd.equals("addFriend"))
    { JFrame frame = (JFrame)params[1];
      ExternalClient cs = (ExternalClient)params[2];
      ToolEventHandler.showAddFriend(frame, ( (MessageNode)parent ).getExternalClientManager(), cs, null);
    }
    else if (cmd.equals("editAccount"))
    { JFrame frame = (JFrame)params[1];
      ExternalClient cs = (ExternalClient)params[2];
      // params[3] is a Boolean handed to the Account dialog as its verify flag.
      boolean verify = ( (Boolean)params[3] ).booleanValue();
      new Account(( ( (MessageNode)parent ).getExternalClientManager() ), frame, cs, verify).show();
    }
    else if (cmd.equals("addAccount"))
    { JFrame frame = (JFrame)params[1];
      String name = (String)params[2];
      boolean verify = ( (Boolean)params[3] ).booleanValue();
      // A negative protocol from nameToProtocol opens no dialog at all.
      int protocol = ExternalClientManager.nameToProtocol(name);
      int subtype = ExternalClientManager.nameToSubtype(name);
      if (protocol >= 0)
         new Account(( ( (MessageNode)parent ).getExternalClientManager() ), frame, protocol, subtype, verify).show();
    }
    else if (cmd.equals("sendMessage"))
    { int UID = ( (Integer)params[1] ).intValue();
      // Layout: cmd, Integer UID, String text, Boolean history, Long age, Boolean carbon, Integer
      // carbonUID; the send happens later in sendMessage's queued task.
      String msg = (String)params[2];
      boolean history = ( (Boolean)params[3] ).booleanValue();
      long age = ( (Long)params[4] ).longValue();
      boolean carbon = ( (Boolean)params[5] ).booleanValue();
      int carbonUID = ( (Integer)params[6] ).intValue();
      sendMessage(UID, msg, history, age, carbon, carbonUID);
    }
    else if (cmd.equals("postMessage"))
    { int UID = ( (Integer)params[1] ).intValue();
      // Layout: cmd, Integer UID, String text, Long time, Boolean carbon, Integer carbonUID; a
      // time of 0 stamps the current time.
      String msg = (String)params[2];
      long time = ( (Long)params[3] ).longValue();
      boolean carbon = ( (Boolean)params[4] ).booleanValue();
      int carbonUID = ( (Integer)params[5] ).intValue();
      postWebMessage(UID, msg, time, carbon, carbonUID);
    }
    else if (cmd.equals("postMessageType"))
    { int UID = ( (Integer)params[1] ).intValue();
      // Layout: cmd, Integer UID, Integer type, Long time.
      int type = ( (Integer)params[2] ).intValue();
      long time = ( (Long)params[3] ).longValue();
      postWebMessage(UID, type, time);
    }
    // Unknown commands, and every command except queryAccount, return null.
    return (null);
  }

}
