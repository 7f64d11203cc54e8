package com.lorretix.cse.arkenstone.safe_beta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.course.CourseListActivity;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_v2.R;

import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CI_Activity extends AppCompatActivity {
    RecyclerView recyclerView;
    ArrayList<ChatMessage> messages;
    MessageAdapter adapter;
    TextView messageInput;
    ImageButton sendButton;
    ImageButton backButton;
    Spinner instructorSpinner;
    LinearLayoutManager layoutManager;
    String[] instructors;
    Context context;
    int unreadCount;
    boolean loadComplete = false;
    String receiver = null;
    boolean serverReachable;
    boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ci);

        messages = new ArrayList<>();
        recyclerView = findViewById(R.id.recycler_ci);
        recyclerView.setHasFixedSize(true);
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

        layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MessageAdapter(this);
        recyclerView.setAdapter(adapter);

        // The "instructors" extra must be present, since a missing one throws here; it is a
        // comma-separated list, so "A,B" gives two spinner entries and an empty string gives one
        // empty entry.
        String l=getIntent().getStringExtra("instructors");
        instructors = l.split(",");
        instructorSpinner = findViewById(R.id.spinner_instructors);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, instructors);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        instructorSpinner.setAdapter(spinnerAdapter);
        // Selecting an instructor makes it the receiver for both loading and sending; the spinner
        // also fires this once when first shown, which performs the initial load.
        instructorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                receiver = item;
                recyclerView.removeAllViews();
                // The load runs on a background thread and reads the adapter field when it
                // finishes, so it normally sees the fresh adapter created just below rather than
                // the old one.
                loadMessages(0,0);
                adapter = new MessageAdapter(CI_Activity.this);
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(CI_Activity.this, receiver, Toast.LENGTH_SHORT).show();
            }
        });

        sendButton = findViewById(R.id.button_send);
        backButton = findViewById(R.id.button_back);
        messageInput = findViewById(R.id.enter_chat_message);
        messageInput.setText(null);

        // unread messages
        unreadCount = 0;
        initialized = true;

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CI_Activity.this, CourseListActivity.class);
                startActivity(intent);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input stays disabled until onSendComplete re-enables it on the UI thread, so a
                // second send cannot start while one is in flight.
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);

                String messageText = messageInput.getText().toString();

                // A message of only whitespace is not sent; the field is cleared and re-enabled
                // instead.
                if (!messageText.trim().equals("")) {
                    findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

                    int courseId = getIntent().getIntExtra("courseId", 0);
                    Map<String, String> params = new HashMap<>();
                    params.put("courseId", Integer.toString(courseId));
                    params.put("receiver", receiver);
                    params.put("messageText", messageText);

                    String url = AppConstants.getApiUrl() + "chat/send/";
                    String body = new Gson().toJson(params);
                    // The text and null tag are stored on the task, but the task only uses the url
                    // and body.
                    new SendMessageTask(url, body, messageText, null).execute();
                } else {
                    sendButton.setEnabled(true);
                    messageInput.setEnabled(true);
                    messageInput.setText(null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
    }

    /**
     * A load with load and len both 0 is treated as the first load, the only case that shows the
     * empty-history toast; len is also passed as the start position of the adapter notification.
     */
    void loadMessages(final int load, int len) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                int courseId = getIntent().getIntExtra("courseId", 0);
                String url = AppConstants.getApiUrl() + "chat/messages/";
                Map<String, String> map = new HashMap<>();
                try {
                    map.put("receiver",receiver);
                    map.put("courseId", Integer.toString(courseId));
                } catch (Exception e) {
                    // ignored
                }
                String body = new Gson().toJson(map);
                // Both receiver and course id go in the body, so the server returns only the
                // conversation with the selected instructor.
                Response httpResponse = HttpClient.postAuthenticated(url, body, null);

                String res;
                Gson g = new Gson();
                Type t = new TypeToken<Map<String, Object>>() {
                }.getType();

                try {
                    if (httpResponse == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CI_Activity.this, "Null response received from server!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Every failure path finishes the activity, handing the message back as
                        // the result.
                        finishWithResult("Null response received from server!");
                        loadComplete = true;
                        return null;
                    } else if (httpResponse.code() != 200) {
                        Logger.logError(Logger.getCallerLocation(), "HTTP Response code is " + httpResponse.code());
                        Map<String, Object> map2 = g.fromJson(httpResponse.body().string(), t);
                        // A non-200 reply uses the server's "detail" field when present, otherwise
                        // the code, e.g. "Server sent 403".
                        final String buffer_st = map2 != null && map2.get("detail") != null ? map2.get("detail").toString() : ("Server sent " + httpResponse.code());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CI_Activity.this, buffer_st, Toast.LENGTH_SHORT).show();
                            }
                        });
                        finishWithResult(buffer_st);
                        loadComplete = true;
                        return null;
                    }
                    res = httpResponse.body().string();
                    Logger.logDebug(Logger.getCallerLocation(), "Previous Submission response : " + res);
                } catch (IOException | JsonSyntaxException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CI_Activity.this, "Server Error!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    loadComplete = true;
                    finishWithResult("Server Error");
                    return null;
                }

                ArrayList<ChatMessage> chatMessages;
                Map<String, Object> map2;
                try {
                    map2 = g.fromJson(res, t);
                    Type ChatMessageListType = new TypeToken<ArrayList<ChatMessage>>() {
                    }.getType();
                    chatMessages = g.fromJson(g.toJsonTree(map2.get("messages")).getAsJsonArray(), ChatMessageListType);
                } catch (JsonSyntaxException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CI_Activity.this, "Invalid JSON received from server!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    loadComplete = true;
                    finishWithResult("Server not recognised");
                    return null;
                }
                // With no history a single local "System" message replaces the list, so the screen
                // has one row prompting the first message.
                if(chatMessages.isEmpty()){
                    if(load == 0 && len ==0)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CI_Activity.this, "You have no interactions to display!", Toast.LENGTH_SHORT).show();
                            }});
                    loadComplete = true;
                    ChatMessage answer = new ChatMessage();
                    answer.messageText="You have no previous interactions. Please enter your message.";
                    answer.courseId=courseId;
                    answer.senderDisplayName = "System";
                    answer.sentDateTime = "";
                    // The list is replaced rather than cleared, so items bound to the old list are
                    // not mutated while this runs off the UI thread.
                    messages = new ArrayList<>();
                    messages.add(answer);
                    scrollToLatest();
                }
                else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messages = new ArrayList<>();
                            messages.addAll(chatMessages);
                            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            adapter.notifyItemRangeInserted(len,chatMessages.size());
                        }
                    });
                    // A reply lacking "messages" stops here without scrolling.
                    if (!map2.containsKey("messages") || map2.get("messages") == null) {
                        loadComplete = true;
                        return null;
                    }
                    scrollToLatest();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
        }.execute();
    }

    /**
     * The result extra is set only for a non-empty string; a null or empty one finishes without
     * setting a result.
     */
    public void finishWithResult(String result) {
        if (result != null && result.length() != 0) {
            Intent conclusionIntent = new Intent();
            conclusionIntent.putExtra("result", result);
            setResult(Activity.RESULT_OK, conclusionIntent);
        }
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        finish();
    }

    /**
     * Count of unread messages grows only before onCreate has finished setting up.
     */
    public void scrollToLatest() {
        if (!initialized) {
            ++unreadCount;
        }

        // An empty list gives index -1 here; the resulting exception is deliberately swallowed.
        try {
            adapter.notifyItemInserted(messages.size()-1);
            recyclerView.smoothScrollToPosition(messages.size()-1);
        } catch (Exception e) {
            //swallow exception
        }

    }

    /**
     * Gson maps these JSON names onto the short fields; a is true for messages the user sent,
     * which picks the outgoing card.
     */
    class ChatMessage {
        @SerializedName(value = "isOutgoingMessage")
        public boolean isOutgoingMessage;
        @SerializedName(value = "sentDateTime")
        public String sentDateTime;
        @SerializedName(value = "messageText")
        public String messageText;
        @SerializedName(value = "courseId")
        public int courseId;
        @SerializedName(value = "senderDisplayName")
        public String senderDisplayName;
    }

    class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        CI_Activity activity;

        public MessageAdapter(CI_Activity activity) {
            this.activity = activity;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view;
            // View type 1 is incoming and 2 outgoing, matching getItemViewType.
            if (i == 1) {
                // inbound
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_incoming_ci, viewGroup, false);
            } else {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_outgoing_ci, viewGroup, false);
            }

            MessageViewHolder holder = new MessageViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int i) {
            ChatMessage newMsg = messages.get(i);

            holder.message = newMsg;
            holder.senderName.setText(newMsg.senderDisplayName);
            holder.messageText.setText(newMsg.messageText);
            holder.sentTime.setText(newMsg.sentDateTime);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            // to decide card layout based on viewType
            if (messages.get(position).isOutgoingMessage) {
                return 2; // outgoing
            }

            return 1; // incoming
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            public TextView senderName;
            public ChatMessage message;
            public TextView messageText;
            public TextView sentTime;

            public MessageViewHolder(View view) {
                super(view);

                senderName = view.findViewById(R.id.senderName);
                messageText = view.findViewById(R.id.chat_message);
                sentTime = view.findViewById(R.id.chat_time);

            }
        }
    }

    public class SendMessageTask extends AsyncTask<Void, Void, Void> {

        private final String url;
        private final String body;
        private final String messageText;
        private final String tag;

        SendMessageTask(String url, String body, String messageText, String tag) {
            this.url = url;
            this.body = body;
            this.messageText = messageText;
            this.tag = tag;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            TimeTracker timeTracker = new TimeTracker();

            // The loop body runs exactly once.
            for (int i = 0; i < 1; i++) {
                Response httpResponse = HttpClient.postAuthenticated(url, body, null);
                if (httpResponse != null && httpResponse.code() == 200) {

                    Gson g = new Gson();
                    Type t = new TypeToken<Map<String, Object>>() {}.getType();
                    // Reachability is set before parsing, so a malformed 200 reply still counts as
                    // reachable and clears the input.
                    serverReachable = true;

                    try {
                        Map<String, Object> map = g.fromJson(httpResponse.body().string(), t);

                        ArrayList<ChatMessage> c;
                        Type ChatMessageListType = new TypeToken<ArrayList<ChatMessage>>() {
                        }.getType();
                        c = g.fromJson(g.toJsonTree(map.get("messages")).getAsJsonArray(), ChatMessageListType);
                        // The server's returned messages are appended to the shown list, so the
                        // sent message appears from the server reply rather than being added
                        // locally.
                        messages.addAll(c);
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(CI_Activity.this, "Invalid JSON received from server!", Toast.LENGTH_SHORT).show());
                        // This touches a view from the background thread.
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }

                } else {
                    serverReachable = false;
                }
            }

            // also reports the failure and re-enables the input when the server was unreachable
            onSendComplete();

            return null;
        }
    }

    public void onSendComplete() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success only the last row is announced, assuming one new message was
                    // appended.
                    if (serverReachable){

                        adapter.notifyItemInserted(messages.size()-1);
                        messageInput.setText(null);
                    } else {
                        Toast toast = Toast.makeText(CI_Activity.this, "Could not connect to server!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.show();
                    }
                    findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    // Guard avoids scrolling to -1 when the list is empty.
                    if (messages.size() != 0) {
                        recyclerView.smoothScrollToPosition(messages.size()-1);
                    }
                    sendButton.setEnabled(true);
                    messageInput.setEnabled(true);
                }
            });
        } catch (Exception e) {
            Log.i(">>>>>>>>>>>>>", e.toString());
        }
    }


    // Ignores the IndexOutOfBoundsException that can be thrown while laying out children.
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Layout can throw when the backing list is replaced off the UI thread before the
            // adapter is notified; the exception is logged and that layout pass skipped.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("TAG", "meet a IOOBE in RecyclerView");
            }
        }
    }
}
