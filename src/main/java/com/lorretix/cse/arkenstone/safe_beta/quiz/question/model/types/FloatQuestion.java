/*
 * Model for FLOAT_TYPE: each answer is a map from string keys to arbitrary values, and the
 * submitted response is one Float; prepareOptions does nothing.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types;

import com.google.gson.annotations.SerializedName;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;

import java.util.ArrayList;
import java.util.Map;

public class FloatQuestion extends Question {
    {
        this.type = "FLOAT_TYPE";
    }

    @SerializedName("answers")
    public ArrayList<Map<String, Object>> answers = null;

    @SerializedName("submitted_response")
    public Float submittedResponse = null;


    @Override
    public void prepareOptions() { }
}
