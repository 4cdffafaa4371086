/*
 * Orders audience entries by a numeric rank and, within a rank, by name ignoring case. Ranks 0 to
 * 4 put everyone, friends, Qnext groups, peers and email clients first. All other nodes fall into
 * blocks of 100 by their container's index in the current account's containers, ordered within a
 * block as protocol, group, then other.
 */
package qnext.client.explorer.shares;

import java.util.Comparator;

import qnext.client.server.QnextServerCore;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;

public class AudienceSort
        implements
            Comparator<Object> {

    private static final int   SORT_EVERYONE       = 0;

    private static final int   SORT_FRIEND         = 1;

    private static final int   SORT_PROTOCOL_GROUP = 2;

    private static final int   SORT_PEER           = 3;

    private static final int   SORT_EMAIL          = 4;

    private static final int   SORT_EXTERNAL       = 5;

    private static final int   SORT_GROUP          = 6;

    private static final int   SORT_OTHER          = 7;

    private QnextServerCore      server;

    // CONSTRUCTOR

    protected AudienceSort(QnextServerCore server) {
        this.server = server;
    }

    // GET RANK

    private int rankOf(Object o) {
        if (o instanceof PeerNode) {
            PeerNode node = (PeerNode) o;

            // special nodes first
            NodeTreeManager tree = server.getAccountManager().getCurrentEntry().getPeers();
            // Compares identity with the current tree's special nodes, so a detached copy of them
            // does not get these ranks.
            if (node == tree.getAnonymousNode()) { return SORT_EVERYONE; }
            if (node == tree.getFriendsNode()) { return SORT_FRIEND; }

            // Qnext group
            if (node.isGroup() && node.getContainer().isQnextProtocol()) { return SORT_PROTOCOL_GROUP; }

            // user
            if (node.isPeerClient()) { return SORT_PEER; }

            // email client
            if (node.isEmailClient()) { return SORT_EMAIL; }

            // sort by protocol then by group/user
            int containerBlock = (server.getAccountManager().getCurrentEntry().getContainers().indexOfNode(node.getContainer()) + 1) * 100;
            // Blocks of 100 follow the container's position in the tree. The first container gives
            // 105–107 and the second 205–207.
            if (node.isExternalProtocol()) { return containerBlock + SORT_EXTERNAL; }
            // If indexOfNode yields -1, the block is 0, giving ranks 5 to 7 just after email
            // clients and before every indexed container.
            if (node.isGroup()) { return containerBlock + SORT_GROUP; }
            return containerBlock + SORT_OTHER;
        }
        // Objects that are not PeerNodes get the top rank.
        return SORT_EVERYONE;
    }

    // COMPARE TO

    public int compare(Object o1, Object o2) {
        int r1 = rankOf(o1);
        int r2 = rankOf(o2);
        if (r1 < r2) {
            return -1;
        } else if (r1 > r2) {
            return 1;
        } else {
            // Ties are broken by name, and the casts here assume that both objects are PeerNodes.
            return ((PeerNode) o1).getName().compareToIgnoreCase(
                    ((PeerNode) o2).getName());
        }
    }

}
