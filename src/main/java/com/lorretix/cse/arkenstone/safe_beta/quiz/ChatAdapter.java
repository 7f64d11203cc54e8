/*
 * Shows the quiz chat as a RecyclerView list and lets the student delete a message with a long
 * press. ChatAdapter picks a card layout for each message and fills it with sender, text, color
 * and a time shown in Asia/Kolkata local time. A long press on a card that has a
 * MessageLongClickListener opens a confirmation dialog on the UI thread. Yes starts
 * DeleteMessageTask, which posts the id to the server and, when the server accepts it, updates
 * QuizStateMachine's copy. QuizMonitorService.suppressAlert is raised before the dialog and
 * lowered when the dialog is cancelled or the task finishes, and the task reports its outcome as a
 * toast through a shared resultMessage.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizMonitorService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import org.acra.ACRA;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {

    Context context;
    /**
     * The long-click chain reaches this activity to run the dialog on the UI thread and to get the
     * application context for the result toast.
     */
    FragmentActivity activity;
    /**
     * The caller's list is stored by reference, so the caller's later changes show up after a
     * notify call.
     */
    ArrayList<ChatMessage> messages;
    private final ChatApplicationFragment.ChatInteractionListener listener;

    public ChatAdapter(FragmentActivity activity, Context context, ArrayList<ChatMessage> chatmessages,
                       ChatApplicationFragment.ChatInteractionListener listener) {
        this.context = context;
        this.activity = activity;
        messages = chatmessages;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return messages.size();

    }

    // Picks the view type from the message's direction and deleted state
    @Override
    public int getItemViewType(int position) {
        int type;
        ChatMessage msg = messages.get(position);
        // A messageId of -1000 always gives type 0, before the flags are checked. Other messages
        // map direction and deleted state to 1–4; for example, an incoming message that is not
        // deleted gives 4.
        if (msg.messageId == -1000)
            type = 0;
        else {
            if (msg.isOutgoing && msg.isDeleted)
                type = 1;
            else if (msg.isOutgoing && !msg.isDeleted)
                type = 2;
            else if (!msg.isOutgoing && msg.isDeleted)
                type = 3;
            else
                type = 4;
        }
        return type;
    }

    /**
     * Parses an ISO-8601 instant string and renders it as wall-clock time in Asia/Kolkata
     * (UTC+05:30), so an instant at 10:00:00Z shows as 15:30:00 next to its local date. A string
     * that is not an instant makes Instant.parse throw DateTimeParseException, which reaches
     * onBindViewHolder uncaught.
     */
    public String formatTime(String time) {

        Instant sentInstant = Instant.parse(time);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        LocalDateTime ldt = LocalDateTime.ofInstant(sentInstant, ZoneId.of("Asia/Kolkata"));

        return ldt.format(formatter);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        ChatMessage msg = messages.get(position);
        if (msg.isDeleted) {
            // OR-ing the flag adds strike-through while keeping the text view's other paint flags.
            holder.messageTextView.setPaintFlags(holder.messageTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        }
        // colorTag must be a color string that Color.parseColor accepts, such as #RRGGBB; any
        // other value throws IllegalArgumentException during binding.
        holder.messageLayout.setBackgroundColor(Color.parseColor(msg.colorTag));
        // messageText must be non-null, because it is trimmed before display.
        holder.messageTextView.setText(msg.messageText.trim());
        // The holder keeps the bound message along with its views.
        holder.message = msg;
        holder.senderNameView.setText(msg.senderDisplayName);
        if ("System".equals(msg.senderDisplayName)) { // compares the string contents
            // System messages show the device's current local time at bind time instead of a sent
            // time, so the shown time changes each time the row is rebound.
            LocalDateTime ldt = LocalDateTime.now();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            holder.timeTextView.setText(ldt.format(formatter));

        } else // irrespective of timezone the string returned is always in UTC/ZULU time
            holder.timeTextView.setText(formatTime(msg.sentDateTime));

    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewTypes 0 and 4 use the outgoing card, 1 the deleted incoming card, 2 the
        // incoming card and 3 the deleted outgoing card. Only ViewType 4 can be
        // long-clicked to delete the message.

        View.OnLongClickListener longClickListener = null;
        // Only the final branch creates a long-click listener; every other branch passes null, and
        // MessageViewHolder then leaves the card without one.
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_outgoing_message, parent, false);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_incoming_message_deleted, parent,
                    false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_incoming_message, parent, false);
        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_outgoing_message_deleted, parent,
                    false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_outgoing_message, parent, false);
            // Each holder gets its own listener, which holds this adapter so the delete chain can
            // reach activity.
            longClickListener = new MessageLongClickListener(this);
        }

        return new MessageViewHolder(view, longClickListener);

    }

    /**
     * Holds one card's views, looked up by id once when the holder is created.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView senderNameView;
        public LinearLayout messageLayout;

        public TextView messageTextView;
        public TextView timeTextView;
        public ChatMessage message;

        /**
         * A null listener leaves the card with no long-press handler.
         */
        public MessageViewHolder(View v, android.view.View.OnLongClickListener listener) {
            super(v);
            if (listener != null)
                v.setOnLongClickListener(listener);
            messageLayout = v.findViewById(R.id.layout_msg);
            senderNameView = v.findViewById(R.id.senderName);

            messageTextView = v.findViewById(R.id.chat_message);
            timeTextView = v.findViewById(R.id.chat_time);
        }
    }

}

