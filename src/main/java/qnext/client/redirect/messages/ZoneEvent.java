/*
 * Event listing zones between two users, who are identified by owner and target uids; both
 * constructors tag it with event type 16.
 */
package qnext.client.redirect.messages;

import java.util.List;

public class ZoneEvent extends BaseEvent {

        /**
         * These fields are package-private, so classes in this package may read and write them
         * directly, bypassing the setters.
         */
        List<ZoneTo> zoneList;
        int targetUid;
        int ownerUid;

        /**
         * Leaves zoneList null and both uids 0 until the setters run.
         */
        public ZoneEvent() {
            super.setEventType(16);
        }

        public ZoneEvent(int ownerUid, int targetUid, final List<ZoneTo> zoneList) {
                super.setEventType(16);
                this.zoneList = zoneList;
            this.targetUid = targetUid;
            this.ownerUid = ownerUid;
            }

        public int getOwnerUid () {
            return ownerUid;
            }

        public void setOwnerUid ( final int ownerUid){
            this.ownerUid = ownerUid;
            }

        public int getTargetUid () {
            return this.targetUid;
            }

        public void setTargetUid ( final int target){
            this.targetUid = target;
            }

        public List<ZoneTo> getZoneList () {
            return zoneList;
            }

        public void setZoneList ( final List<ZoneTo> zoneList){
            this.zoneList = zoneList;
            }
        }
