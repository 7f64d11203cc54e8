/*
 * Model for INTEGER_ANSWER: both answers and the submitted response are lists of integers; there
 * are no options, so prepareOptions does nothing.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types;

import com.google.gson.annotations.SerializedName;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;

import java.util.ArrayList;

public class IntegerQuestion extends Question {
    {
        this.type = "INTEGER_ANSWER";
    }

    @SerializedName("answers")
    public ArrayList<Integer> answers = null;

    @SerializedName("submitted_response")
    public ArrayList<Integer> submittedResponse;

    @Override
    public void prepareOptions() { }
}