/**
 * Starts the delete flow on a long press.
 */
class MessageLongClickListener implements View.OnLongClickListener {
    final ChatAdapter adapter;

    MessageLongClickListener(ChatAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View view) {
        adapter.activity.runOnUiThread(new DeleteConfirmationRunnable(this, view));
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}

class DeleteConfirmationRunnable implements Runnable {
    final MessageLongClickListener longClickListener;
    final View view;

    DeleteConfirmationRunnable(MessageLongClickListener longClickListener, View view) {
        this.longClickListener = longClickListener;
        this.view = view;
    }

    @Override
    synchronized public void run() {
        ACRA.log.d("checkMessageTag", "Long click........... ");

        // The row's adapter position indexes QuizStateMachine.flaggedMessages, not this adapter's
        // messages, so both lists must hold the same messages in the same order for the right id
        // to be sent.
        int messageIndex = QuizStateMachine.getRecyclerView().getChildAdapterPosition(view);
        int idOfMessage = QuizStateMachine.flaggedMessages.get(messageIndex).messageId;
        // Alerts are held back while the delete is in progress. DeleteMessageTask turns them back
        // on in onPostExecute. Choosing No or cancelling the dialog turns them back on.
        QuizMonitorService.suppressAlert = true;
        // The id and position are captured now, before the dialog shows, and passed to
        // ConfirmDeleteListener for the later request.
        new AlertDialog.Builder(view.getContext()).setTitle("Delete Confirmation")
                .setMessage("Are you sure you want to delete this message?")
                .setPositiveButton("Yes", new ConfirmDeleteListener(this, idOfMessage, messageIndex))
                .setNegativeButton("No", new CancelDeleteListener(this))
                .setOnCancelListener(dialog -> QuizMonitorService.suppressAlert = false).show();

    }
}

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeleteConfirmationRunnable runnable;

    CancelDeleteListener(DeleteConfirmationRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {

        // cancel(), unlike dismiss(), fires the dialog's OnCancelListener, and that listener is
        // what clears suppressAlert when No is chosen.
        dialog.cancel();
    }
}

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteConfirmationRunnable runnable;
    final int messageId;
    final int position;
    /**
     * Starts empty. DeleteMessageTask sets it on the background thread, and its onPostExecute
     * reads it for the toast.
     */
    String resultMessage;

