/*
 * Builds short labels for log messages from IPs, uids, zones, services and peer nodes.
 */
package qnext.client.logging;

import qnext.client.implement.LiveZonePanel;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.Zone;
import qnext.client.zone.ZoneClientExtension;
import qnext.client.zone.ZoneServiceConnector;

public class DebugStrings {
    public static String describeIp(String ip) {
        return "IP(" + ip + ")";
    }

    public static String describeZonePanel(LiveZonePanel panel) {
        // A panel that is a ZoneClientExtension with zone info is labelled from that info; any
        // other panel, or one whose info is null, falls back to its name.
        if (panel instanceof ZoneClientExtension) {
            Zone zone = ((ZoneClientExtension)panel).getZoneInfo();
            if (zone != null) return describeZoneInfo(zone);
        }
        return "Zone(" + panel.getName() + ")";
    }

    public static String describeZoneInfo(Zone zone) {
        // A zone named Lobby with uid 7 gives "Zone(Lobby:7)".
        return "Zone(" + zone.getName() + ":" + zone.getUid() + ")";
    }

    public static String describeService(ZoneServiceConnector connector) {
        return "Service(" + connector.getService().getName() + ")";
    }

    public static String describeUid(int uid) {
        return "UID(" + uid + ")";
    }

    public static String describeNode(PeerNode node) {
        return node.debugString();
    }

    public static String describeClient(PeerNodeClient node) {
        return node.debugString() + " " + describeIp(node.getIP());
    }

    /**
     * Same format as describeClient, but with a given IP instead of one read from the node.
     */
    public static String describeNodeIp(PeerNode node, String ip) {
        return node.debugString() + " " + describeIp(ip);
    }
}
