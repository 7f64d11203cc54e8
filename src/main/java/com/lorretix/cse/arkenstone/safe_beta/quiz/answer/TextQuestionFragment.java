/*
 * Builds a free-text answer box for a fill-in-the-blanks question and saves whatever is typed as
 * the response. When the question carries answers, the box shows the submitted text read-only,
 * followed by a bold green list of accepted answers joined by OR, and the explanation is added. A
 * floating-menu button asks for confirmation and then empties the box, and the text watcher turns
 * that into an empty saved response. The quiz activity's confirmDialogShowing flag stays true
 * while that dialog is open.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.answer;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.FillInBlanksMultiQuestion;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class TextQuestionFragment extends BaseQuestionFragment {

    FillInBlanksMultiQuestion question7;
    /**
     * Created by bindExtraViews; initContent and the clear dialog both use it, so both need
     * bindExtraViews to have run first.
     */
    EditText responseInput;

    @Override
    public void initContent() {

        responseInput.setEnabled(false);
        QuizFloatingMenu.INSTANCE.closeMenu();
    }

    @Override
    public void bindExtraViews(View v) {

        // This fragment needs a FillInBlanksMultiQuestion; any other question type fails this
        // cast.
        question7= (FillInBlanksMultiQuestion) question;
        LinearLayout answerLayout = v.findViewById(R.id.frag_answer_explanation);
        if(question7.answer_explanation != null) {
            WebView webView = PrefsManager.getLoader().get(question7.answer_explanation);
            // A WebView that still has a parent must be detached first, because Android throws
            // IllegalStateException when it is added to a second group.
            if (webView.getParent() != null)
                ((ViewGroup) webView.getParent()).removeView(webView);

            // The explanation is shown only once answers are present.
            if(question7.answers != null)
                answerLayout.addView(webView);
        }

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setPadding(AppUtils.dpToPx(6),0,AppUtils.dpToPx(6),0);

        //! Response EditText input
        responseInput = new EditText(getContext());
        responseInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        responseInput.setHint("Enter response");
        // The saved text is restored before the watcher is attached, so restoring it does not save
        // it again.
        if (question7.getResponse() != null)
            responseInput.setText(question7.getResponse());

        responseInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void afterTextChanged(Editable editable) {

                String text = responseInput.getText().toString();

                // Every keystroke saves the full current text, so an empty field saves an empty
                // string. A past submission is read-only and saves nothing.
                if (!question.isPreviousSubmission())
                    question.submitResponse(text);
            }
        });

        // When answers are present, this is the result view: the box holds the submitted text and
        // is disabled, and the accepted answers follow it.
        if (question7.answers != null) {

            // This setText runs after the watcher is attached, which saves nothing for a past
            // submission.
            responseInput.setText(question7.submittedResponse);
            responseInput.setEnabled(false);
            linearLayout.addView(responseInput);
            String backgroundText = "<span style=\"color:green\"> <b><center>ANSWER: </center>";

            // Answers ["4", "four"] yield "4 OR four" after the centred ANSWER label; only the
            // first answer has no separator in front of it.
            for (int i = 0; i < question7.answers.size(); i++)
            {
                if (i == 0)
                    backgroundText += question7.answers.get(0);
                else
                    backgroundText += " OR " + question7.answers.get(i);
            }

            // The hidden span holds the question id, so the HTML given to the loader differs
            // between questions even when their answers match.
            WebView answerText = PrefsManager.getLoader().get("<span hidden>" + question.id + "</span>" + backgroundText);
            answerText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            answerText.setEnabled(false);
            // Detached for the same reason as the explanation WebView.
            if (answerText.getParent() != null)
                ((ViewGroup) answerText.getParent()).removeView(answerText);
            linearLayout.addView(answerText);

        } else {
            // Without answers, the box stays editable and is the only view added.
            linearLayout.addView(responseInput);
        }

        LinearLayout linearLayout2 =v.findViewById(R.id.frag_question);
        linearLayout2.addView(linearLayout);
    }

    /**
     * Reuses the shared clear button, but here a tap opens a confirmation dialog instead of
     * clearing at once.
     */
    @Override
    public void setupFabMenu() {
        super.setupFabMenu();

        QuizFloatingMenu fabMenu = QuizFloatingMenu.INSTANCE;

        FloatingActionButton clearButton = fabMenu.getClearOptionButton();
        clearButton.setLabelText("Clear Options");
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The flag is set before the dialog opens and cleared by both buttons and whenever
                // the dialog is dismissed.
                QuizState.getQuizActivity().confirmDialogShowing = true;
                // The menu is reopened as soon as the button is tapped, before the user answers
                // the dialog.
                QuizFloatingMenu.INSTANCE.openMenu();
                AlertDialog.Builder confirmCeBuilder = new AlertDialog.Builder(getContext());
                confirmCeBuilder.setTitle("Clearing all responses, are you sure?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Setting empty text fires the watcher, which saves an empty
                                // response unless this is a past submission.
                                responseInput.setText("");
                                QuizState.getQuizActivity().confirmDialogShowing = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                dialogInterface.dismiss();
                                QuizState.getQuizActivity().confirmDialogShowing = false;
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {

                                QuizState.getQuizActivity().confirmDialogShowing = false;
                            }
                        })
                        .show();
            }
        });
        fabMenu.addButton(clearButton);
    }
}
