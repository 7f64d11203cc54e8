/*
 * Renders a matching question as one option text plus one spinner per shuffled option. Each
 * spinner chooses from the answer options, with a placeholder at position 0. The response is a
 * JSON object mapping each option id, as a string, to the chosen spinner position, also as a
 * string. bindExtraViews restores spinners from that response; once answers are present, it also
 * uses the submitted response and the answer key, locks each spinner and follows it with its
 * correct answer. MatchSpinnerListener, shared by all spinners, rewrites the JSON on every
 * selection, refuses a position already taken by another spinner, and flags
 * quizActivity.userInteracting while a spinner is being touched.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.answer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.MatchQuestion;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchFragment extends BaseQuestionFragment {

    /**
     * Captured once, when the fragment is created.
     */
    QuizActivity quizActivity = QuizState.getQuizActivity();
    MatchQuestion question4;
    MatchSpinnerListener spinnerListener;
    ArrayAdapter<String> optionAdapter;
    /**
     * Maps option id strings to chosen spinner position strings. The adapter reads it to highlight
     * taken positions, and the listener serializes it as the response.
     */
    HashMap<String, String> selectedAnswers;


    @Override
    public void initContent() {
    }

    @Override
    public void bindExtraViews(View view) {
        question4 = (MatchQuestion) question;
        LinearLayout explanationLayout = view.findViewById(R.id.frag_answer_explanation);
        if (question4.answer_explanation != null) {
            WebView explanationWebView = PrefsManager.getLoader().get(question4.answer_explanation);
            if(explanationWebView.getParent() != null)
                ((ViewGroup)explanationWebView.getParent()).removeView(explanationWebView);
            if (question4.answers != null)
                explanationLayout.addView(explanationWebView);
        }

        selectedAnswers = new HashMap<>();
        // Position 0 is the placeholder, so spinner position p shows ansOptions entry p-1, and
        // every stored position counts the placeholder.
        List<String> dropDownOptions = new ArrayList(question4.ansOptions);
        dropDownOptions.add(0,"- - - - - - - -");
        // One adapter is shared by every spinner, so its highlighting reflects the choices made
        // across all of them.
        optionAdapter = new ArrayAdapter<String>( getContext(), android.R.layout.simple_list_item_1, dropDownOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // A fresh row is inflated on each call, so every row's background is recomputed
                // from the current selections.
                View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setText(dropDownOptions.get(position));
                // Highlight options already chosen for another item
                if (selectedAnswers.containsValue(String.valueOf(position)) && position != 0) {
                    view.setBackgroundColor(Color.parseColor("#73dc96"));
                } else {
                    view.setBackgroundColor(Color.parseColor("#00ffffff"));
                }

                return view;
            }
        };

        LinearLayout optionsLayout =  new LinearLayout(getContext());
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        optionsLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        Map<String,String> answerMap = null;
        Map<String,String> submittedResponseMap = null;
        // The answer key and the submitted response are parsed only when answers are present. Both
        // use the same id-to-position form: {"7":"3"} maps option 7 to position 3.
        if (question4.answers != null) {
            Type type = new TypeToken<Map<String,String>>(){}.getType();
            Gson g = new Gson();
            submittedResponseMap = g.fromJson(question4.submittedResponse, type);
            answerMap = g.fromJson(question4.answers, type);
        }
        // A saved response replaces the empty map, so later selections extend what was stored.
        if(!question4.getResponse().equals("")){
            Type type = new TypeToken<HashMap<String,String>>(){}.getType();
            String dataInString = question4.getResponse();
            Gson g = new Gson();
            selectedAnswers = g.fromJson(dataInString, type);
        }
        spinnerListener = new MatchSpinnerListener();
        for (Pair<Integer, String> option : question4.shuffledOptions) {
            String optionText = option.second;
            //Tagging questionId
            WebView optionWebView = PrefsManager.getLoader().get("<span hidden data-option-id=\"" + option.first + "\">" + question.id + "</span>" + optionText);
            optionWebView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            optionWebView.setPadding(0,0,15,0);
            optionWebView.setId(View.generateViewId());
            if(optionWebView.getParent() != null)
                ((ViewGroup)optionWebView.getParent()).removeView(optionWebView);
            optionsLayout.addView(optionWebView);

            // Dialog mode lists the choices in a dialog built from getDropDownView, which supplies
            // the highlighted rows.
            Spinner spinner = new Spinner(getContext(), Spinner.MODE_DIALOG);
            spinner.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            spinner.setAdapter(optionAdapter);

            spinner.setId(View.generateViewId());
            if(!question4.getResponse().equals("")){
                if(selectedAnswers.containsKey(String.valueOf(option.first))){
                    spinner.setSelection(Integer.parseInt(selectedAnswers.get(String.valueOf(option.first))));
                }
            }
            // With answers known, the submitted choice overrides the saved one and the spinner is
            // locked.
            if(question4.answers != null) {
                if (submittedResponseMap != null && submittedResponseMap.containsKey(String.valueOf(option.first))) {
                    spinner.setSelection(Integer.parseInt(submittedResponseMap.get(String.valueOf(option.first))));
                }
                spinner.setEnabled(false);
                String answerText = "<span style=\"color:green\"> <b><center>ANSWER: </center>";
                String correctOption = answerMap.get(String.valueOf(option.first));
                // The key holds a spinner position, so it is looked up in the adapter, which
                // includes the placeholder: "3" shows ansOptions entry 2.
                answerText += optionAdapter.getItem(Integer.parseInt(correctOption));
                WebView answerView = PrefsManager.getLoader().get("<span hidden>" + question.id + "</span>" + answerText);
                answerView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                if(answerView.getParent() != null)
                    ((ViewGroup)answerView.getParent()).removeView(answerView);
                answerView.setEnabled(false);
                optionsLayout.addView(answerView);
            }
            spinner.setOnItemSelectedListener(spinnerListener);
            spinner.setOnTouchListener(spinnerListener);
            // The tag is the option id under which the listener stores this spinner's choice.
            spinner.setTag(option.first);
            spinnerListener.addSpinner(spinner);
            optionsLayout.addView(spinner);
        }

        LinearLayout l = view.findViewById(R.id.frag_question);
        l.addView(optionsLayout);
    }

    @Override
    public void setupFabMenu() {
        super.setupFabMenu();
        QuizFloatingMenu quizFloatingMenu = QuizFloatingMenu.INSTANCE;

        FloatingActionButton clearOptionsButton = quizFloatingMenu.getClearOptionButton();
        clearOptionsButton.setLabelText("Clear Options");
        clearOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag stays raised while the confirmation dialog is open and is lowered by
                // either button.
                QuizState.getQuizActivity().userInteracting = true;
                QuizFloatingMenu.INSTANCE.openMenu();

                (new AlertDialog.Builder(getContext()))
                        .setTitle("Clearing all responses, are you sure?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()  {
                            public void onClick(DialogInterface dialog, int id) {
                                // Each spinner is moved back to the placeholder, and the empty
                                // response is then submitted directly.
                                spinnerListener.resetSpinners();
                                question4.submitResponse("");
                                QuizState.getQuizActivity().userInteracting = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                QuizState.getQuizActivity().userInteracting = false;
                            }
                        })
                        .show();
            }
        });
        quizFloatingMenu.addButton(clearOptionsButton);
    }


    private class MatchSpinnerListener implements
            AdapterView.OnItemSelectedListener, View.OnTouchListener {

        Boolean suppressed = false;
        /**
         * Every spinner built in bindExtraViews, used for the duplicate check, the all-empty test
         * and the reset.
         */
        ArrayList<Spinner> spinners = new ArrayList<Spinner>();

        public void addSpinner(Spinner spinner) {
            spinners.add(spinner);
        }

        public void resetSpinners() {
            for (Spinner spinner : spinners) {
                spinner.setSelection(0,true);
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // A past submission is read-only: showing its picks saves nothing.
            if (question4.isPreviousSubmission())
                return;
            // A position already shown by another spinner is refused: this spinner is set back to
            // the placeholder and a toast is shown.
            if(!suppressed && pos != 0){
                for (Spinner spinner : spinners) {
                    if (spinner.getSelectedItemPosition() == pos && spinner.getId() != parent.getId()) {
                        parent.setSelection(0);
                        Toast.makeText(quizActivity, "Can't repeat option", Toast.LENGTH_LONG).show();
                    }
                }
            }
            // A real choice is stored under the spinner's option id, and the placeholder removes
            // that entry. Either way, the whole map is serialized and submitted; choosing position
            // 2 for option 7 gives {"7":"2"}.
            if( pos != 0) {
                selectedAnswers.put(parent.getTag().toString(),String.valueOf(pos));

                Gson gson = new Gson();
                String json = gson.toJson(selectedAnswers);
                Log.d("Matchanswer", json);

                question4.submitResponse(json);
            } else {
                selectedAnswers.remove(parent.getTag().toString());
                Gson gson = new Gson();
                String json = gson.toJson(selectedAnswers);
                Log.d("Matchanswer", json);

                question4.submitResponse(json);
            }
            // When every spinner is on the placeholder, the response becomes the empty string
            // rather than "{}", and bindExtraViews treats that as no saved response.
            boolean allEmpty = true;
            for (Spinner spinner : spinners) {
                if(spinner.getSelectedItemPosition() != 0){
                    allEmpty = false;
                }
            }
            if(allEmpty){
                question4.submitResponse("");
            }
            // A selection ends the interaction flagged by onTouch or by the clear button.
            if(quizActivity.userInteracting)
                quizActivity.userInteracting = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // Another interface callback
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Past submissions never raise the flag. Returning false leaves the touch to the
            // spinner, so it still opens.
            if (!question4.isPreviousSubmission())
                quizActivity.userInteracting = true;
            return false;
        }
    }
}
