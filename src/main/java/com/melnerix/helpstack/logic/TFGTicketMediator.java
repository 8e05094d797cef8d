/*
 * A singleton relay that delivers three kinds of ticket events (request, creation, failure) to at
 * most one listener. While no listener is attached, events wait in a FIFO queue and are replayed
 * in order as soon as one attaches. init must run first: it supplies the application context used
 * for toasts and the source used for the user email and draft clearing. Creation and failure
 * broadcasts also show a long toast.
 */
package com.melnerix.helpstack.logic;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.melnerix.helpstack.R;
import com.melnerix.helpstack.model.HSTicket;

import java.util.LinkedList;
import java.util.Queue;

public class TFGTicketMediator {
    /**
     * Replaced on every init call and null before the first one.
     */
    private static TFGTicketMediator instance;
    /**
     * Only one listener is held; attaching another replaces the previous one.
     */
    private TicketListener listener;
    private HSSource source;
    /**
     * The application context taken in init, used only to build toasts.
     */
    private Context context;

    /**
     * Returns null when there is no source or no user, and otherwise the user's email.
     */
    public String getUserEmail() {
        String email = null;
        if (this.source != null) {
            if (this.source.getUser() != null) {
                email = this.source.getUser().getEmail();
            }
        }

        return email;
    }

    private enum EventType {
        REQUEST, CREATION, FAILURE
    }
    /**
     * One deferred broadcast; the constructor overload sets its type: a ticket gives CREATION, an
     * error gives FAILURE, no argument gives REQUEST.
     */
    private class PendingEvent {
        private EventType type;
        private HSTicket ticket;
        private VolleyError error;

        private PendingEvent(HSTicket ticket) {
            this.ticket = ticket;
            this.type = EventType.CREATION;
        }

        private PendingEvent(VolleyError error) {
            this.error = error;
            this.type = EventType.FAILURE;
        }

        private PendingEvent() {
            this.type = EventType.REQUEST;
        }
    }

    /**
     * FIFO order, so replayed events arrive in the order they were broadcast.
     */
    private Queue<PendingEvent> pendingEvents;

    /**
     * Replays the whole queue before returning; for example, a queued request followed by a
     * creation calls onTicketRequested and then onTicketCreated.
     */
    public void addNewTicketCallback(TicketListener listener) {
        this.listener = listener;
        drainPendingEvents();
    }

    /**
     * After removal, later broadcasts are queued again until a listener attaches.
     */
    public void removeNewTicketCallback() {
        this.listener = null;
    }

    /**
     * The toast and the draft clearing happen whether or not a listener is attached; only delivery
     * of the ticket is deferred.
     */
    public void broadcastNewTicketCreation(HSTicket ticket) {
        Toast.makeText(context, context.getResources().getString(R.string.hs_issue_created_raised), Toast.LENGTH_LONG).show();
        this.source.clearTicketDraft();
        if (listener != null) {
            listener.onTicketCreated(ticket);
        } else {
            pendingEvents.add(new PendingEvent(ticket));
        }
    }

    public void broadcastNewTicketFailure(VolleyError volleyError) {
        Toast.makeText(context, context.getResources().getString(R.string.hs_error_reporting_issue), Toast.LENGTH_LONG).show();
        if (listener != null) {
            listener.onTicketFailed(volleyError);
        } else {
            pendingEvents.add(new PendingEvent(volleyError));
        }
    }

    public void broadcastNewTicketRequest() {
        if (listener != null) {
            listener.onTicketRequested();
        } else {
            pendingEvents.add(new PendingEvent());
        }
    }

    /**
     * Each event is removed before it is delivered, so it reaches a listener once; FAILURE is
     * handled by the final else branch.
     */
    private void drainPendingEvents() {
        while(!pendingEvents.isEmpty()) {
            PendingEvent event = pendingEvents.remove();
            if (event.type == EventType.CREATION) {
                listener.onTicketCreated(event.ticket);
            } else if (event.type == EventType.REQUEST) {
                listener.onTicketRequested();
            } else {
                listener.onTicketFailed(event.error);
            }
        }
    }

    public interface TicketListener {
        void onTicketCreated(HSTicket ticket);
        void onTicketRequested();
        void onTicketFailed(VolleyError volleyError);
    }

    public TFGTicketMediator() {
        this.pendingEvents = new LinkedList<>();
    }

    /**
     * Creates a fresh instance, so any queued events and the attached listener of the previous
     * instance are dropped.
     */
    public static void init(Context context, HSSource source) {
        instance = new TFGTicketMediator();
        instance.context = context.getApplicationContext();
        instance.source = source;
    }

    public static synchronized TFGTicketMediator getInstance() {
        return instance;
    }
}
