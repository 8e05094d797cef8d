/*
 * Network calls go through the gear on new threads, and their results are posted to the
 * main-thread handler, so the subject map and ticket status are updated there. updateConfig must
 * come before sendTicket, since that reads the repo name from the config, and the gear's URL and
 * credentials are only set in updateConfig. showHelp builds its text from the same status and map,
 * so a ticket shows as its id until a listing or a sent ticket has given its subject.
 */
package com.eldatec.libs.support.internal.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.support.SupportConfig;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.support.SupportManagerBuilder;
import com.melnerix.helpstack.R;
import com.melnerix.helpstack.logic.TFGTicketUpdateStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows help and follows the player's tickets at the help desk (through the gear). The help screen
 * shows the entry point, the player and the tickets that TFGTicketUpdateStatus keeps, marking
 * those with unseen replies, which opening it makes seen; its button sends a ticket about the
 * entry point, with the app's extra data. Each config that the manager applies makes it ask the
 * help desk for the player's tickets: one updated after its last known time has an unseen reply,
 * and when some have, their number goes to the callback.
 */
public class HelpManager {

    private final SupportManager supportManager;
    private final PlayerInfo playerInfo;
    private final SupportManagerBuilder.NewIssueReplyCallback newIssueReplyCallback;
    private final HelpGear gear;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The subjects of the tickets seen at the help desk, by ticket id. */
    private final Map<String, String> subjects = new HashMap<>();
    /**
     * Null until the first updateConfig; sendTicket and checkForReplies take the repo name from
     * it.
     */
    private SupportConfig config;

    public HelpManager(SupportManager supportManager, PlayerInfo playerInfo, SupportManagerBuilder.NewIssueReplyCallback newIssueReplyCallback) {
        this.supportManager = supportManager;
        this.playerInfo = playerInfo;
        this.newIssueReplyCallback = newIssueReplyCallback;
        this.gear = new HelpGear(supportManager.getContext());
    }

    public HelpGear getGear() {
        return gear;
    }

    /**
     * The gear's URL and credentials are set before checkForReplies, whose request uses them; each
     * call starts a fresh check.
     */
    public void updateConfig(SupportConfig config) {
        this.config = config;
        gear.setInstanceUrl(config.getProxyUrl());
        gear.setUsername(config.getProxyUser());
        gear.setPassword(config.getProxyKey());
        checkForReplies();
    }

    /**
     * Subjects are forgotten too, so until the next check or new ticket, showHelp shows ticket ids
     * instead of subjects.
     */
    public void clearCache() {
        subjects.clear();
        TFGTicketUpdateStatus.getInstance().cleanCache();
    }

    public void showHelp(Activity activity, final String entryPoint) {
        TFGTicketUpdateStatus status = TFGTicketUpdateStatus.getInstance();
        StringBuilder text = new StringBuilder(activity.getString(R.string.hs_entry_point, entryPoint))
                .append('\n').append(activity.getString(R.string.hs_player, playerInfo.getId()));
        if (status.getListOfIDs().isEmpty()) {
            text.append('\n').append(activity.getString(R.string.hs_no_tickets));
        }
        // A copy is walked because the loop updates the status while listing it.
        for (String id : new ArrayList<>(status.getListOfIDs())) {
            // Falls back to the raw id when no listing or sent ticket has given a subject yet.
            text.append('\n').append(subjects.containsKey(id) ? subjects.get(id) : id);
            if (status.hasUnseenComments(id)) {
                text.append(activity.getString(R.string.hs_new_reply));
                // Marked seen as the text is built, so the mark shows once, on the first help
                // screen after the reply.
                status.setHasUnseenComments(id, false);
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.hs_help)
                .setMessage(text)
                .setPositiveButton(R.string.hs_new_ticket, (dialog, which) -> sendTicket(entryPoint))
                .setNegativeButton(R.string.hs_close, null)
                .show();
    }

    private void sendTicket(final String entryPoint) {
        // Extra data is gathered and repo and user are read on the calling thread, so a later
        // updateConfig cannot change this ticket's fields.
        final Map<String, Object> extraData = new HashMap<>();
        if (supportManager.getMetaDataProvider() != null) {
            supportManager.getMetaDataProvider().onTicketExtraDataRequested(extraData);
        }
        final String repo = config.getRepoName();
        final String user = playerInfo.getId();
        new Thread(() -> {
            try {
                // The answer's "data" object must be there; a missing one throws and is only
                // logged, like a network failure.
                JSONObject ticket = gear.createTicket(new JSONObject().put("repo", repo).put("user", user)
                        .put("subject", entryPoint).put("extra", new JSONObject(extraData))).getJSONObject("data");
                mainHandler.post(() -> {
                    // The new ticket is stored with the server's updated_at, so the next check
                    // does not count it as unseen unless it changed later.
                    subjects.put(ticket.optString("ticket_id"), ticket.optString("subject"));
                    TFGTicketUpdateStatus.getInstance().add(ticket.optString("ticket_id"), ticket.optString("updated_at"));
                });
            } catch (Exception e) {
                Logger.warn(this, "Sending the ticket failed", e);
            }
        }).start();
    }

    private void checkForReplies() {
        final String repo = config.getRepoName();
        final String user = playerInfo.getId();
        // Without a player id no request is made.
        if (user == null) {
            return;
        }
        new Thread(() -> {
            try {
                JSONArray tickets = gear.listTickets(repo, user).getJSONArray("data");
                mainHandler.post(() -> countReplies(tickets));
            } catch (Exception e) {
                Logger.warn(this, "Checking the tickets failed", e);
            }
        }).start();
    }

    private void countReplies(JSONArray tickets) {
        TFGTicketUpdateStatus status = TFGTicketUpdateStatus.getInstance();
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            // optString gives empty text for a missing key, so such a ticket is kept under the
            // empty id.
            String id = ticket.optString("ticket_id");
            String updated = ticket.optString("updated_at");
            subjects.put(id, ticket.optString("subject"));
            // A ticket seen for the first time is recorded with its time but not marked unseen.
            if (!status.getListOfIDs().contains(id)) {
                status.add(id, updated);
            } else if (updated.compareTo(status.lastTimestampOfTicket(id)) > 0) {
                status.setLastTimestamp(id, updated);
                status.setHasUnseenComments(id, true);
            }
        }
        // Counts every known ticket still marked, including ones marked by earlier checks and not
        // yet shown, not only this answer's.
        int unseen = 0;
        for (String id : status.getListOfIDs()) {
            unseen += status.hasUnseenComments(id) ? 1 : 0;
        }
        // With zero unseen tickets, or no callback given, nothing is called.
        if (unseen > 0 && newIssueReplyCallback != null) {
            newIssueReplyCallback.onFoundTicketsWithUnseenUpdates(unseen);
        }
    }
}
