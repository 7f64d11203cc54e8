package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_v2.R;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import okhttp3.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatApplicationFragment extends Fragment
{
    private ChatInteractionListener listener;
    Context context;
    RadioGroup filterRadioGroup;
    TextView questionLabel;
    int selectedIndex;
    TextView messageInput;
    ImageButton sendButton, backButton;

    View rootView;
    String errorMessage;
    boolean connected;
    boolean viewCreated=false;
    boolean interactive =false;
    boolean firstLoad = true;
    boolean firstResume = true;

    private Runnable pendingRefresh;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_chat_application, container, false);
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        context = rootView.getContext();
        QuizStateMachine.setRecyclerView((RecyclerView) rootView.findViewById(R.id.recycler_chat));

        // Configure LinearLayout for RecyclerView
        QuizStateMachine.getRecyclerView().setLayoutManager(new LinearLayoutManager(context));
        QuizStateMachine.getRecyclerView().setAdapter(QuizStateMachine.createChatAdapter(getActivity(), context, QuizStateMachine.flaggedMessages, listener));

        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        filterRadioGroup = (RadioGroup) rootView.findViewById(R.id.filterRadioGroup);
        filterRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Blocks sending while the shared message list and section state are being
                        // swapped to the newly chosen filter.
                        interactive = false;
                        // Question-specific mode shows only the active question's thread and marks
                        // it read; the other mode shows the general thread keyed by -1. Note
                        // isSingleMode is false for the question view and true for the general
                        // one.
                        if(filterRadioGroup.getCheckedRadioButtonId() == R.id.question_specific)
                        {
                            QuizStateMachine.isSingleMode = false;
                            questionLabel.setVisibility(View.VISIBLE);
                            questionLabel.setText("Question Number: " + QuizStateMachine.getQuestionNumber(QuizStateMachine.getActiveSectionIndex()));
                            QuizStateMachine.unmarkQuestionFlagged(QuizStateMachine.getActiveSectionIndex());
                            QuizStateMachine.includeId(QuizStateMachine.getActiveSectionIndex());
                            QuizStateMachine.flaggedMessages = QuizStateMachine.getSectionMessages(QuizStateMachine.getQuestionIndex(QuizStateMachine.getActiveSectionIndex()));
                        }
                        else
                        {
                            questionLabel.setVisibility(View.GONE);
                            QuizStateMachine.isSingleMode = true;
                            QuizStateMachine.includeId(-1);
                            QuizStateMachine.flaggedMessages = QuizStateMachine.getSectionMessages(QuizStateMachine.getQuestionIndex(-1));
                        }
                        interactive =true;
                        // Badge and adapter updates must happen on the UI thread, after
                        // flaggedMessages points at the chosen section.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                               if(!QuizStateMachine.isFrozen) {
                                   if (!QuizStateMachine.noExcludedIds())
                                       QuizStateMachine.getBottomNavigation().getItem(2).setDrawable(R.drawable.ic_message_badge);
                                   else
                                       QuizStateMachine.getBottomNavigation().getItem(2).setDrawable(R.drawable.ic_baseline_chat_24);
                               }
                                // The adapter is rebuilt rather than notified because
                                // flaggedMessages now refers to a different list object.
                                QuizStateMachine.getRecyclerView().removeAllViews();
                                QuizStateMachine.getRecyclerView().setAdapter(QuizStateMachine.createChatAdapter(getActivity(), context, QuizStateMachine.flaggedMessages, listener));
                                // Scrolls to the newest message; skipped on an empty list, where
                                // size - 1 would be -1.
                                if (QuizStateMachine.flaggedMessages.size() != 0)
                                    QuizStateMachine.getRecyclerView().smoothScrollToPosition(QuizStateMachine.flaggedMessages.size() - 1);
                            }
                        });

                    }
                });
        sendButton = (ImageButton) rootView.findViewById(R.id.button_send);
        backButton = (ImageButton) rootView.findViewById(R.id.button_back);
        messageInput = (TextView) rootView.findViewById(R.id.edit_chat_message);
        questionLabel= (TextView) rootView.findViewById(R.id.que_text);
        questionLabel.setText(null);
        messageInput.setText(null);
        selectedIndex = 0;

        viewCreated = true;
        // History is fetched only on the first view creation; later recreations reuse the cached
        // sections. interactive stays false only for the synchronous part, since the fetch itself
        // runs on a background task.
        if(firstLoad)
        {
            interactive = false;
            loadMessages();
            interactive = true;
            firstLoad = false;
        }
        Logger.logDebug(Logger.getCallerLocation(),"Sent Submission response  from server: ");
        QuizStateMachine.getRecyclerView().setAdapter(QuizStateMachine.createChatAdapter(getActivity(), context, QuizStateMachine.flaggedMessages, listener));
        if (QuizStateMachine.flaggedMessages.size() != 0)
            QuizStateMachine.getRecyclerView().smoothScrollToPosition(QuizStateMachine.flaggedMessages.size() - 1);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                getActivity().onBackPressed();
            }
        });

        // Sending is hidden until the quiz is completed; before that the chat is read-only.
        if(!QuizStateMachine.isCompleted()){
            sendButton.setVisibility(View.GONE);
            messageInput.setVisibility(View.GONE);
        }

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignores taps while a filter change or load is rebuilding the message list.
                if(!interactive){
                    return;
                }
                // Input is disabled until the send task reports back, so one message cannot be
                // posted twice; every exit path of the task re-enables it.
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                String messageInputText = messageInput.getText().toString();
                // Blank or whitespace-only text is not sent; the field is just cleared and
                // re-enabled.
                if(!messageInputText.trim().equals("")) {
                    rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                    QuizStateMachine.getStartingId();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("courseId", Integer.toString(QuizStateMachine.getStartingId()));
                    params.put("quizUuid", QuizStateMachine.getQuizId());
                    // A question id is sent only in question-specific mode; a null questionId
                    // posts to the general thread.
                    if(filterRadioGroup.getCheckedRadioButtonId() == R.id.question_specific)
                        params.put("questionId", Integer.toString(QuizStateMachine.getActiveSectionIndex()));
                    else params.put("questionId", null);
                    params.put("messageText", messageInputText.trim());
                    // The colour tag depends on whether the quiz is frozen at the moment of
                    // sending.
                    params.put("colorTag", QuizStateMachine.isFrozen? "#FFD580" : "#FF726F");


                    String url = AppConstants.getApiUrl() + "chat/send/";
                    String body = new Gson().toJson(params);
                    new SendMessageTask(url, body, messageInputText, null).execute();
                } else {
                    sendButton.setEnabled(true);
                    messageInput.setEnabled(true);
                    messageInput.setText(null);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach avoids holding the old activity.
        listener = null;
    }

    @Override
    public void onPause() {
        // Removing the pending refresh before pausing keeps it from running against a paused view.
        handler.removeCallbacks(pendingRefresh);
        super.onPause();
        // Cleared on pause and set again on resume, so the flag is true only while this chat is in
        // the foreground.
        QuizStateMachine.hasPendingUpload = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        QuizStateMachine.hasPendingUpload = true;
        // The first resume follows onCreateView, which has already set up the view, so only later
        // resumes redo the filter setup and redraw.
        if(!firstResume) {
            interactive =false;
            if(filterRadioGroup.getCheckedRadioButtonId() == R.id.question_specific)
            {
                QuizStateMachine.isSingleMode = false;
                questionLabel.setVisibility(View.VISIBLE);
                questionLabel.setText("Question Number: " + QuizStateMachine.getQuestionNumber(QuizStateMachine.getActiveSectionIndex()));
                QuizStateMachine.unmarkQuestionFlagged(QuizStateMachine.getActiveSectionIndex());
                QuizStateMachine.includeId(QuizStateMachine.getActiveSectionIndex());
                QuizStateMachine.flaggedMessages = QuizStateMachine.getSectionMessages(QuizStateMachine.getQuestionIndex(QuizStateMachine.getActiveSectionIndex()));
            }
            else
            {
                QuizStateMachine.isSingleMode = true;
                questionLabel.setVisibility(View.GONE);
                QuizStateMachine.includeId(-1);
                QuizStateMachine.flaggedMessages = QuizStateMachine.getSectionMessages(QuizStateMachine.getQuestionIndex(-1));
            }
            interactive =true;
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                   if(!QuizStateMachine.isFrozen) {
                       if (!QuizStateMachine.noExcludedIds())
                           QuizStateMachine.getBottomNavigation().getItem(2).setDrawable(R.drawable.ic_message_badge);
                       else
                           QuizStateMachine.getBottomNavigation().getItem(2).setDrawable(R.drawable.ic_baseline_chat_24);
                   }
                    QuizStateMachine.getRecyclerView().removeAllViews();
                    QuizStateMachine.getRecyclerView().setAdapter(QuizStateMachine.createChatAdapter(getActivity(), context, QuizStateMachine.flaggedMessages, listener));
                    if (QuizStateMachine.flaggedMessages.size() != 0)
                        QuizStateMachine.getRecyclerView().smoothScrollToPosition(QuizStateMachine.flaggedMessages.size() - 1);
                }
            });
        }
        firstResume = false;
    }

    void loadMessages(){
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        (new AsyncTask<Void, Void, Void>()
        {

            /*
             * Purpose: fetch the latest messages from the server and inflate the recycler view
             **/
            @Override
            protected Void doInBackground(Void... voids)
            {
                final String url = AppConstants.getApiUrl() + "chat/messages/";

                // A negative highest id means no messages have been fetched yet, so only then is
                // the server asked for history; otherwise the cached sections are shown as they
                // are.
                if(QuizStateMachine.getHighestId() < 0)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The filter buttons stay disabled until the fetched messages are
                            // merged, so the user cannot switch views against a half-filled cache;
                            // they are re-enabled only on the success path.
                            for(int i = 0; i < filterRadioGroup.getChildCount(); i++)
                                filterRadioGroup.getChildAt(i).setEnabled(false);
                        }
                    });
                    // Snapshot taken before the network call, on the background thread, so the
                    // UI-thread merge can tell whether the cache moved in between.
                    final Integer highestIdSnapshot = QuizStateMachine.getHighestId();
                    Map<String, String> params = new HashMap<String, String>();
                    try
                    {
                        // A fixed user id value is sent; the server tells users apart through the
                        // authenticated request.
                        params.put("userid", "-@-");
                        params.put("courseId", Integer.toString(QuizStateMachine.getStartingId()));
                        params.put("quizUuid", QuizStateMachine.getQuizId());
                    } catch (Exception e) {
                        return null;
                    }
                    String body = new Gson().toJson(params);
                    // Submit the data to the server
                    Response response = HttpClient.postAuthenticated(url, body, null);
                    Gson gson = new Gson();
                    Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
                    String responseText;
                    try {
                        if (response == null) {
                            Logger.logError(Logger.getCallerLocation(), "HTTP Response is null. This is unexpected");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Null response received from server!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return null;
                        }

                        // On a non-200 code the body is parsed for a "detail" field to show; when
                        // absent the code itself is shown.
                        if (response.code() != 200) {
                            Logger.logError(Logger.getCallerLocation(), "HTTP Response code is " + response.code());
                            Map<String, Object> map = gson.fromJson(response.body().string(), mapType);
                            final String err = map.get("detail") != null ? map.get("detail").toString() : "Server sent " + response.code();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return null;
                        }
                        responseText = response.body().string();
                        Logger.logDebug(Logger.getCallerLocation(), "Previous Submission response : " + responseText);
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Server Error!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return null;
                    }
                    final ArrayList<ChatMessage> messages;
                    final JsonArray notifications;
                    try
                    {
                        Map<String, Object> map = gson.fromJson(responseText, mapType);
                        Type arrayType = new TypeToken<ArrayList<ChatMessage>>(){}.getType();
                        // Both "messages" and "notification" must be JSON arrays; a missing or
                        // wrong-typed field fails here and is reported as invalid JSON.
                        final JsonArray messagesElement = gson.toJsonTree(map.get("messages")).getAsJsonArray();
                        notifications= gson.toJsonTree(map.get("notification")).getAsJsonArray();
                        messages = gson.fromJson(messagesElement, arrayType);
                    } catch (JsonSyntaxException e)
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Invalid JSON received from server!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return null;
                    }

                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Compares against the highest id captured before the request; if
                            // another path raised it meanwhile, this response is stale and is
                            // dropped so messages are not added twice. Integer objects are
                            // compared by reference here.
                            if(highestIdSnapshot != QuizStateMachine.getHighestId()) { //check for any new messages
                                return;
                            }

                            int numMessages = messages.size();
                            // Every fetched message is filed under its own question id, and the
                            // highest id seen is advanced so later loads skip the network fetch.
                            for(int i=0; i< numMessages ;i++)
                            {
                                ChatMessage message = messages.get(i);
                                QuizStateMachine.addMessage(message.questionId, message);
                                // update the highest ID
                                QuizStateMachine.updateHighestId(message.messageId);
                            }

                            int numNotifications = notifications.size();
                            for(int i = 0; i < numNotifications; i++)
                            {
                                // Each notification entry is a question id with unread messages;
                                // -1 stands for the general channel, which has no question to flag
                                // but is still excluded so the badge shows.
                                int questionId = notifications.get(i).getAsInt();
                                if(questionId!=-1) QuizStateMachine.markQuestionFlagged(questionId);
                                // Excluded ids drive the badge; includeId below clears the one the
                                // user is now viewing.
                                QuizStateMachine.excludeId(questionId);
                            }
                            for(int i = 0; i < filterRadioGroup.getChildCount(); i++)
                                filterRadioGroup.getChildAt(i).setEnabled(true);
                            if(filterRadioGroup.getCheckedRadioButtonId() == R.id.question_specific)
                            {
                                QuizStateMachine.isSingleMode = false;
                                questionLabel.setVisibility(View.VISIBLE);
                                questionLabel.setText("Question Number: " + QuizStateMachine.getQuestionNumber(QuizStateMachine.getActiveSectionIndex()));
                                QuizStateMachine.unmarkQuestionFlagged(QuizStateMachine.getActiveSectionIndex());
                                QuizStateMachine.includeId(QuizStateMachine.getActiveSectionIndex());
                                QuizStateMachine.flaggedMessages = QuizStateMachine.getSectionMessages(QuizStateMachine.getQuestionIndex(QuizStateMachine.getActiveSectionIndex()));
                            }
                            else
                            {
                                QuizStateMachine.isSingleMode = true;
                                questionLabel.setVisibility(View.GONE);
                                QuizStateMachine.flaggedMessages = QuizStateMachine.getSectionMessages(QuizStateMachine.getQuestionIndex(-1));
                                QuizStateMachine.includeId(-1);

                            }
                            // While the quiz is frozen the bottom navigation icon is left
                            // untouched.
                            if(!QuizStateMachine.isFrozen) {
                                // Any question still excluded after the current view is included
                                // means unread messages remain, so the badge icon is shown instead
                                // of the plain chat icon.
                                if (!QuizStateMachine.noExcludedIds())
                                    QuizStateMachine.getBottomNavigation().getItem(2).setDrawable(R.drawable.ic_message_badge);
                                else
                                    QuizStateMachine.getBottomNavigation().getItem(2).setDrawable(R.drawable.ic_baseline_chat_24);
                            }
                            QuizStateMachine.getRecyclerView().removeAllViews();
                            QuizStateMachine.getRecyclerView().setAdapter(QuizStateMachine.createChatAdapter(getActivity(), context, QuizStateMachine.flaggedMessages, listener));
                            if (QuizStateMachine.flaggedMessages.size() != 0)
                                QuizStateMachine.getRecyclerView().smoothScrollToPosition(QuizStateMachine.flaggedMessages.size() - 1);
                        }
                    });
                }
                else{
                    // Cached path: runs on the background thread and only switches the shared
                    // state to the current filter; the view updates are posted to the UI thread.
                    interactive =false;
                    if(filterRadioGroup.getCheckedRadioButtonId() == R.id.question_specific)
                    {
                        QuizStateMachine.isSingleMode = false;
                        questionLabel.setVisibility(View.VISIBLE);
                        questionLabel.setText("Question Number: " + QuizStateMachine.getQuestionNumber(QuizStateMachine.getActiveSectionIndex()));
                        QuizStateMachine.unmarkQuestionFlagged(QuizStateMachine.getActiveSectionIndex());
                        QuizStateMachine.includeId(QuizStateMachine.getActiveSectionIndex());
                        QuizStateMachine.flaggedMessages = QuizStateMachine.getSectionMessages(QuizStateMachine.getQuestionIndex(QuizStateMachine.getActiveSectionIndex()));
                    }
                    else
                    {
                        QuizStateMachine.isSingleMode = true;
                        questionLabel.setVisibility(View.GONE);
                        QuizStateMachine.includeId(-1);
                        QuizStateMachine.flaggedMessages = QuizStateMachine.getSectionMessages(QuizStateMachine.getQuestionIndex(-1));
                    }
                    interactive =true;
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                           if(!QuizStateMachine.isFrozen) {
                               if (!QuizStateMachine.noExcludedIds())
                                   QuizStateMachine.getBottomNavigation().getItem(2).setDrawable(R.drawable.ic_message_badge);
                               else
                                   QuizStateMachine.getBottomNavigation().getItem(2).setDrawable(R.drawable.ic_baseline_chat_24);
                           }
                            QuizStateMachine.getRecyclerView().removeAllViews();
                            QuizStateMachine.getRecyclerView().setAdapter(QuizStateMachine.createChatAdapter(getActivity(), context, QuizStateMachine.flaggedMessages, listener));
                            if (QuizStateMachine.flaggedMessages.size() != 0)
                                QuizStateMachine.getRecyclerView().smoothScrollToPosition(QuizStateMachine.flaggedMessages.size() - 1);
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing)
            {
                // Runs on every exit from doInBackground, including errors, so the spinner never
                // stays visible.
                rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
        }).execute();
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(pendingRefresh);
        super.onStop();
    }

    /*
     * Purpose: To show the result of a message submission
     **/
    public void showConnectionStatus() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        // Tells the adapter an item was inserted at the last position, then clears
                        // the input only after a successful send.
                        QuizStateMachine.getChatAdapter().notifyItemInserted(QuizStateMachine.flaggedMessages.size() - 1);
                        messageInput.setText(null);
                    } else {
                        Toast toast = Toast.makeText(context, "Could not connect to server!", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.show();
                    }
                    rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    if (QuizStateMachine.flaggedMessages.size() != 0)
                        QuizStateMachine.getRecyclerView().smoothScrollToPosition(QuizStateMachine.flaggedMessages.size() - 1);
                    sendButton.setEnabled(true);
                    messageInput.setEnabled(true);
                }
            });
        }
        catch(Exception e)
        {
            Log.i(">>>>>>>>>>>>>", e.toString());
        }
    }

    /*
     * Purpose: To delete all the messages from the fragment
     **/
    public void resetChat() {
        // Replaces the list rather than clearing it, so adapters built on the old list keep their
        // contents.
        QuizStateMachine.flaggedMessages= new ArrayList<>();
        connected = false;
        selectedIndex = 0;
    }

    /*
     * Purpose: Submitting message to the server, validation and @showConnectionStatus()
     * Takes the url and the message that is to be broadcast as the argument.
     */
    public class SendMessageTask extends AsyncTask<Void, Void, Void> {

        // Keep the URL, request body and the message text
        private final String url;
        private final String body;
        private final String messageText;
        private final String extra;

        SendMessageTask(String url, String body, String messageText, String extra) {
            this.url = url;
            this.body = body;
            this.messageText = messageText;
            this.extra = extra;
        }

        /*
         * Purpose: Background task. Sending message to the server.
         **/
        @Override
        protected Void doInBackground(Void... voids) {
            // Create a fresh new time tracker object
            TimeTracker timeTracker = new TimeTracker();
            // One attempt only; the loop allows retries if tries is raised, with connected
            // reflecting the last attempt.
            int tries = 1;

            for (int i = 0; i < tries; i++) {
                // Attempt to save the items to the server
                Response response = HttpClient.postAuthenticated(url, body, null);

                // Analyze HTTP response
                if (response != null && response.code() == 200) {
                    Gson gson = new Gson();
                    Type mapType = new TypeToken<Map<String, Object>>() {
                    }.getType();
                    // Set before parsing; a false "success" or a parse failure resets it. A parse
                    // failure leaves connected true, so the success path below still runs.
                    connected = true;
                    try {
                        Map<String, Object> map = gson.fromJson(response.body().string(), mapType);
                        if (!gson.toJsonTree(map.get("success")).getAsBoolean()) {
                            errorMessage = gson.toJsonTree(map.get("detail")).getAsString();
                            connected = false;
                        } else {
                            Type arrayType = new TypeToken<ArrayList<ChatMessage>>() {
                            }.getType();
                            final ArrayList<ChatMessage> messages = gson.fromJson(gson.toJsonTree(map.get("messages")).getAsJsonArray(), arrayType);
                            int numMessages = messages.size();
                            for (int ind =0;ind<numMessages;ind++) {
                                final ChatMessage message = messages.get(ind);
                                // Messages echoed back by the server are outgoing when the sender
                                // display name is "You".
                                if ("You".equals(message.senderDisplayName))
                                    message.isOutgoing = true;
                                else message.isOutgoing = false;
                                // Appended to the visible list right away, on the background
                                // thread; the section copy is added on the UI thread.
                                QuizStateMachine.flaggedMessages.add(message);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The section is chosen by the filter at the time the post
                                        // runs, not when the message was sent.
                                        if (filterRadioGroup.getCheckedRadioButtonId() == R.id.question_specific)
                                            QuizStateMachine.addToSection(QuizStateMachine.getActiveSectionIndex(), message);
                                        else QuizStateMachine.addToSection(-1, message);
                                    }
                                });
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(context, "Invalid JSON received from server!", Toast.LENGTH_SHORT).show();
                            }
                        });
                        rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                } else {
                    // For a non-200 reply, errorMessage keeps whatever value it held before, which
                    // may be null.
                    if (response == null) {
                        errorMessage = "Not able to connect with server!";
                    }
                    connected = false;
                }
            }
            // Only a successful send goes through showConnectionStatus; failures show the error
            // and re-enable input here.
            if (connected) { // Check if the server connected successfully
                showConnectionStatus();
            } else {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        sendButton.setEnabled(true);
                        messageInput.setEnabled(true);
                        rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }

                });
            }
            return null;
        }
    }

    /*
     * Purpose: Provide a reference to the activity that controls this fragment
     **/
    @Override
    public void onAttach(Context context) {
        QuizStateMachine.logInfo("chat logged!!!!!!");
        super.onAttach(context);
        // The host activity must implement ChatInteractionListener; otherwise attaching fails at
        // once instead of failing later on a null listener.
        if (context instanceof ChatInteractionListener) {
            listener = (ChatInteractionListener) context;
        } else
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static ChatApplicationFragment instance;

    public interface ChatInteractionListener
    {
    }


    /*
     * Purpose: Linear layout manager for the recycler view which is resilient to the exceptions thrown
     **/
    public class WrapContentLinearLayoutManager extends LinearLayoutManager
    {

        /**
         * Swallows the IndexOutOfBoundsException RecyclerView can throw during layout when the
         * data list changes under it; that layout pass is skipped and logged.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            //try catch block fixes the bug
            try
            {
                super.onLayoutChildren(recycler, state);
            }
            catch (IndexOutOfBoundsException e)
            {
                Log.e("TAG", "meet a IOOBE in RecyclerView");
            }
        }

        protected WrapContentLinearLayoutManager() {
            super(null);
        }
    }

}
