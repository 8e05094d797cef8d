/*
 * Keeps per-ticket status (last timestamp, unseen-comments flag, closed flag) in memory as string
 * maps keyed by ticket id, saved with Java serialization to a file in the app's files directory.
 * The map is loaded once, when init builds the singleton. Only add, delete and cleanCache write
 * the file; the setters change memory alone, and the change is written with the next of those
 * calls. Observers hear of deletions automatically, but of status changes only when a caller
 * invokes notifyObserversOfStatusChange.
 */
package com.melnerix.helpstack.logic;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TFGTicketUpdateStatus {

    private static final String TAG = "TFGTicketUpdateStatus";

    private static TFGTicketUpdateStatus instance;

    /**
     * Base name of the data file, stored as "<filesDir>/TFGTicketUpdateStatus_Tickets.ser".
     */
    private static final String ticketsFileKey = "TFGTicketUpdateStatus_Tickets";

    private String filesDirPath;
    /**
     * Outer key is the ticket id. The inner keys are "lastTimestamp", "hasUnseenComments" and
     * "isClosed", and the two flags are stored as the strings "true" and "false".
     */
    private Map<String, Map<String, String>> ticketData;

    public interface StatusObserver {
        void onStatusChanged();
        void onTicketDeleted(String ticketId);
    }

    /**
     * A HashSet, so registering the same observer twice keeps one entry, and the notification
     * order is unspecified.
     */
    private Set<StatusObserver> observers;

    private TFGTicketUpdateStatus(Context context) {
        observers = new HashSet<>();
        filesDirPath = context.getFilesDir().getAbsolutePath();

        // loadObject returns null when the file is missing or cannot be read or deserialized, so
        // the empty map below is the fallback.
        ticketData = (Map<String, Map<String, String>>) loadObject(ticketsFileKey);
        if (ticketData == null) {
            ticketData = new HashMap<>();
        }
    }

    public void registerObserver(StatusObserver o) {
        observers.add(o);
    }

    public void removeObserver(StatusObserver o) {
        observers.remove(o);
    }

    public void notifyObserversOfStatusChange() {
        for (StatusObserver o : observers) {
            if (o != null) {
                o.onStatusChanged();
            }
        }
    }

    private void notifyObserversOfDeletion(String ticketId) {
        for (StatusObserver o : observers) {
            if (o != null) {
                o.onTicketDeleted(ticketId);
            }
        }
    }

    private void persistTickets() {
        if (ticketData != null) {
            saveObject(ticketData, ticketsFileKey);
        }
    }

    /**
     * An unknown id yields an empty string rather than null.
     */
    public String lastTimestampOfTicket(String ticketId) {
        String result = "";
        if (ticketData.containsKey(ticketId)) {
            result = ticketData.get(ticketId).get("lastTimestamp");
        }
        return result;
    }

    /**
     * Unknown ids are ignored; only add creates entries.
     */
    public void setLastTimestamp(String ticketId, String timestamp) {
        if (ticketData.containsKey(ticketId)) {
            ticketData.get(ticketId).put("lastTimestamp", timestamp);
        }
    }

    /**
     * An unknown id counts as having no unseen comments.
     */
    public boolean hasUnseenComments(String ticketId) {
        boolean result = false;
        if (ticketData.containsKey(ticketId)) {
            result = ticketData.get(ticketId).get("hasUnseenComments").equals("true");
        }
        return result;
    }

    public void setHasUnseenComments(String ticketId, boolean hasUnseenComments) {
        if (ticketData.containsKey(ticketId)) {
            ticketData.get(ticketId).put("hasUnseenComments", hasUnseenComments ? "true" : "false");
        }
    }

    public boolean isClosed(String ticketId) {
        boolean result = false;
        if (ticketData.containsKey(ticketId)) {
            result = ticketData.get(ticketId).get("isClosed").equals("true");
        }
        return result;
    }

    public void setIsClosed(String ticketId, boolean isClosed) {
        if (ticketData.containsKey(ticketId)) {
            ticketData.get(ticketId).put("isClosed", isClosed ? "true" : "false");
        }
    }

    /**
     * Returns the map's live key view, so removing an id through it removes that ticket. After
     * cleanCache the view refers to the old map.
     */
    public Set<String> getListOfIDs() {
        return ticketData.keySet();
    }

    /**
     * Replaces any existing entry for the same id, resetting both flags to "false", then persists
     * immediately.
     */
    public void add(String ticketId, String timestamp) {
        Map<String, String> data = new HashMap<>();
        data.put("lastTimestamp", timestamp);
        data.put("hasUnseenComments", "false");
        data.put("isClosed", "false");
        ticketData.put(ticketId, data);
        persistTickets();
    }

    /**
     * Persists before notifying, so observers run after the file already reflects the removal.
     */
    public void delete(String ticketId) {
        ticketData.remove(ticketId);
        persistTickets();
        notifyObserversOfDeletion(ticketId);
    }

    /**
     * Swaps in a new empty map and saves it; observers are not notified.
     */
    public void cleanCache() {
        ticketData = new HashMap<>();
        persistTickets();
    }

    /**
     * Gets all the tickets and returns the smallest last timestamp.
     * @return the smallest last timestamp.
     */
    public String getMinimumTimestamp() {
        String minTs = null;

        for (Map<String, String> data : ticketData.values()) {
            String lastTs = data.get("lastTimestamp");
            // The comparison is lexicographic on strings, which orders timestamps correctly only
            // when they share one zero-padded, fixed-width format.
            if ((minTs == null) || (minTs.compareTo(lastTs) > 0)) {
                minTs = lastTs;
            }
        }

        // With no tickets stored, a fixed constant timestamp is returned, so callers never get
        // null.
        if (minTs == null) {
            minTs = "2016-06-13T15:07:11Z";
        }

        return minTs;
    }

    public boolean hasTicketWithUnseenUpdates() {
        boolean result = false;
        // Stops at the first ticket whose flag is "true".
        for (Map<String, String> data : ticketData.values()) {
            if (data.get("hasUnseenComments").equals("true")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A write failure is only logged; the in-memory map remains as it was.
     */
    private void saveObject(Object obj, String key) {
        try (FileOutputStream fos= new FileOutputStream(filesDirPath + "/" + key  + ".ser")) {
            ObjectOutputStream oos= new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.close();
            Log.d(TAG, "Successfully saved " + key);
        } catch(IOException ioe)
        {
            Log.d(TAG, "Failed to save " + key + ": " + ioe.getMessage());
        }
    }

    /**
     * Every read or deserialization failure is logged and yields null, which the constructor
     * treats as an empty store.
     */
    private Object loadObject(String key) {
        Object result = null;
        try (FileInputStream fis = new FileInputStream(filesDirPath + "/" + key  + ".ser"))
        {
            ObjectInputStream ois = new ObjectInputStream(fis);
            result = ois.readObject();
            ois.close();
            Log.d(TAG, "Successfully loaded " + key);
        } catch(IOException ioe) {
            Log.d(TAG, "Failed to load " + key);
        } catch(ClassNotFoundException ce) {
            Log.d(TAG, "Failed to load " + key);
        } catch (ClassCastException cce) {
            Log.d(TAG, "Failed to load " + key);
        }
        return result;
    }

    /**
     * Reads the file synchronously; getInstance returns null until this has run.
     */
    public static void init(Context context) {
        instance = new TFGTicketUpdateStatus(context);
    }

    public static TFGTicketUpdateStatus getInstance() {
        return instance;
    }

}
