/*
 * Model for FILL_IN_THE_BLANKS_TYPE, with a list of answer strings, one submitted string and a
 * blank count; it has no options, so prepareOptions does nothing.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types;

import com.google.gson.annotations.SerializedName;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;

import java.util.ArrayList;

public class FillInBlanksQuestion extends Question {
    {
        this.type = "FILL_IN_THE_BLANKS_TYPE";
    }

    @SerializedName("answers")
    public ArrayList<String> answers = null;

    @SerializedName("submitted_response")
    public String submittedResponse;

    @SerializedName("blanks_count")
    public Integer blanksCount;

    @Override
    public void prepareOptions() { }

}
