/*
 * Keeps notifications stored one per file in the app's private files directory and mirrors them in
 * memory. Two parallel lists, file ids and allNotifications, belong together index by index, and a
 * third list holds the visible notifications after filtering and sorting. reload reads the files
 * into the lists. saveNotification, removeNotification, clean, dismiss and removeExpired change
 * the lists and the files. refresh rebuilds the visible list from the search query, filter mode
 * and sort order and then calls the change listener. getInstance creates one instance on first use
 * and returns it afterwards; the notification activity uses it through disposableNotification,
 * findById, isPending and dismiss.
 */
package com.zentedor.ape;

import android.app.NotificationManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Provides access to the saved notifications.
 */
class APNotificationDB implements Iterable<APNotification>
{
	/**
	 * refresh filters only for MODE_UNREAD, so any other filter mode shows every notification.
	 */
	static final int MODE_ALL = 1;

	static final int MODE_UNREAD = 2;

	/**
	 * Every notification file name ends with this; reload selects files by it.
	 */
	private static final String NOTIFICATION_FILE_SUFFIX = "com.zentedor.ape.ntf";

	static final boolean DEBUG = false;

	private static APNotificationDB instance;

	/**
	 * File ids parallel to allNotifications and kept in descending order, so the head is always
	 * the largest id; saveNotification relies on this for new ids.
	 */
	private List<Integer>          notificationIds = null;
	private List<APNotification>   allNotifications = null;
	/**
	 * refresh empties this list and assigns a new one, so a reference taken earlier from
	 * getVisibleNotifications is left empty rather than updated.
	 */
	private List<APNotification>   visibleNotifications = null;

	private Context context;

	// Notification shown when the notification activity is started without a notification id.
	public APNotification disposableNotification = null;

	/**
	 * Search text, filter and sort order feed refresh, and each setter triggers a refresh.
	 */
	private String  searchQuery = "";
	private int     filterMode = MODE_ALL;
	private boolean sortDescending = false;

	private DBChangedListener changeListener = null;

	/**
	 * Works on a copy because deleteNotification removes from allNotifications, which would break
	 * an iteration over that list. Each deletion also removes the file and ends the campaign. The
	 * list is refreshed once at the end.
	 */
	public synchronized void clean(){
		final List<APNotification> allNotificationsCopy = new ArrayList<>();
		for (final APNotification notification : allNotifications)
			allNotificationsCopy.add(notification);

		for (final APNotification notification : allNotificationsCopy)
			deleteNotification(notification);

		refresh();
	}

	/**
	 * The context is used only on the first call; later contexts are ignored.
	 */
	static APNotificationDB getInstance(final Context context)
	{
		if (instance == null) {
			instance = new APNotificationDB(context);
		}

		return instance;
	}

	private APNotificationDB(final Context context)
	{
		this.notificationIds = new LinkedList<>();
		this.allNotifications = new LinkedList<>();
		this.visibleNotifications = new LinkedList<>();
		this.context = context;

		reload();
	}

	DBChangedListener setChangeListener(final DBChangedListener listener)
	{
		return this.changeListener = listener;
	}

	/**
	 * Any exception outside the per-file try blocks, including a null result from listFiles, ends
	 * loading silently. Notifications not yet moved from the map into the lists are then dropped,
	 * and refresh still runs.
	 */
	synchronized void reload()
	{
		notificationIds.clear();
		allNotifications.clear();
		visibleNotifications.clear();

		// The TreeMap orders ids ascending and addFirst reverses them, so ids 3, 10 and 7 end up
		// as [10, 7, 3].
		final TreeMap<Integer, APNotification> notifications = new TreeMap<>();

		try {
			final File[] notificationFiles = context.getFilesDir().listFiles(new FilenameFilter() {
				@Override
				public boolean accept(final File dir, final String filename)
				{
					return (filename.endsWith(NOTIFICATION_FILE_SUFFIX));
				}
			});

			if (notificationFiles.length > 0) {
				final int suffixLength = NOTIFICATION_FILE_SUFFIX.length();

				for (final File notificationFile : notificationFiles) {
					final String filename  = notificationFile.getName();
					// Integer.decode also accepts hex and octal forms; for example "012" decodes
					// to 10. A name that does not decode is skipped, and the others still load.
					final int    id;
					try {
						id = Integer.decode(filename.substring(0, filename.length() - suffixLength));
					} catch (NumberFormatException e) {
						continue;
					}
					final String newName   = fileNameFor(id);
					File         fileToUse = notificationFile;

					// A file whose decoded id has a different canonical name is moved to that
					// name. If the name is taken or the rename fails, the file is deleted, so of
					// two files for one id only the canonically named one survives.
					if (!filename.equals(newName)) {
						//Rename file.
						final File renamedFile = context.getFileStreamPath(newName);

						if (renamedFile.exists() || !notificationFile.renameTo(renamedFile)) {
							notificationFile.delete();
							continue;
						} else {
							fileToUse = renamedFile;
						}
					}

					// A file that cannot be read or parsed is skipped as well.
					final APNotification notificationToPut;
					try {
						notificationToPut = loadFromFile(id);
					} catch (Exception e) {
						continue;
					}
					notifications.put(id, notificationToPut);
				}
				for (final Map.Entry<Integer, APNotification> notification : notifications.entrySet()) {
					addFirst(notification.getKey(), notification.getValue());
				}
			}
		} catch (Exception e) {}

		refresh();
	}

