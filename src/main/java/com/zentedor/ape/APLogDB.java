package com.zentedor.ape;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * <b>Database manager</b>. It uses the file system to store the database and maintains a local copy in memory.
 */

class APLogDB {

    public static final String REGISTLOGEXT  = ".com.zentedor.ape.rlog";
    public static final String SYSTEMLOGEXT = ".com.zentedor.ape.log";
    public static final String CUSTOMLOGEXT = ".com.zentedor.ape.clog";

    // Parameters.
    private Context context; // Application context
    private String suffix; // File suffix to prevent clashes between real and custom dbs.
    private int capacity; // Size of database

    // Storage variables.
    private LinkedList<Integer> ids = null;
    /**
     * Kept parallel to ids: position i in both lists is the same log. Both are ordered newest
     * first, so ids descend from head to tail.
     */
    private LinkedList<String> logs = null;

    APLogDB(Context context, String fileSuffix, int capacity) {
        this.context = context;
        this.suffix = fileSuffix;
        this.capacity = capacity;
        ids = new LinkedList<>();
        logs = new LinkedList<>();
        load();
    }

    synchronized void reset() {
        ids.clear();
        logs.clear();
        load();
    }

    synchronized boolean isEmpty() {
        return logs.isEmpty();
    }

    /**
     * Get the current size of the database.
     * @return The current size.
     */
    synchronized public int stackSize() {
        return logs.size();
    }

    /**
     * Set capacity. This can result in the oldest logs being deleted.
     */
    public synchronized void setCapacity(int capacity) {
        this.capacity = capacity;
        trim();
    }

    /**
     * Add a log to the database.
     * @param log the log to add.
     * @return The log Id.
     */
    synchronized int add(String log) {
        // Get log id.
        int id = ids.isEmpty() ? 0 : ids.getFirst() + 1;
        // The next id is one above the newest. With ids [7, 5, 2] it is 8, and an empty store
        // starts again at 0.
        String fileName = getFileName(id);
        try {
            // The file is written before memory is touched. On any exception the method returns -1
            // and the lists are unchanged.
            // MODE_PRIVATE replaces whatever an earlier log of the same id left in the file.
            FileOutputStream fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                OutputStreamWriter writer = new OutputStreamWriter(fileOut);
                writer.write(log);
                writer.flush();
                writer.close();
            } finally {
                fileOut.close();
            }
            // Add id and log to storage.
            ids.addFirst(id);
            logs.addFirst(log);
            // Trim.
            trim();
            return id;
        } catch (Exception e) {
            return -1;
        }
    }

    synchronized String peek() {
        return logs.peekFirst();
    }

    /**
     * Pop out the first log of the database.
     */
    synchronized String pop() {
        return removeFirst();
    }

    /**
     * Get a copy of the current id list.
     * @return The id list.
     */
    synchronized Collection<Integer> getIds() {
        // A copy, so callers can iterate it while logs are added or removed.
        return (LinkedList<Integer>)ids.clone();
    }

    synchronized int getIdsHash(){
        return ids.hashCode();
    }

    /**
     * Get a log based on its id.
     * @param id The log id.
     * @return The log or null if not found.
     */
    synchronized String getLog(Integer id) {
        int index = ids.indexOf(id);
        try {
            // indexOf gives -1 for an unknown id, and get(-1) throws, which is turned into null.
            return logs.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Remove a batch of logs.
     * @param ids Id's of the logs to remove.
     */
    synchronized void removeAll(Iterable<Integer> ids) {
        for (Integer id : ids) {
            remove(id);
        }
    }

    synchronized void remove(int id) {
        // An unknown id gives index -1, which removeAt ignores.
        removeAt(ids.indexOf(id));
    }

    @Override
    public synchronized int hashCode() {
        // Depends only on the ids, so it changes when a log is added or removed. APLogRunnable
        // compares it before and after a post.
        return ids.hashCode();
    }

    // ---------------------------------------------------
    // Privates.
    // ---------------------------------------------------

    private void load() {
        // Only an empty store loads from disk; reset clears first so that the files are read
        // again.
        if (logs.isEmpty()) {
            // Get files sorted by id, newest first (sorting by filename in the filesystem is not guaranteed).
            TreeMap<Integer, String> sortedList = new TreeMap<>();
            try {
                // Get files.
                File[] entries = context.getFilesDir().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String fileName) {
                        return fileName.endsWith(suffix);
                    }
                });
                // Read them.
                if (entries.length > 0) {
                    int suffixLength = suffix.length();
                    for (File file : entries) {
                        // Get the file id from the file name.
                        String fileName = file.getName();
                        // The name is the id followed by suffix. Any name other than
                        // getFileName(id) is renamed to it. A name that does not parse is skipped.
                        int id;
                        try {
                            id = Integer.decode(fileName.substring(0, fileName.length() - suffixLength));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // Ensure that the file name matches the id.
                        String expectedName = getFileName(id);
                        if (!fileName.equals(expectedName)) {
                            // Try to rename the file with a consistent name.
                            File renamedFile = context.getFileStreamPath(expectedName);
                            // If the consistent name is already taken, or renaming fails, the file
                            // is deleted rather than kept as a second file for the same id.
                            if (renamedFile.exists() || !(file.renameTo(renamedFile))) {
                                // Remove malformed files.
                                file.delete();
                                continue;
                            }
                            file = renamedFile;
                        }

                        // Read the file; one that cannot be read is skipped.
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                            // Only the first line of each file is read.
                            String log = reader.readLine();
                            // Keyed by the negated id so the TreeMap's ascending order yields the
                            // newest id first.
                            sortedList.put(-id, log);
                        } catch (IOException e) {
                        } finally {
                            if (reader != null) reader.close();
                        }
                    }

                    // Add to internal list.
                    for (Map.Entry<Integer, String> entry : sortedList.entrySet()) {
                        int id = -entry.getKey();
                        // Keeps the newest capacity logs; the files of older ones are deleted.
                        if (ids.size() < capacity) {
                            ids.addLast(id);
                            logs.addLast(entry.getValue());
                        } else {
                            deleteFile(id);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void removeLast() {
        removeAt(logs.size() - 1);
    }

    private String removeFirst() {
        return removeAt(0);
    }

    private String removeAt(int pos) {
        // Out-of-range positions, including -1, return null and change nothing.
        if (pos >= 0 && pos < logs.size()) {
            String log = logs.remove(pos);
            int id = ids.remove(pos);
            deleteFile(id);
            return log;
        }
        return null;
    }

    synchronized void clear() {
        while (!isEmpty()) {
            removeFirst();
        }
    }

    /**
     * Remove logs that exceed capacity.
     */
    private void trim() {
        // Removes from the tail, which holds the oldest logs. With 5 logs and capacity 3, delta is
        // 2, and the two oldest logs and their files go.
        int delta = logs.size() - capacity;
        if (delta > 0) {
            for (int i = 0; i < delta; ++i) {
                removeLast();
            }
        }
    }

    private String getFileName(int id) {
        return APDB.buildKey(id, suffix);
    }

    private void deleteFile(int id) {
        context.deleteFile(getFileName(id));
    }
}
