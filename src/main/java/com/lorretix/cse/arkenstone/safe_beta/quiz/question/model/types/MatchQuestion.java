/*
 * Model for MATCH_ANSWER_TYPE, with question-side and answer-side option lists. prepareOptions
 * pairs each queOptions entry with its original index and shuffles those pairs when
 * randomizeOptions is true; ansOptions is not reordered.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;

import java.util.ArrayList;
import java.util.Collections;

public class MatchQuestion extends Question {
    {
        this.type = "MATCH_ANSWER_TYPE";
    }

    @SerializedName("answers")
    public String answers = null;

    @SerializedName("ans_options")
    public ArrayList<String> ansOptions;

    @SerializedName("que_options")
    public ArrayList<String> queOptions;

    @SerializedName("submitted_response")
    public String submittedResponse;


    @Override
    public void prepareOptions() {
        shuffledOptions = new ArrayList<Pair<Integer, String>>();
        int i = 0;
        for (String option : queOptions) {
            shuffledOptions.add(new Pair<Integer, String>(i++, option));
        }
        // The pairs keep their indices, so after shuffling an entry such as (2, "C") still refers
        // to position 2 of queOptions.
        if (randomizeOptions) {
            Collections.shuffle(shuffledOptions);
        }
    }
}
