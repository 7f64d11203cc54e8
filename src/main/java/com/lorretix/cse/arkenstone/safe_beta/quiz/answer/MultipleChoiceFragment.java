/*
 * Builds the answer area for a single-correct question: one row per shuffled option, each a radio
 * button plus either an HTML option in a WebView or a tappable image, all inside one
 * CheckableRadioGroup added to the question layout. When the question carries answers, the
 * explanation is shown and the correct options are drawn in bold green. Checking a button saves
 * that option's id as the response through onCheckedChanged2, but only while no submission exists.
 * A saved or submitted choice is replayed by clicking its button after the listener is attached.
 * The floating menu gets a button that unchecks the group.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.answer;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.github.clans.fab.FloatingActionButton;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Attachment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.SingleCorrectQuestion;
import com.lorretix.cse.arkenstone.safe_beta.utils.widget.CheckableRadioGroup;
import com.lorretix.cse.arkenstone.safe_v2.R;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MultipleChoiceFragment extends BaseQuestionFragment implements CheckableRadioGroup.OnRadioCheckedChangeListener{

    /**
     * Filled in the order of shuffledOptions, so a position in this list is the position of the
     * same option in shuffledOptions; the restore code at the end of bindExtraViews relies on
     * that.
     */
    ArrayList<RadioButton> radioButtons = new ArrayList<>();
    SingleCorrectQuestion question6;
    /**
     * Created in bindExtraViews and read later from the clear button's click listener, so it is
     * null until bindExtraViews has run.
     */
    volatile CheckableRadioGroup optionGroup;

    /**
     * Disables every radio button created so far and closes the floating menu; buttons are only
     * added by bindExtraViews, so calling this before it disables none.
     */
    @Override
    public void initContent() {
        for (RadioButton rb : radioButtons)
            rb.setEnabled(false);

        QuizFloatingMenu.INSTANCE.closeMenu();
    }

    @Override
    public void bindExtraViews(View v) {

        // This fragment needs a SingleCorrectQuestion; any other question type fails this cast
        // with ClassCastException.
        question6 = (SingleCorrectQuestion) question;
        LinearLayout answerLayout = v.findViewById(R.id.frag_answer_explanation);
        if(question6.answer_explanation != null) {
            WebView webView = PrefsManager.getLoader().get(question6.answer_explanation);
            // If the WebView from the loader still has a parent, it is detached first, because
            // Android throws IllegalStateException when a view that has a parent is added to
            // another group.
            if(webView.getParent() != null)
                ((ViewGroup)webView.getParent()).removeView(webView);

            // The explanation is added only once answers are present, even though its WebView has
            // already been loaded and detached.
            if(question6.answers != null)
                answerLayout.addView(webView);

        }
        optionGroup = new CheckableRadioGroup(getContext());
        optionGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Each option is a pair of option id and content; the id, not the shuffled position, is
        // what gets stored as the response.
        for (Pair<Integer, String> item : question6.shuffledOptions) {

            LinearLayout itemLayout = new LinearLayout(getContext());
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);

            itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            RadioButton r = new RadioButton(getContext());
            r.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // A generated id lets onCheckedChanged2 find this button in the group from the checked
            // id it receives.
            r.setId(View.generateViewId());
            r.setTag(item.first);    //! option-id/index
            radioButtons.add(r);
            itemLayout.addView(r);

            if(!question6.imageOption) {

                String htmlData = item.second;

                // Integer equals compares values, so an option whose id is listed in answers, for
                // example id 2 with answers [2], gets its HTML wrapped in bold green; null answers
                // leave every option plain.
                if(question6.answers != null) {
                    for (Integer answer_id : question6.answers) {
                        if (item.first.equals(answer_id))
                            htmlData = "<span style=\"color:green\"> <b>" + item.second + "</b></span>";
                    }
                }

                // The hidden span carries the option id and the question id, so the HTML handed to
                // the loader differs for each option of each question even when two option texts
                // match.
                WebView optionText = PrefsManager.getLoader().get("<span hidden data-option-id=\"" + item.first +  "\">" + question.id + "</span>" + htmlData);
                optionText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                optionText.setPadding(0,0,15,0);
                optionText.setId(View.generateViewId());
                optionText.setTag(r);

                // Detached for the same reason as the explanation WebView above.
                if (optionText.getParent() != null)
                    ((ViewGroup) optionText.getParent()).removeView(optionText);

                //!disable options for student in case of viewing previous submission
                if (question6.isPreviousSubmission()) {
                    r.setEnabled(false);
                    optionText.setEnabled(false);
                }
                itemLayout.addView(optionText);
            }

            else {
                // Image options treat item.second as the image location, shown in a fixed 100 dp
                // square with 2 dp padding and centred without cropping; tapping it opens the
                // full-screen view.
                ImageView image = new ImageView(getContext());
                int width = AppUtils.dpToPx(100);
                image.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                image.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
                int padding = AppUtils.dpToPx(2);
                image.setPadding(padding, padding, padding, padding);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                image.setVisibility(View.VISIBLE);

                Attachment attachment = new Attachment(item.second, "image");
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        showFullscreen(attachment);
                    }
                });
                itemLayout.addView(image);
                // With an offline quiz loaded, getFullUrl is used as a local file path; otherwise
                // Picasso loads it as a URL.
                if(QuizState.isOfflineQuizLoaded()) {
                    File photoFile = new File(attachment.getFullUrl());
                    Picasso.get().load(photoFile).into(image);
                } else {
                    Picasso.get().load(attachment.getFullUrl()).into(image);
                }

            }

            optionGroup.addView(itemLayout);
        }

        // The listener is attached before the restore clicks below, so it is already in place when
        // they check a button.
        optionGroup.setOnCheckedChangeListener(this);
        LinearLayout lv =v.findViewById(R.id.frag_question);
        lv.addView(optionGroup);

        //! persist the previously selected option
        if(!"".equals(question.getResponse())) {
            // A saved response is the option id as a string. Pairing that id with its text from
            // options finds the same Pair in shuffledOptions, whose index is also the button's
            // index: with shuffledOptions [(2,c),(0,a),(1,b)] and response "0", Pair (0,a) sits at
            // index 1, so radioButtons[1] is clicked.
            int temp = Integer.parseInt(question.getResponse());
            radioButtons.get(question6.shuffledOptions.indexOf(new Pair<>(temp, question6.options.get(temp)))).performClick();
        }

        // A submitted response is replayed the same way from its first id; onCheckedChanged2 saves
        // nothing once submittedResponse is set, so this click only shows the choice.
        if(question6.submittedResponse != null) {
            radioButtons.get(question6.shuffledOptions
                    .indexOf(new Pair<>(
                            question6.submittedResponse.get(0),
                            question6.options.get(question6.submittedResponse.get(0)))))
                    .performClick();
        }
    }

    /**
     * Saves the choice only while no submission exists. A checked id of -1 means nothing is
     * checked and saves an empty response; otherwise the checked button's tag gives the option id,
     * so a button tagged 3 saves "3".
     */
    @Override
    public void onCheckedChanged2(CheckableRadioGroup group, int checkedId) {

        if(question6.submittedResponse == null) {

            if (checkedId == -1) {
                question.submitResponse("");
                Logger.logDebug(Logger.getCallerLocation(), "Question selection cleared");

            } else {

                RadioButton btn = group.findViewById(checkedId);
                Integer optionIndex = (Integer) btn.getTag();
                Logger.logDebug(Logger.getCallerLocation(), "Selected Option index is " + optionIndex);
                question.submitResponse(String.valueOf(optionIndex));
            }
        }
    }

    /**
     * Reuses the shared clear button from QuizFloatingMenu, relabels it and gives it a listener
     * that unchecks the option group and then reopens the menu.
     */
    @Override
    public void setupFabMenu() {
        super.setupFabMenu();

        QuizFloatingMenu fabMenu = QuizFloatingMenu.INSTANCE;

        //! setup option clear button
        FloatingActionButton clearButton = fabMenu.getClearOptionButton();
        clearButton.setLabelText("Clear Options");
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionGroup.clearCheck();
                QuizFloatingMenu.INSTANCE.openMenu();
            }
        });
        fabMenu.addButton(clearButton);
    }
}