	synchronized int getVisibleCount()
	{
		return visibleNotifications.size();
	}

	synchronized int indexOfVisible(final APNotification notification)
	{
		return indexOf(visibleNotifications, notification);
	}

	/**
	 * campaignId is the key. An entry for the same campaign with a different notificationId is
	 * replaced in place and keeps its file id and position, while the same notificationId returns
	 * false. A new campaign gets the head id plus one, so [10, 7, 3] gives 11 and an empty store
	 * gives 0, and it goes to the front. A write error returns false.
	 */
	synchronized boolean saveNotification(final APNotification notification)
	{
		try {
			int index = 0;

			for (final APNotification candidate : allNotifications) {
				if (notification.campaignId == candidate.campaignId) {
					if (notification.notificationId != candidate.notificationId) {
						final int preexistingId = notificationIds.get(index);

						//Save the new notification.
						writeToFile(preexistingId, notification);

						//Fix references.
						allNotifications.set(index, notification);

						refresh();

						return true;
					} else {
						return false;
					}
				}

				++index;
			}
		} catch (IOException e) {
			return false;
		}

		try {
			final int id = (notificationIds.isEmpty() ? 0 : notificationIds.get(0) + 1);

			writeToFile(id, notification);

			addFirst(id, notification);

			refresh();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	synchronized APNotification getVisibleNotification(final int index)
	{
		try {
			return visibleNotifications.get(index);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Matches notificationId, not campaignId, among all stored notifications.
	 */
	synchronized APNotification findById(final int id)
	{
		for (final APNotification candidate : allNotifications) {
			if (candidate.notificationId == id) {
				return candidate;
			}
		}

		return null;
	}

	/**
	 * Refreshes only when something was actually removed.
	 */
	synchronized boolean removeNotification(final APNotification notification)
	{
		if (deleteNotification(notification)) {
			refresh();
			return true;
		}

		return false;
	}

	/**
	 * Removes the same index from both parallel lists, deletes the file and ends the campaign if a
	 * campaign manager exists. It does not refresh; callers do.
	 */
	private boolean deleteNotification(final APNotification notification)
	{
		try {
			final int index = indexOf(allNotifications, notification);

			if ((index == -1) || (index >= notificationIds.size())) {
				return false;
			}

			final int id = notificationIds.remove(index);

			allNotifications.remove(index);

			deleteFile(id);

			final AudiencePlus audiencePlus = AudiencePlus.getInstance();

			if ((audiencePlus != null) && (audiencePlus.campaignManager != null)) {
				audiencePlus.campaignManager.endCampaign(notification.campaignId);
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A null notification counts as not pending.
	 */
	boolean isPending(final APNotification notification)
	{
		return ((notification != null) && (notification.unread));
	}

	/**
	 * Precondition: notification is non-null. The new state is written to its file, and the
	 * refresh notifies the listener.
	 */
	void dismiss(final APNotification notification)
	{
		notification.unread = false;

		persistNotification(notification);
		refresh();
	}

	/**
	 * Does nothing for a notification that is not stored, and write errors are ignored.
	 */
	void persistNotification(final APNotification notification)
	{
		final int index = indexOf(allNotifications, notification);

		if ((index != -1) && (index < notificationIds.size())) {
			final int id = notificationIds.get(index);

			try {
				writeToFile(id, notification);
			} catch (IOException e) {}
		}
	}

	/**
	 * Both lists must always grow together, or ids and notifications lose their pairing.
	 */
	private void addFirst(final int notificationId, final APNotification notification)
	{
		notificationIds.add(0, notificationId);
		allNotifications.add(0, notification);
	}

	/**
	 * Only the first line is read, so the stored JSON must fit on one line; writeToFile adds no
	 * line break of its own.
	 */
	private APNotification loadFromFile(final int notificationId) throws IOException, JSONException
	{
		final String          filename     = fileNameFor(notificationId);
		final FileInputStream inputStream  = context.openFileInput(filename);
		final InputStreamReader reader       = new InputStreamReader(inputStream);
		final BufferedReader    bufferReader = new BufferedReader(reader);
		final String          notificationData = bufferReader.readLine();

		bufferReader.close();

		return APNotification.fromJson(notificationData);
	}

	private void writeToFile(final int notificationId, final APNotification notification) throws IOException
	{
		final String           filename     = fileNameFor(notificationId);
		// MODE_PRIVATE replaces any existing content of the file.
		final FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		final OutputStreamWriter writer       = new OutputStreamWriter(outputStream);
		writer.write(APNotification.toJson(notification));
		writer.flush();
		writer.close();
	}

	private void deleteFile(final int notificationId)
	{
		context.deleteFile(fileNameFor(notificationId));
	}

	/**
	 * All file operations, including reload's renaming, use this one naming rule, so names always
	 * agree.
	 */
	private String fileNameFor(final int notificationId)
	{
		return APDB.buildKey(notificationId, NOTIFICATION_FILE_SUFFIX);
	}

	@Override
	public Iterator<APNotification> iterator()
	{
		// Walks every stored notification, not only the visible ones.
		return allNotifications.iterator();
	}

	/**
	 * Counts unread ones across all stored notifications, ignoring the search text and filter
	 * mode.
	 */
	int countPending()
	{
		int count = 0;

		for (final APNotification notification : allNotifications) {
			if (notification.unread) ++count;
		}

		return count;
	}

	/**
	 * For example, a query of "Sale" with MODE_UNREAD keeps the unread notifications whose title
	 * or text contains "sale" in any letter case.
	 */
	void refresh()
	{
		if (!visibleNotifications.isEmpty()) {
			visibleNotifications.clear();
		}

		visibleNotifications = new LinkedList<>();

		// The query is matched case-insensitively against the title and text. An empty query
		// keeps everything.
		final String query = searchQuery.toLowerCase(Locale.getDefault());
		for (final APNotification notification : allNotifications) {
			if ((!searchQuery.isEmpty()) &&
			    (!notification.title.toLowerCase(Locale.getDefault()).contains(query)) &&
			    (!notification.text.toLowerCase(Locale.getDefault()).contains(query))) {
				continue;
			}

			if ((filterMode == MODE_UNREAD) &&
			    (!notification.unread)) {
				continue;
			}

			visibleNotifications.add(notification);
		}

		sortNotifications();

		if (changeListener != null) {
			changeListener.onDBChanged();
		}
	}

	private void sortNotifications()
	{
		// An empty list returns early; refresh still calls the listener afterwards.
		if (visibleNotifications.size() <= 0) return;

		// With sortDescending set, this comparator puts the newest createdDate first; otherwise
		// the oldest comes first. Notifications without a date go last, in either order.
		if (sortDescending) {
			// Collections.sort is stable, so notifications with equal dates keep their list order,
			// highest file id first.
			Collections.sort(visibleNotifications, new Comparator<APNotification>() {
				@Override
				public int compare(final APNotification o1, final APNotification o2)
				{
					if ((o1.createdDate != null) && (o2.createdDate != null)) {
						return o2.createdDate.compareTo(o1.createdDate);
					}

					return (o1.createdDate == null ? 1 : 0) - (o2.createdDate == null ? 1 : 0);
				}
			});
		} else {
			Collections.sort(visibleNotifications, new Comparator<APNotification>() {
				@Override
				public int compare(final APNotification o1, final APNotification o2)
				{
					if ((o1.createdDate != null) && (o2.createdDate != null)) {
						return o1.createdDate.compareTo(o2.createdDate);
					}

					return (o1.createdDate == null ? 1 : 0) - (o2.createdDate == null ? 1 : 0);
				}
			});
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	List<APNotification> getVisibleNotifications()
	{
		return visibleNotifications;
	}

	/**
	 * Strictly after: a notification whose endDate equals today is kept. Matches are collected
	 * first so that deletion does not modify the list being iterated.
	 */
	void removeExpired(final Date today)
	{
		//Select the notifications to delete.
		final List<APNotification> toDelete = new ArrayList<>();

		for (final APNotification notification : allNotifications) {
			if ((notification.endDate != null) && (today.after(notification.endDate))) {
				toDelete.add(notification);
			}
		}

		//Do the actual deletion.
		final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (final APNotification notification : toDelete) {
			deleteNotification(notification);
			// The second cancel runs in either case, so an in-app notification cancels both id 0
			// and its campaignId.
			if(notification.inAppFlag)
				notificationManager.cancel(0);
			notificationManager.cancel(notification.campaignId);
		}

		refresh();
	}

	String getSearchQuery()
	{
		return searchQuery;
	}

	/**
	 * Must not be null, because refresh calls toLowerCase on it.
	 */
	void setSearchQuery(final String searchQuery)
	{
		this.searchQuery = searchQuery;

		refresh();
	}

	int getFilterMode()
	{
		return filterMode;
	}

	void setFilterMode(final int filterMode)
	{
		this.filterMode = filterMode;

		refresh();
	}

	void setSortDescending(final boolean descending)
	{
		this.sortDescending = descending;

		refresh();
	}

	public boolean isSortedByDescendingDate()
	{
		return sortDescending;
	}

	/**
	 * Identity is the pair of campaignId and notificationId, not the object reference, so a
	 * freshly parsed copy still matches.
	 */
	private int indexOf(final List<APNotification> list, final APNotification notification)
	{
		int index = 0;

		for (final APNotification candidate : list) {
			if ((candidate.campaignId == notification.campaignId) &&
			    (candidate.notificationId == notification.notificationId)) {
				return index;
			}

			++index;
		}

		return -1;
	}

	interface DBChangedListener
	{
		void onDBChanged();
	}
}
