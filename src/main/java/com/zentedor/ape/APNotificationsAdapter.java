/*
 * Lists the visible notifications of the shared notification manager through BaseAdapter and
 * leaves each row's layout to a subclass, which receives a MessageCenter.Item snapshot. Without an
 * AudiencePlus instance the count is zero and every item and view is null.
 */
package com.zentedor.ape;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

@Deprecated
public abstract class APNotificationsAdapter extends BaseAdapter {

    private APNotificationManager manager;

    public abstract View getNotificationView(AudiencePlus.MessageCenter.Item item, View view, ViewGroup viewGroup);

    /**
     * Refreshing here drops expired notifications before the first count is read.
     */
    public APNotificationsAdapter(Context context) {
        AudiencePlus plus = AudiencePlus.getInstance();
        this.manager = plus != null ? plus.notificationManager : null;
        if (this.manager != null) {
            this.manager.refresh();
        }
    }

    @Override
    public int getCount() {
        if (this.manager != null) {
            return this.manager.getNotificationCount();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (this.manager != null) {
            return this.manager.getNotification(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever filtering, sorting or deletion shifts the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View notificationView;
        APNotification notification = this.manager != null ? this.manager.getNotification(position) : null;
        if (notification != null) {
            APNotificationDB db = this.manager.getDb();
            if (db != null) {
                // The pending flag is read from the database for each row, so it reflects the
                // state at the moment the row is drawn.
                boolean pending = db.isPending(notification);
                notificationView = getNotificationView(new AudiencePlus.MessageCenter.Item(notification.campaignId, notification.createdDate, notification.title, notification.text, pending), view, viewGroup);
            } else {
                notificationView = null;
            }
            return notificationView;
        }
        notificationView = null;
        return notificationView;
    }
}
