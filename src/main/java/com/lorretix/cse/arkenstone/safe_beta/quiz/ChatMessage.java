/*
 * Holds one chat message as read by Gson; each field is filled from the JSON key named in its
 * SerializedName, and the key isOutgoingMessage fills isOutgoing. ChatAdapter needs sentDateTime
 * to be an ISO-8601 instant and colorTag to be a string Color.parseColor accepts.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import com.google.gson.annotations.SerializedName;

public class ChatMessage {
    @SerializedName("messageId")
    public int messageId;
    @SerializedName("senderDisplayName")
    public String senderDisplayName;
    @SerializedName("courseId")
    public int courseId;

    @SerializedName("questionId")
    public int questionId;
    @SerializedName("messageText")
    public String messageText;
    @SerializedName("isOutgoingMessage")
    public boolean isOutgoing;
    @SerializedName("isDeleted")
    public boolean isDeleted;
    @SerializedName("sentDateTime")
    public String sentDateTime;
    @SerializedName("colorTag")
    public String colorTag;
}
