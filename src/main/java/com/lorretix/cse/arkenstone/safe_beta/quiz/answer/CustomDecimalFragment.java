/*
 * Shows a free-text decimal answer field for a FloatQuestion and saves each entry that parses as a
 * float as the question's response. bindExtraViews builds the field and an exponent button. For a
 * previously submitted question it shows a locked field and the accepted answer ranges as HTML
 * from the shared WebView loader instead. The floating menu's clear button resets the field after
 * a confirmation dialog. initContent reads the input field that bindExtraViews creates, so it
 * relies on that method having run first.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.answer;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.FloatQuestion;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.Map;

public class CustomDecimalFragment extends BaseQuestionFragment {

    /**
     * Created in bindExtraViews and null until then; the watcher, exponent button and clear dialog
     * all read it.
     */
    EditText input;
    FloatQuestion question3;
    Button exponentButton;

    @Override
    public void initContent() {
        input.setEnabled(false);
        QuizFloatingMenu quizFloatingMenu = QuizFloatingMenu.INSTANCE;
        quizFloatingMenu.closeMenu();
    }

    @Override
    public void bindExtraViews(View view) {
        // Same object as question, cast once so the float-specific fields such as answers and
        // submittedResponse can be read.
        question3 = (FloatQuestion) question;
        LinearLayout questionwebViewLayout = view.findViewById(
                R.id.frag_answer_explanation);

        if (question3.answer_explanation != null) {
            WebView questionSolution = PrefsManager.getLoader().get(question3.answer_explanation);

            // A View can have only one parent, so a WebView handed out again by the loader is
            // detached first; otherwise addView throws IllegalStateException.
            if (questionSolution.getParent() != null) {
                ((ViewGroup)questionSolution.getParent()).removeView(questionSolution);
            }

            // The explanation is fetched whenever it exists but attached only when answers are
            // present.
            if (question3.answers != null)
                questionwebViewLayout.addView(questionSolution);
        }

        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(layoutParams);
        ll.setPadding(AppUtils.dpToPx(6), 0, AppUtils.dpToPx(6), 0);

        input = new EditText(getContext());
        exponentButton = new Button(getContext());

        LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        exponentButton.setLayoutParams(ll1);
        exponentButton.setText("Add exponent");
        exponentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inserts at the cursor, so with "12" and the cursor at the end the text becomes
                // "12E". The watcher then fails to parse "12E" and shows the error until digits
                // follow, e.g. "12E3" parses to 12000 and is saved.
                int pos = input.getSelectionStart();
                Editable ed = input.getText();
                ed.insert(pos, "E");
            }
        });

        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Restricts keys to digits, dot, E and minus in any position; input such as "3-" is still
        // accepted by the keyboard and rejected only by the parse in the watcher.
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789.E-"));
        input.setHint("Enter custom decimal response");
        // The saved response is restored before the watcher is attached, so restoring it does not
        // submit it again.
        if (question3.getResponse() != null) {
            input.setText(question3.getResponse());
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The parse only validates; the exact typed string, such as "1.5E3", is what gets
                // submitted, not the parsed 1500.0.
                if (!question.isPreviousSubmission()) {
                    String entered = input.getText().toString();
                    try {
                        Float.parseFloat(entered);
                        question.submitResponse(entered);
                    } catch (NumberFormatException nfe) {
                        input.setError("Entered number not valid\nAnswer not saved");
                    }
                }
            }
        });

        // A submitted question gets a disabled field and the ranges but no exponent button;
        // otherwise the editable field and the button are shown.
        if (question3.isPreviousSubmission()) {
            if (question3.submittedResponse != null)
                input.setText(String.valueOf(question3.submittedResponse));
            input.setEnabled(false);
            ll.addView(input);
            if (question3.answers != null) {

                String text = "<span style=\"color:green\"> <b><center>ANSWER: </center>";
                // Each answer option is a range read from its "min_val" and "max_val" entries.
                // Several ranges are each placed on their own line.
                for (Map<String, Object> option: question3.answers) {
                    // A missing min_val or max_val entry makes toString throw
                    // NullPointerException. For example, min 2.5 and max 3.0 give "2.5 - 3.0<br>".
                    text = text + option.get("min_val").toString()
                            + " - " + option.get("max_val").toString() + "<br>";
                }
                // The hidden span carries the question id, so two questions with identical ranges
                // still produce different HTML strings.
                String myHtmlString = "<span hidden>" + question.id + "</span>" + text;

                WebView wv = PrefsManager.getLoader().get(myHtmlString);
                wv.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                wv.setEnabled(false);

                if (wv.getParent() != null) {
                    ((ViewGroup)wv.getParent()).removeView(wv);
                }
                ll.addView(wv);
            }
        } else {
            ll.addView(input);
            ll.addView(exponentButton);
        }

        // The whole block is appended below the question inside the fragment's question layout.
        LinearLayout questionLayout = view.findViewById(R.id.frag_question);
        questionLayout.addView(ll);
    }


    @Override
    public void setupFabMenu() {
        super.setupFabMenu();
        QuizFloatingMenu quizFloatingMenu = QuizFloatingMenu.INSTANCE;
        // The clear button belongs to the singleton menu; its label and click listener are
        // overwritten each time a fragment sets up the menu.
        FloatingActionButton clearOption = quizFloatingMenu.getClearOptionButton();
        clearOption.setLabelText("Clear Options");

        clearOption.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Holds modalLock while the dialog is open. Any dismissal releases it.
                QuizState.getQuizActivity().dialogShowing = true;
                // Reopens the menu while the dialog is up.
                QuizFloatingMenu.INSTANCE.openMenu();
                new AlertDialog.Builder(getContext())
                        .setMessage("Clearing all responses, are you sure?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing fires the watcher, but parseFloat("") fails, so the
                                // empty response is submitted here.
                                input.setText("");
                                // The empty text makes the watcher set its error, so the error is
                                // cleared right after.
                                input.setError(null);
                                question.submitResponse("");
                                QuizState.getQuizActivity().dialogShowing = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissal also triggers the dismiss listener, so the flag is
                                // reset here and there.
                                dialog.dismiss();
                                QuizState.getQuizActivity().dialogShowing = false;
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                // Covers dismissals that go through neither button, such as back
                                // or a touch outside, so dialogShowing is never left true.
                                QuizState.getQuizActivity().dialogShowing = false;
                            }
                        })
                        .show();
            }
        });

        // Adds the configured clear button to the menu after the base class setup from
        // super.setupFabMenu.
        quizFloatingMenu.addButton(clearOption);
    }
}