    ConfirmDeleteListener(DeleteConfirmationRunnable runnable, int messageId, int position) {
        this.runnable = runnable;
        this.messageId = messageId;
        this.position = position;
        resultMessage = "";

    }

    public void onClick(DialogInterface dialog, int id) {
        // Each Yes click starts a new task on AsyncTask's default serial executor.
        new DeleteMessageTask(this).execute();

    }
}

class DeleteMessageTask extends AsyncTask<Void, Void, Void> {
    final ConfirmDeleteListener confirmListener;

    DeleteMessageTask(ConfirmDeleteListener confirmListener) {
        super();
        this.confirmListener = confirmListener;
    }

    @Override
    synchronized protected Void doInBackground(Void... voids) {
        Map<String, String> datan = new HashMap<>();
        // The id is sent as a string value, so messageId 42 posts the body {"messageId":"42"} to
        // the chat/delete/ endpoint.
        datan.put("messageId", Integer.toString(confirmListener.messageId));
        Response nodeHttpResponse = HttpClient.postAuthenticated(AppConstants.getApiUrl() + "chat/delete/",
                new Gson().toJson(datan), null);

        Gson gson = new Gson();
        Type typener = new TypeToken<Map<String, Object>>() {
        }.getType();

        try {
            if (nodeHttpResponse != null) {

                // On 200 the body is read only for the log line; control then falls through to the
                // local update below.
                if (nodeHttpResponse.code() == 200) {

                    Logger.logDebug("checkMessageTag",
                            "Previous Submission response : " + nodeHttpResponse.body().string() + " "
                                    + QuizStateMachine.getHighestId());
                } else {
                    // The failure text is set before the body is parsed, so a body that fails to
                    // parse still leaves the toast reporting failure.
                    confirmListener.resultMessage = "Some thing goes wrong!";
                    Map<String, Object> map = gson.fromJson(nodeHttpResponse.body().string(), typener);

                    String msg;
                    // The server's detail field is logged when present; otherwise the status code
                    // is logged, for example "Server sent 500".
                    if (map.get("detail") == null)
                        msg = "Server sent " + nodeHttpResponse.code();
                    else
                        msg = map.get("detail").toString();
                    Logger.logDebug("checkMessageTag",
                            "HTTP Response code is " + nodeHttpResponse.code() + " Error : " + msg);

                    // A non-200 reply returns here and skips the local update, so the message
                    // stays in the list.
                    return null;
                }

            } else {
                Logger.logDebug("checkMessageTag",
                        "DELETE API : HTTP Response is null. This is unexpected");
                // A null response also reports failure and skips the local update.
                confirmListener.resultMessage = "Some thing goes wrong!";

                return null;
            }
        } catch (Exception e) {
            // An exception while reading a successful response body does not stop the local update below.
            e.printStackTrace();
            if (nodeHttpResponse == null || nodeHttpResponse.code() != 200)
                return null;
        }

        try {

            // markMessageRead receives the same position and id that were captured when the dialog
            // opened.
            QuizStateMachine.markMessageRead(confirmListener.position, confirmListener.messageId);
            confirmListener.resultMessage = "Message deleted successfully";
            Logger.logDebug("checkMessageTag","Message deleted successfully locally");
            Logger.logDebug("checkMessageTag","147");
        } catch (com.google.gson.JsonSyntaxException e) {
            // A JsonSyntaxException from the local update switches the toast to the failure text.
            confirmListener.resultMessage = "Some thing goes wrong!";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Toast.makeText(confirmListener.runnable.longClickListener.adapter.activity.getApplicationContext(),
                confirmListener.resultMessage, Toast.LENGTH_SHORT).show();
        // The list is redrawn only when QuizStateMachine.hasPendingUpload is set.
        if (QuizStateMachine.hasPendingUpload)
            QuizStateMachine.getChatAdapter().notifyDataSetChanged();
        QuizMonitorService.suppressAlert = false;
    }
}
