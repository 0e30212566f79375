/*
 * Gson target for an issued ticket: its id and scheduled finish time, both kept as the raw strings
 * the server sends.
 */
package com.lanretix.dezilla.http.ticket;

import com.google.gson.annotations.SerializedName;

public class IssueTicketResponse extends BaseResponse {

    @SerializedName("ticket_id")
    public String ticketId;

    @SerializedName("scheduled_finish_at")
    public String scheduledFinishAt;

    @Override
    public String toString() {
        return "IssueTicketResponse{" +
                "ticketId='" + ticketId + '\'' +
                ", scheduledFinishAt='" + scheduledFinishAt + '\'' +
                '}';
    }
}
