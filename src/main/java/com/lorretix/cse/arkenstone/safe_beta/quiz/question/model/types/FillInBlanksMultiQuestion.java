/*
 * Model for FILL_IN_THE_BLANKS_TYPE_S, with a list of answer strings and one submitted string; it
 * has no options, so prepareOptions does nothing.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types;

import com.google.gson.annotations.SerializedName;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;

import java.util.ArrayList;

public class FillInBlanksMultiQuestion extends Question {
    {
        this.type = "FILL_IN_THE_BLANKS_TYPE_S";
    }

    @SerializedName("answers")
    public ArrayList<String> answers = null;

    @SerializedName("submitted_response")
    public String submittedResponse;

    @Override
    public void prepareOptions(){ }

}
