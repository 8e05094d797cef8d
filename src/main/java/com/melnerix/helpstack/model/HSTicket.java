/*
 * Serializable ticket summary whose fields Gson fills from the JSON keys ticket_id,
 * ticket_api_href, ticket_preview and subject. Tickets are matched elsewhere by getTicketId, for
 * example when HSCachedTicket removes one.
 */
package com.melnerix.helpstack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HSTicket implements Serializable{

    /**
     * Fills id, subject and preview only; apiHref stays null for tickets built this way.
     */
    static public HSTicket createATicket(String ticketId,String subject,String preview){

        HSTicket hsTicket = new HSTicket();
        hsTicket.ticketId = ticketId;
        hsTicket.subject = subject;
        hsTicket.preview = preview;

        return hsTicket;

    }


    @SerializedName("ticket_id")
    private String ticketId;

    @SerializedName("ticket_api_href")
    private String apiHref;

    @SerializedName("ticket_preview")
    private String preview;

    @SerializedName("subject")
    private String subject;

    public String getSubject() {
        return subject;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getApiHref() {
        return apiHref;
    }

    public String getPreview() {
        return preview;
    }

}
