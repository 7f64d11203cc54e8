/*
 * Drives the quiz's bottom bar: Previous, Nav, Chat and Next tabs at positions 0 to 3, plus a time
 * item whose title updateTimerText sets. A single shared instance is used, and setupNavigation
 * must run first because it stores the activity, builds the bar and creates the chat fragment that
 * onTabSelected uses later. Next moves to the following page. When both RESTRICT_REVISIT and
 * TIME_BOUND are set, Next first asks a small sum unless ten or fewer seconds remain, and it
 * resets the question timer from QuizStateMachine.getTimeBound. updateTimerText sets timeWarning,
 * the flag that decides whether the sum is asked.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

public final class QuizNavigationListener implements AHBottomNavigation.OnTabSelectedListener {
    AHBottomNavigation bottomNavigation;
    AHBottomNavigationItem navItem;
    AHBottomNavigationItem chatItem;

    AHBottomNavigationItem timeItem;
    AHBottomNavigationItem previousItem;
    AHBottomNavigationItem nextItem;
    /**
     * The constructor is private, so this eagerly created object is the only instance, and its
     * fields stay null until setupNavigation runs.
     */
    public static QuizNavigationListener instance = new QuizNavigationListener();

    QuizActivity quizActivity;
    ChatApplicationFragment chatFragment;
    /**
     * Set by updateTimerText when ten or fewer seconds remain and cleared after each restricted
     * Next press; while it is true, the sum dialog is skipped.
     */
    private Boolean timeWarning = false;
    private Boolean showTimeLabel = true;
    Messenger messenger = null;
    boolean navigating = false;
    private Message pendingMessage = null;

    Messenger outgoingMessenger = null;

    private QuizNavigationListener() {

    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {

        // Position 3 is Next, the fourth item added in setupNavigation.
        if (position == 3) {
            boolean restrictBack = quizActivity.getSharedPreferences("application", Context.MODE_PRIVATE)
                    .getBoolean("RESTRICT_REVISIT", false);

            boolean timeBound = QuizState.getQuizActivity()
                    .getSharedPreferences("application", Context.MODE_PRIVATE).getBoolean("TIME_BOUND", false);
            int pages = QuizState.getQuizSession().pageCount;
            int currentPage = QuizState.getQuizActivity().quizController.getCurrentPage();
            // The check applies only before the last page. With 5 pages, pages 0 to 3 can trigger
            // it, while on page 4 Next does nothing.
            if (restrictBack && timeBound && currentPage < pages - 1) {
                if (!timeWarning) {
                    // If you are not in timeWarning zone, the student has to unlock the NEXT
                    // BUTTON by answering a question
                    QuizState.getQuizActivity().revisitDialogShowing = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(QuizState.getQuizActivity(),
                            R.style.Theme_AppCompat_Light_Dialog_Alert);
                    View viewInflated = QuizState.getQuizActivity().getLayoutInflater()
                            .inflate(R.layout.layout_dialog, null);
                    builder.setTitle("Do you REALLY want to go to the NEXT question?");
                    builder.setMessage("To ensure that you are paying ATTENTION, please answer the following");
                    builder.setView(viewInflated);
                    TextView questionTextView = viewInflated.findViewById(R.id.textView22);
                    final EditText input = viewInflated.findViewById(R.id.editTextNumberSigned);
                    // a and b each fall in 1 to 9, so the answer is 2 to 18. For a=3 and b=8 the
                    // dialog asks "What is 3+8?" and accepts 11, even with surrounding spaces, but
                    // rejects 011.
                    Random r = new Random(System.currentTimeMillis());
                    int a = 1 + r.nextInt(9);
                    int b = 1 + r.nextInt(9);
                    questionTextView.setText("What is " + a + "+" + String.valueOf(b) + "?");
                    // The final copies let the button listener use the page and count as they were
                    // when the dialog opened.
                    final int pg = currentPage;
                    final int pgs = pages;
                    final String correctAns = Integer.toString(a + b);
                    // A null listener here, plus a button listener set in onShow, keeps the dialog
                    // open after a wrong answer, since a builder listener would dismiss the dialog
                    // after any click.
                    builder.setPositiveButton("Submit", null);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            QuizState.getQuizActivity().revisitDialogShowing = false;
                            dialog.cancel();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    // Any cancel, including Back, passes through here, so revisitDialogShowing is
                    // reset on those paths as well as on the Cancel button.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface d) {
                            QuizState.getQuizActivity().revisitDialogShowing = false;
                        }
                    });
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    if (correctAns.equals(input.getText().toString().trim())) {
                                        // Dismiss once everything is OK.
                                        if (pg < pgs - 1) {
                                            // The next page's time bound, in seconds, restarts the
                                            // timer before the page is switched.
                                            int timeOnQuestion = QuizStateMachine.getTimeBound(pg + 1); // where the
                                                                                                        // previous
                                                                                                        // becomes the
                                                                                                        // next
                                            setTimerSeconds(timeOnQuestion);
                                            QuizState.getQuizActivity().quizController.setCurrentPage(pg + 1);
                                            QuizLogger.log(new QuizLogger.LogEntry(
                                                    "Qz=" + QuizState.getQuizId(),
                                                    QuizLogger.LogEntry.Severity.INFO,
                                                    QuizLogger.LogEntry.EventType.NEXTBTN));
                                        }

                                        QuizState.getQuizActivity().revisitDialogShowing = false;
                                        dialog.dismiss();
                                    } else {
                                        input.setError("Incorrect Value");
                                    }
                                }
                            });
                        }
                    });
                    QuizState.getQuizActivity().revisitDialogShowing = true;

                    dialog.show();
                } else {
                    // In the warning zone the page moves at once, with the same timer reset and
                    // log entry as the dialog path.
                    if (currentPage < pages - 1) {
                        // The student is already in the TIME WARNING Zone. so just continue
                        int timeOnQuestion = QuizStateMachine.getTimeBound(currentPage + 1); // where the previous
                                                                                             // becomes the next
                        setTimerSeconds(timeOnQuestion);
                        QuizState.getQuizActivity().quizController.setCurrentPage(currentPage + 1);
                        QuizLogger
                                .log(new QuizLogger.LogEntry("Qz=" + QuizState.getQuizId(),
                                        QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.NEXTBTN));
                    }
                }
                // Cleared on every restricted Next press, so the following press skips the dialog
                // only after updateTimerText reports low time again.
                timeWarning = false;
            } else if (currentPage < pages - 1) {
                // This is the case where, there is no RESTRICT BACK AND/OR there is no
                // TIME_BOUND
                QuizState.getQuizActivity().quizController.setCurrentPage(currentPage + 1);
                QuizLogger.log(new QuizLogger.LogEntry("Qz=" + QuizState.getQuizId(),
                        QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.NEXTBTN));
            }
        }

        if (position == 2) {
            QuizStateMachine.logInfo("Pressed Chat Button");

            // Each Chat press adds the chatFragment created in setupNavigation over the
            // quiz_activity container and puts the transaction on the back stack, so Back removes
            // the fragment.
            FragmentTransaction ft = quizActivity.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.quiz_activity, chatFragment, "chat1");
            ft.addToBackStack(null);
            ft.commit();
        }
        if (position == 0) {
            // previous
            int numberOfQuestions = QuizState.getQuizSession().pageCount;
            int currentPage = QuizState.getQuizActivity().quizController.getCurrentPage();
            // Page 0 has no previous page, so the press does nothing there.
            if (currentPage > 0) {
                QuizState.getQuizActivity().quizController.setCurrentPage(currentPage - 1);
                QuizLogger.log(new QuizLogger.LogEntry("Qz=" + QuizState.getQuizId(),
                        QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.PREVBTN));
            }
        }

        if (position == 1) {

            QuizStateMachine.logInfo("Pressed Quiz Navigation Button");
            FragmentTransaction ft = quizActivity.getSupportFragmentManager().beginTransaction();
            // A new question list fragment is created on each press.
            ft.add(R.id.quiz_activity, QuestionListFragment.newInstance(), "freag2");
            ft.addToBackStack(null);
            ft.commit();
            QuizLogger.log(new QuizLogger.LogEntry("Qz=" + QuizState.getQuizId(), QuizLogger.LogEntry.Severity.INFO,
                    QuizLogger.LogEntry.EventType.NAVQUES));
        }
        // Returning false stops the bar from marking the tapped tab as selected, so the tabs act
        // as plain buttons.
        return false;
    }

    /**
     * The title change is posted to bottomNavigation, so it runs on the bar's UI thread even when
     * this is called from another thread, while timeWarning is set at once. For example, 10
     * seconds sets the flag and 11 clears it.
     */
    public void updateTimerText(final String message, long currentSeconds) {
        if (currentSeconds <= 10)
            timeWarning = true;
        else
            timeWarning = false;

        bottomNavigation.post(new Runnable() {
            public void run() {
                if (QuizNavigationListener.this.showTimeLabel) {
                    QuizNavigationListener.this.timeItem.setTitle(message);
                    bottomNavigation.refresh();
                } else {
                    QuizNavigationListener.this.timeItem.setTitle("");
                    bottomNavigation.refresh();
                }
            }
        });
    };

    /**
     * Must run once per activity, before any tab press, because each call adds four more items and
     * adds the bar's height to the padding again.
     */
    public void setupNavigation(QuizActivity quizActivity) {

        this.quizActivity = quizActivity;
        SharedPreferences sharedPref = quizActivity.getSharedPreferences("application", 0);
        final boolean restrictNextPrev = sharedPref.getBoolean("RESTRICT_REVISIT", false);
        // The bar is stored in QuizStateMachine first and then read back, so both refer to the
        // same view.
        QuizStateMachine.setBottomNavigation(quizActivity.findViewById(R.id.bottom_navigation));
        bottomNavigation = QuizStateMachine.getBottomNavigation();

        navItem = new AHBottomNavigationItem("Nav", R.mipmap.ic_nav_button, R.color.colorPrimary);
        chatItem = new AHBottomNavigationItem("Chat", R.drawable.ic_baseline_chat_24, R.color.colorPrimary);

        timeItem = new AHBottomNavigationItem("Time", R.drawable.ic_query_builder_black_24px, R.color.colorPrimary);
        previousItem = new AHBottomNavigationItem("Previous", R.mipmap.ic_prev, R.color.colorPrimary);
        nextItem = new AHBottomNavigationItem("Next", R.mipmap.ic_next, R.color.colorPrimary);

        // The order of these adds fixes the positions used in onTabSelected: 0 Previous, 1 Nav, 2
        // Chat, 3 Next.
        bottomNavigation.addItem(previousItem);
        bottomNavigation.addItem(navItem);
        bottomNavigation.addItem(chatItem);
        bottomNavigation.addItem(nextItem);
        // With RESTRICT_REVISIT set, the Previous and Nav tabs are disabled, leaving Chat and
        // Next.
        if (restrictNextPrev) {
            bottomNavigation.disableItemAtPosition(0);
            bottomNavigation.disableItemAtPosition(1);

        }

        bottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(quizActivity, R.color.colorPrimary));

        bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        bottomNavigation.setInactiveColor(Color.parseColor("#FFFFFF"));
        bottomNavigation.setCurrentItem(-1);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        LinearLayout ll = quizActivity.findViewById(R.id.quiz_ui);
        // measure(0, 0) passes UNSPECIFIED for both dimensions and yields the bar's natural
        // height, which is added to quiz_ui's existing bottom padding.
        bottomNavigation.measure(0, 0);
        ll.setPadding(ll.getPaddingLeft(), ll.getPaddingTop(), ll.getPaddingRight(),
                ll.getPaddingBottom() + bottomNavigation.getMeasuredHeight());

        // Replace the click listeners of the navigation's item views with no-op ones
        try {
            // Reads the private field u as a list of item views. If the field is absent or cannot
            // be read, the stack trace is printed and the item views keep their existing
            // listeners.
            Field privateStringField = AHBottomNavigation.class.getDeclaredField("u");
            privateStringField.setAccessible(true);
            ArrayList<View> itemss = (ArrayList<View>) privateStringField.get(bottomNavigation);
            for (View v : itemss) {
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        } catch (NoSuchFieldException | IllegalAccessException noSuchFieldException) {
            noSuchFieldException.printStackTrace();
        }

        // The tab listener is registered only after the items exist and their click handlers have
        // been replaced.
        bottomNavigation.setOnTabSelectedListener(this);
        // A single ChatApplicationFragment is shared through this field,
        // ChatApplicationFragment.instance and QuizStateMachine.chatFragment.
        chatFragment = ChatApplicationFragment.instance = QuizStateMachine.chatFragment = new ChatApplicationFragment();

    }

    /**
     * Converts to milliseconds with int arithmetic, so 90 becomes 90000; any value above 2,147,483
     * seconds overflows the product.
     */
    public void setTimerSeconds(int seconds) {
        quizActivity.setTimerMillis(seconds * 1000);

    }

}
