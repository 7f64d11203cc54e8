/*
 * Holds one log record as stored in the PhoneLog table and formats it as a text line for export.
 */
package com.lorretix.cse.arkenstone.safe_beta.logging;

public class PhoneLogEntry {
    public int id;
    public String messageUuid;

    public String clientTimestamp;

    public String eventType;

    public String severity;

    public String params;

    public String oldMessage;

    public boolean oldServer = false;

    public boolean sent = false;

    /**
     * Starts every entry unsent with id 0, which the insert query turns into a newly assigned id.
     */
    public PhoneLogEntry(String messageUuid, String clientTimestamp, String eventType, String severity, String params, String oldMessage, Boolean oldServer){
        this.messageUuid = messageUuid;
        this.clientTimestamp = clientTimestamp;
        this.eventType = eventType;
        this.severity = severity;
        this.params = params;
        this.sent = false;
        this.oldMessage = oldMessage;
        this.oldServer = oldServer;
    }

    /**
     * Writes messageUuid, clientTimestamp, severity and eventType separated by commas, then params
     * after a comma and a quote, two quotes, oldMessage and a closing quote; for example, params a
     * and oldMessage b end the line as ,"a""b". A null field appears as the text null.
     */
    public String toCsvLine(){
            StringBuilder sb = new StringBuilder();
            sb.append(messageUuid);
            sb.append(",");
            sb.append(clientTimestamp);
            sb.append(",");
            sb.append(severity);
            sb.append(",");
            sb.append(eventType);
            sb.append(",\"");
            sb.append(params);
            sb.append("\"\"");
            sb.append(oldMessage);
            sb.append("\"");
            return sb.toString();
    }
}
