/*
 * Model for IMAGE_ANSWER_TYPE: the answers, comments and rubrics are single strings, and the
 * submitted response is a list of strings; prepareOptions does nothing.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types;

import com.google.gson.annotations.SerializedName;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;

import java.util.ArrayList;

public class ImageQuestion extends Question {
    {
        this.type = "IMAGE_ANSWER_TYPE";
    }

    @SerializedName("answers")
    public String answers = null;

    @SerializedName("comments") public String comments  = null;
    @SerializedName("rubrics") public String rubrics = null;

    @SerializedName("submitted_response") public ArrayList<String> submittedResponse = null;


    @Override
    public void prepareOptions() { }
}
