/*
 * Declares eight event payload types, each a subclass of SMEventArgs with public final fields set
 * once in its constructor. Six mark themselves persistent through setPersistant(true).
 * NotificationOperated and GeofenceTransition leave that setting at whatever SMEventArgs starts
 * with.
 */
package com.zentedor.ape;

import com.zentedor.ape.sm.SMEventArgs;

import java.util.List;

class APProgramEventArgs {

    public static class NotificationCanceled extends SMEventArgs {

        public final int nid;

        public NotificationCanceled(int nid) {
            this.nid = nid;
            setPersistant(true);
        }
    }

    public static class NotificationDeleted extends SMEventArgs {

        public final int nid;

        public NotificationDeleted(int nid) {
            this.nid = nid;
            setPersistant(true);
        }
    }

    public static class NotificationOperated extends SMEventArgs {

        public final int aid;

        public final int aindex;

        public final int atype;

        public final int nid;

        /**
         * Not marked persistent, unlike the cancel and delete events.
         */
        public NotificationOperated(int nid, int aid, int aindex, int atype) {
            this.nid = nid;
            this.aid = aid;
            this.aindex = aindex;
            this.atype = atype;
        }
    }

    public static class ProximityAlertTriggered extends SMEventArgs {

        public final boolean entering;

        public final long id;

        public ProximityAlertTriggered(long id, boolean entering) {
            this.id = id;
            this.entering = entering;
            setPersistant(true);
        }
    }

    public static class AlarmTriggered extends SMEventArgs {

        public final long id;

        public AlarmTriggered(long id) {
            this.id = id;
            setPersistant(true);
        }
    }

    public static class CountdownElapsed extends SMEventArgs {

        public final long id;

        public CountdownElapsed(long id) {
            this.id = id;
            setPersistant(true);
        }
    }

    public static class VisibilityChanged extends SMEventArgs {

        public final boolean visible;

        public VisibilityChanged(boolean visible) {
            this.visible = visible;
            setPersistant(true);
        }
    }

    public static class GeofenceTransition extends SMEventArgs {

        public final int cat;

        public final long duration;

        public final int id;

        public final List<Integer> tags;

        /**
         * Stores the tags list reference it receives, so later changes through that reference show
         * here; also not marked persistent.
         */
        public GeofenceTransition(int id, int cat, List<Integer> tags, long duration) {
            this.id = id;
            this.cat = cat;
            this.tags = tags;
            this.duration = duration;
        }
    }
}
