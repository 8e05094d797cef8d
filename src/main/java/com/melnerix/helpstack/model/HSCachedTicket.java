/*
 * Serializable wrapper for the ticket array found under the JSON key "data". Both mutators build a
 * new array and replace the old one rather than editing it in place.
 */
package com.melnerix.helpstack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HSCachedTicket implements Serializable {

    @SerializedName("data")
    HSTicket[] tickets;
    public HSTicket[] getTickets() {
        return tickets;
    }

    public void setTickets(HSTicket[] tickets) {
        this.tickets = tickets;
    }

    /**
     * Starts with an empty array rather than null, so add and remove work before setTickets is
     * ever called.
     */
    public HSCachedTicket() {
        tickets = new HSTicket[0];
    }

    /**
     * New ticket goes first and existing order is kept after it; duplicates are not checked.
     */
    public void addTicketAtStart(HSTicket ticket) {
        List<HSTicket> array = new ArrayList<HSTicket>();
        array.add(ticket);
        array.addAll(Arrays.asList(this.tickets));
        this.setTickets(array.toArray(new HSTicket[0]));
    }

    /**
     * Drops every ticket whose id equals the given one and keeps the rest in their original order.
     */
    public void removeTicket(String ticketId) {
        List<HSTicket> array = new ArrayList<HSTicket>();
        for (int i = 0; i < this.tickets.length; i++) {
            HSTicket ticket = this.tickets[i];
            if (!ticket.getTicketId().equals(ticketId)) {
                array.add(ticket);
            }
        }
        this.setTickets(array.toArray(new HSTicket[0]));
    }
}
