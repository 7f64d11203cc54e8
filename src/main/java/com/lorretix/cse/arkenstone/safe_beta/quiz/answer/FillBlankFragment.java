package com.lorretix.cse.arkenstone.safe_beta.quiz.answer;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.FillInBlanksQuestion;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Answer view for a fill-in-the-blanks question: one EditText per blank, saved together as a JSON
 * map from key to text.
 */
public class FillBlankFragment extends BaseQuestionFragment {

    HashMap<String, String> responses;
    ArrayList<EditText> allBlanks = new ArrayList<>();
    ArrayList<EditText> blanks;
    FillInBlanksQuestion question2;

    @Override
    public void bindExtraViews(View view) {
        question2 = (FillInBlanksQuestion) question;
        responses = new HashMap<>();
        blanks = new ArrayList<>();

        LinearLayout questionwebViewLayout = view.findViewById(
                R.id.frag_answer_explanation);

        if (question2.answer_explanation != null) {
            WebView questionSolution = PrefsManager.getLoader().get(question2.answer_explanation);

            if (questionSolution.getParent() != null) {
                ((ViewGroup)questionSolution.getParent()).removeView(questionSolution);
            }

            if (question2.answers != null)
                questionwebViewLayout.addView(questionSolution);
        }


        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(layoutParams);
        ll.setPadding(AppUtils.dpToPx(6), 0, AppUtils.dpToPx(6), 0);

        Map<String, String> resp = null;
        if (question2.submittedResponse != null) {
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            resp = new Gson().fromJson(question2.submittedResponse, type);
        }
        if (!question2.getResponse().equals("")) {

            Type resType = new TypeToken<HashMap<String, String>>(){}.getType();
            Gson gson = new Gson();

            String json = question2.getResponse();
            responses = gson.fromJson(json, resType);
        }

        // Blanks are labelled from '1'; their response keys start one character lower
        for (char blankChar = '1'; blankChar - '1' < question2.blanksCount; blankChar++) {
            EditText ans = new EditText(getContext());
            ans.setLongClickable(false);
            ans.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            ans.setHint("Blank " + blankChar);

            // The saved draft in responses fills the box first. On a past submission it is then
            // replaced by the submitted value or "Not Attempted".
            if (!question2.getResponse().equals("") && responses.containsKey((char)(blankChar - 1) + ""))
                ans.setText(responses.get((char)(blankChar - 1) + ""));

            if (question2.isPreviousSubmission()) {
                // resp is only parsed when submittedResponse is non-null, so the null check must
                // come before the containsKey call.
                if (question2.submittedResponse != null && resp.containsKey((char)(blankChar - 1) + "")) {
                    ans.setText(resp.get((char)(blankChar - 1) + ""));
                }
                else
                    ans.setText("Not Attempted");
                ans.setEnabled(false);

                if (question2.answers != null) {
                    // answers is indexed from zero, one entry per blank. Each entry is a
                    // comma-separated list of accepted values, shown joined with " OR ".
                    String[] responseIDs = question2.answers.get(blankChar - '1').split(",");

                    String text = "<span style=\"color:green\"> <b><center>ANSWER: </center>";
                    for (int i = 0; i < responseIDs.length; i++) {
                        if (i==0)
                            text = text + responseIDs[i];
                        else
                            text = text + " OR " + responseIDs[i];
                    }
                    // The hidden question id makes the HTML differ between questions, so the
                    // loader key is different even when the answer text is the same.
                    String myHtmlString = "<span hidden>" + question.id + "</span>" + text;

                    WebView wv = PrefsManager.getLoader().get(myHtmlString);
                    wv.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    // A loaded WebView can still be attached to an earlier layout. A view can have
                    // only one parent, so it is detached before being added here.
                    if (wv.getParent() != null)
                        ((ViewGroup)wv.getParent()).removeView(wv);

                    wv.setEnabled(false);
                    ll.addView(wv);
                }
            }
            // The watcher is attached after the text is prefilled, so restoring saved values does
            // not submit them again.
            ans.addTextChangedListener(new BlankWatcher(ans));
            blanks.add(ans);
            allBlanks.add(ans);
            ll.addView(ans);
        }

        LinearLayout questionLayout = view.findViewById(R.id.frag_question);
        questionLayout.addView(ll);
    }

    @Override
    public void setupFabMenu() {
        super.setupFabMenu();
        QuizFloatingMenu quizFloatingMenu = QuizFloatingMenu.INSTANCE;
        FloatingActionButton clearOption = quizFloatingMenu.getClearOptionButton();
        clearOption.setLabelText("Clear Options");

        clearOption.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                QuizState.getQuizActivity().dialogShowing = true;
                QuizFloatingMenu.INSTANCE.openMenu();
                new AlertDialog.Builder(getContext())
                        .setMessage("Clearing all responses, are you sure?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Each setText fires BlankWatcher, which resubmits the partial
                                // map. The explicit empty submission after the loop leaves the
                                // final state cleared.
                                for (EditText editor : blanks) {
                                    editor.setText("");
                                }
                                question2.submitResponse("");
                                QuizState.getQuizActivity().dialogShowing = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                QuizState.getQuizActivity().dialogShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                QuizState.getQuizActivity().dialogShowing = false;
                            }
                        })
                        .show();
            }
        });

        quizFloatingMenu.addButton(clearOption);
    }

    /**
     * True when every blank is empty, and also when there are no blanks. An all-empty map is then
     * submitted as "" instead of as JSON.
     */
    public boolean allBlanksEmpty() {
        boolean flag = true;
        for (EditText blank: blanks) {
            if (!blank.getText().toString().equals(""))
                flag = false;
        }

        return flag;
    }

    @Override
    public void initContent() {
    }

    private class BlankWatcher implements TextWatcher {

        EditText blank;

        public BlankWatcher(EditText blank) {
            this.blank = blank;
        }

        @Override
        public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence cs, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable editable) {
            // The hint reads "Blank N"; the response key is the character before N
            char blankChar = (char) (blank.getHint().charAt(6) - 1);
            responses.put(blankChar + "", editable.toString());
            Gson gson = new Gson();
            String json = gson.toJson(responses);
            Log.d("Fillanswer", json);
            // The map keeps keys whose value is now empty, so emptiness is checked on the views
            // and not on the map.
            if (allBlanksEmpty())
                question2.submitResponse("");
            else
                question2.submitResponse(json);
        }
    }
}
