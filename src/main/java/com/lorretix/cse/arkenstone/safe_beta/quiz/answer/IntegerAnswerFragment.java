/*
 * Shows a numeric text field for an integer question and saves each edit as the response while the
 * question is live. When accepted answers are present, the field is disabled and shows the first
 * submitted value, turned green if it equals any accepted answer, with an HTML line listing the
 * answers joined by " OR ". initContent disables the field afterwards, so bindExtraViews must run
 * first to create it. The floating menu's clear button asks for confirmation, then empties the
 * field, which through the text watcher saves an empty response.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.answer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.IntegerQuestion;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class IntegerAnswerFragment extends BaseQuestionFragment {
    EditText answerInput;
    IntegerQuestion response;

    @Override
    public void initContent() {
        // answerInput is created in bindExtraViews, so this call assumes that method already ran.
        answerInput.setEnabled(false);
        QuizFloatingMenu.INSTANCE.closeMenu();
    }

    @Override
    public void bindExtraViews(View view) {
        response = (IntegerQuestion) question;
        LinearLayout l = new LinearLayout(getContext());
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        answerInput = new EditText(getContext());
        answerInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        answerInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        answerInput.setHint("Enter integer response");
        // The saved text is restored before the watcher is attached, so restoring does not submit
        // the response again.
        if (response.getResponse() != null) {
            answerInput.setText(response.getResponse());
        }

        answerInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String integerResponse = answerInput.getText().toString();
                // A past submission is read-only, so showing its answer below saves nothing.
                if (!question.isPreviousSubmission())
                    question.submitResponse(integerResponse);
            }
        });

        // Answers being present marks review mode. The field shows the first submitted value, and
        // stays empty for an unanswered question.
        if (response.answers != null) {
            // Here an unanswered question leaves the field blank, and get(0) is only reached after
            // this check.
            boolean answered = !response.submittedResponse.isEmpty();
            if (answered)
                answerInput.setText(String.valueOf(response.submittedResponse.get(0)));

            // Green only when the first submitted value equals some accepted answer; otherwise the
            // text colour is left as it was.
            for(Integer m : response.answers) {
                if(answered && response.submittedResponse.get(0).equals(m))
                    answerInput.setTextColor(Color.GREEN);
            }
            answerInput.setEnabled(false);
            l.addView(answerInput);

            // For answers [3, 7] the text reads "ANSWER: 3 OR 7" after the opening markup.
            String html = "<span style=\"color:green\"> " + "<b>" + "<center>" + "ANSWER: " + "</center>";
            for (int i = 0; i < response.answers.size(); i++) {
                if (i == 0) {
                    html += String.valueOf(response.answers.get(0));
                } else {
                    html += " OR " + String.valueOf(response.answers.get(i));
                }
            }
            // The hidden span with the question id makes the loader string differ for each
            // question, even when two questions share the same answers.
            WebView webView = PrefsManager.getLoader().get(
                    "<span hidden>" + question.id + "</span>" +
                            html
            );

            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            webView.setEnabled(false);
            // The WebView may still be attached elsewhere, and a View can have only one parent.
            if (webView.getParent() != null)
                ((ViewGroup) webView.getParent()).removeView(webView);
            l.addView(webView);

        } else {
            l.addView(answerInput);
        }
        LinearLayout frag_question = view.findViewById(R.id.frag_question);
        frag_question.addView(l);
    }

    @Override
    public void setupFabMenu() {
        super.setupFabMenu();

        QuizFloatingMenu quizFloatingMenu = QuizFloatingMenu.INSTANCE;
        FloatingActionButton clearOption = quizFloatingMenu.getClearOptionButton();

        clearOption.setLabelText("Clear Options");
        clearOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View function) {
                // The flag is set when the dialog opens and cleared by Yes, No and cancel alike.
                QuizState.getQuizActivity().dialogShowing = true;
                QuizFloatingMenu.INSTANCE.openMenu();

                new AlertDialog.Builder(getContext())
                        .setTitle("Clearing all responses, are you sure?")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the text fires afterTextChanged, which submits
                                        // "" unless this is a previous submission.
                                        answerInput.setText("");
                                        QuizState.getQuizActivity().dialogShowing = false;
                                    }
                                }
                        )
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        QuizState.getQuizActivity().dialogShowing = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                QuizState.getQuizActivity().dialogShowing = false;
                            }
                        })
                        .show();
            }}
        );

        quizFloatingMenu.addButton(clearOption);
    }
}
