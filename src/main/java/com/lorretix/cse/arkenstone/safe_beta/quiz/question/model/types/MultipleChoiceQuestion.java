/*
 * Model for MULTIPLE_CHOICE: answers is a list of integer lists, and the submitted response is one
 * integer list. prepareOptions numbers the options and optionally shuffles them into
 * shuffledOptions.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;

import java.util.ArrayList;
import java.util.Collections;

public class MultipleChoiceQuestion extends Question {
    {
        this.type = "MULTIPLE_CHOICE";
    }

    public boolean imageOption = false;

    public ArrayList<String> options;

    @SerializedName("answers")
    public ArrayList<ArrayList<Integer>> answers = null;

    @SerializedName("submitted_response")
    public ArrayList<Integer> submittedResponse;

    @Override
    public void prepareOptions() {

        shuffledOptions = new ArrayList<Pair<Integer, String>>();
        int i = 0;
        for (String option : options) {
            shuffledOptions.add(new Pair<Integer, String>(i++, option));
        }
        // For options A, B and C the pairs are (0,A), (1,B), (2,C); a shuffle may give (2,C),
        // (0,A), (1,B), with each original index kept.
        if (randomizeOptions) {
            Collections.shuffle(shuffledOptions);
        }
    }

}
