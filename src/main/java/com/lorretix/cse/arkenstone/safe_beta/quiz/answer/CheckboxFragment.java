/*
 * Renders a multiple-choice question as one checkbox row per shuffled option. The question's
 * response is kept as a space-separated string of option ids. bindExtraViews builds the rows, tags
 * each checkbox with its option id and listens to it through this fragment, then restores state
 * from the saved response and any submitted response. onCheckedChanged rewrites the response on
 * every toggle while nothing has been submitted, and the floating menu's clear button unchecks
 * every box through that same path. Restoring relies on checkBoxes being filled in shuffledOptions
 * order, so a position found in shuffledOptions selects the matching checkbox.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.answer;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.clans.fab.FloatingActionButton;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Attachment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.MultipleChoiceQuestion;
import com.lorretix.cse.arkenstone.safe_v2.R;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class CheckboxFragment extends BaseQuestionFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * The question cast to its multiple-choice type in bindExtraViews; the listener and the
     * restore code read answers, options and submittedResponse from it.
     */
    MultipleChoiceQuestion question5;
    /**
     * One checkbox per shuffled option, in the same order as shuffledOptions, so an index found
     * there picks the checkbox here.
     */
    ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    @Override
    public void initContent() {
        // Locks every option so the selection can no longer be changed, then closes the floating
        // menu.
        for (CheckBox c : checkBoxes) {
            c.setEnabled(false);
        }
        QuizFloatingMenu.INSTANCE.closeMenu();
    }

    @Override
    public void bindExtraViews(View view) {
        int s;
        question5 = (MultipleChoiceQuestion) question;
        LinearLayout explanationLayout = view.findViewById(R.id.frag_answer_explanation);
        // The explanation view is detached from any earlier parent before reuse, and it is only
        // shown once answers are present.
        if (question5.answer_explanation != null) {
            WebView explanationWebView = PrefsManager.getLoader().get(question5.answer_explanation);
            if(explanationWebView.getParent() != null)
                ((ViewGroup)explanationWebView.getParent()).removeView(explanationWebView);
            if (question5.answers != null)
                explanationLayout.addView(explanationWebView);
        }

        LinearLayout optionsLayout = new LinearLayout(getContext());
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        optionsLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // option.first is the option id used in responses and answers; option.second is its text,
        // or its image location when imageOption is set.
        for (final Pair<Integer, String> option : question5.shuffledOptions) {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            CheckBox b = new CheckBox(getContext());
            b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            b.setId(View.generateViewId());
            // The tag carries the option id to onCheckedChanged, which writes it into the
            // response.
            b.setTag(option.first);
            b.setOnCheckedChangeListener(this);
            checkBoxes.add(b);
            linearLayout.addView(b);
            String optionText;
            if(!question5.imageOption) {

            optionText = option.second;
                // With a single answer set, the correct options are shown in green
                if (question5.answers != null && question5.answers.size() == 1)
                    for (Integer E : question5.answers.get(0)) {
                        if (option.first.equals(E)) {
                            optionText = "<span style=\"color:green\"> <b>" + option.second + "</b></span>";
                        }
                    }
                // The hidden span puts the option id and question id into the rendered HTML ahead
                // of the visible text. The loader supplies the WebView for that markup, and it is
                // detached below in case it already has a parent.
                WebView optionWebView = PrefsManager.getLoader().get("<span hidden data-option-id=\"" + option.first + "\">" + question.id + "</span>" + optionText);
                optionWebView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                optionWebView.setPadding(0, 0, 15, 0);
                optionWebView.setId(View.generateViewId());
                // Tagging the WebView with its checkbox links the label back to the box it belongs
                // to.
                optionWebView.setTag(b);
                if(optionWebView.getParent() != null)
                    ((ViewGroup)optionWebView.getParent()).removeView(optionWebView);
                // A past submission shows its options read-only.
                if(question5.isPreviousSubmission()){
                    b.setEnabled(false);
                    optionWebView.setEnabled(false);
                }
                linearLayout.addView(optionWebView);
            } else{
                ImageView imageView = new ImageView(getContext());
                int size100 = AppUtils.dpToPx(100);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(size100,size100));
                imageView.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
                int size2 = AppUtils.dpToPx(2);
                imageView.setPadding(size2,size2,size2,size2);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setVisibility(View.VISIBLE);
                // Image options carry the image location as their text; tapping the thumbnail
                // opens it fullscreen.
                final Attachment E = new Attachment(option.second,"image");
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFullscreen(E);
                    }
                });
                linearLayout.addView(imageView);
                // With an offline quiz loaded, the full URL is used as a local file path for
                // Picasso; otherwise it is fetched as a URL.
                if(QuizState.isOfflineQuizLoaded()){
                    File image = new File(E.getFullUrl());
                    Picasso.get().load(image).into(imageView);
                }
                else {
                    Picasso.get().load(E.getFullUrl()).into(imageView);
                }
            }
            optionsLayout.addView(linearLayout);
        }
        // Several accepted answer sets cannot all be marked green, so they are spelled out as
        // letters instead, each set on a centered line joined by OR. For example, answers
        // [[0,2],[1]] give "A, C", then OR, then "B".
        if (question5.answers != null && question5.answers.size() > 1) {
        /*Show multiply correct answers*/
            String answer = "<span style=\"color:green\"> <b><center>ANSWER:</center>";
            int j = 0, i = 0;
            while (i < question5.answers.size()) {
                answer += "<center>";
                while (j < question5.answers.get(i).size()) {
                    // e is an option id used as an index into options; the letter is the position
                    // of the first option with that text plus 65, so id 2 becomes 'C'.
                    int e = question5.answers.get(i).get(j);
                    String option = question5.options.get(e);
                    // Option letter: A, B, C, ...
                    answer += (char) (question5.options.indexOf(option) + 65);
                    if (j != question5.answers.get(i).size() - 1 && question5.answers.get(i).size() > 1) {
                        answer += ", ";
                    }
                    j++;
                }
                answer += "</center>";
                if (i != question5.answers.size() - 1) {
                    answer += "\n <center> OR </center>\n";
                } else
                    answer += "</b></span>";
                i++;
                // j is declared outside the outer loop, so it must be reset before the next answer
                // set is read.
                j = 0;
            }
            Logger.logDebug(Logger.getCallerLocation(), answer);
            WebView answerWebView = PrefsManager.getLoader().get("<span hidden>" + question.id + "</span>" + answer);
            answerWebView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            answerWebView.setEnabled(false);
            if(answerWebView.getParent() != null)
                ((ViewGroup)answerWebView.getParent()).removeView(answerWebView);
            optionsLayout.addView(answerWebView);
        }
        LinearLayout l = view.findViewById(R.id.frag_question);
        l.addView(optionsLayout);
        // The saved response is replayed by clicking each stored id's checkbox. Each click goes
        // through onCheckedChanged, which leaves an id already in the response unchanged.
        if(!"".equals(question.getResponse())){
            ArrayList<Integer> responseIds = parseIds(question.getResponse());
            for (Integer responseId : responseIds) {
                // Pair equality compares both the id and the text, so the pair is rebuilt from
                // options to find the option's position in shuffledOptions.
                int index = question5.shuffledOptions.indexOf(new Pair<>(responseId, question5.options.get(responseId)));
                CheckBox c = checkBoxes.get(index);
                c.performClick();
            }
        }
        if(question5.submittedResponse != null){
            // Submitted ids are set checked without toggling; onCheckedChanged leaves the response alone
            // while submittedResponse is non-null.
            for(int E : question5.submittedResponse){
                s = question5.shuffledOptions.indexOf(new Pair<>(E, question5.options.get(E)));
                CheckBox c = checkBoxes.get(s);
                c.setChecked(true);
            }
        }

    }

    @Override
    public void setupFabMenu() {
        super.setupFabMenu();
        QuizFloatingMenu quizFloatingMenu = QuizFloatingMenu.INSTANCE;

        FloatingActionButton clearOptionsButton = quizFloatingMenu.getClearOptionButton();
        clearOptionsButton.setLabelText("Clear Answers");
        clearOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each box that was checked fires onCheckedChanged as it becomes unchecked, which
                // removes its id from the response.
                for (CheckBox checkBox : checkBoxes) {
                    checkBox.setChecked(false);
                }
                QuizFloatingMenu.INSTANCE.openMenu();
            }
        });
        quizFloatingMenu.addButton(clearOptionsButton);
    }

    /**
     * Splits on single spaces and skips empty tokens, so the leading space the response carries
     * after the first append is harmless: " 3 0" gives [3, 0]. A non-numeric token throws
     * NumberFormatException.
     */
    ArrayList<Integer> parseIds(String str) {
        String[] split = str.split(" ");

        ArrayList<Integer> responseIds = new ArrayList<>();
        for (String suso : split) {
            if (!suso.isEmpty())
                responseIds.add(Integer.parseInt(suso));
        }
        return responseIds;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Once a response has been submitted, it is no longer edited here.
        if(question5.submittedResponse==null) {
            Integer tag = (Integer) buttonView.getTag();
            String currResponse = question.getResponse();
            if (isChecked) {
                Logger.logDebug(Logger.getCallerLocation(), "Checked option index is " + tag);
                // Padding with spaces on both sides matches whole ids only. Checking 1 on " 2 10"
                // tests " 2 10 " for " 1 ", finds none, and gives " 2 10 1".
                if (!(currResponse + " ").contains(" " + tag + " "))
                    currResponse += " " + tag;
            } else {
                Logger.logDebug(Logger.getCallerLocation(), "Unchecked option index is " + tag);
                // Unchecking 10 on " 2 10 1" turns " 2 10 1 " into " 2 1 ", and the trailing space
                // is then stripped, giving " 2 1".
                currResponse = (currResponse + " ").replace(" " + tag + " ", " ").replaceAll(" $", "");
            }
            question.submitResponse(currResponse);
        }
    }

}
