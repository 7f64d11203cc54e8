/*
 * Base model for one quiz question: Gson fills the serialized fields, a subclass fills
 * shuffledOptions in prepareOptions, and the answer screen stores the student's answer in
 * response. submitResponse logs the new answer and caches the whole question under the current
 * quiz key. setResponse and restoreSnapshot change only memory. Gson by default skips transient
 * fields in both directions.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorretix.cse.arkenstone.safe_beta.model.QuizItem;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;

import java.util.ArrayList;

abstract public class Question {
    @Expose
    @SerializedName("question")
    public Integer id = null;
    public String type = null;
    public String description = null;
    @Expose
    @SerializedName("reason_text")
    public String reasonText = "";
    public String answer_explanation = null;
    @SerializedName("time_bound_value")
    public Integer time_bound_value = null;
    @SerializedName("randomize_options")
    public Boolean randomizeOptions;
    public Boolean flag = false;


    @SerializedName("reason_text_length")
    public Integer reasonTextLength = null;

    @SerializedName("max_marks")
    public Float maxMarks = null;

    /**
     * Exposed, so the submission JSON carries the response.
     */
    @Expose
    private String response = "";

    public transient ArrayList<Pair<Integer, String>> shuffledOptions;
    public transient QuestionModule module;

    public transient String questionNumber = "";

    public boolean isReview = false;


    @SerializedName("images") public ArrayList<String> imageArray = null;
    @SerializedName("meta") public ArrayList<Attachment> meta = null;

    @SerializedName("marks_obtained") public Float marksObtained = null;

    public Integer getId(){
        return id;
    }

    public String getResponse(){
        return response;
    }

    public ArrayList<Pair<Integer, String>> getShuffledOptions(){
        return shuffledOptions;
    }

    // Whether the response of this question comes from a previous submission of this quiz.
    boolean previous_submission = false;

    public boolean isPreviousSubmission(){
        return previous_submission;
    }

    /**
     * Reapplies a cached answer: the QuizItem title becomes the response, unless it is null, and
     * its options replace shuffledOptions as given.
     */
    public void restoreSnapshot(QuizItem qz){
        setResponse(qz.getTitle());
        setShuffledOptions(qz.getOptions());
    }
    // Marks the response of this question as part of a previous submission of the same quiz.
    public void markPreviousSubmission(){
        previous_submission = true;
    }
    public void setReasonText(String text){
        reasonText  = text;
    }
    abstract public void prepareOptions();

    /**
     * response is set before logging and caching, so both carry the new answer; for example, id 12
     * with answer "3" logs "QID=12 RESPONSE=3".
     */
    public void submitResponse(String response){
        this.response = response;
        QuizLogger.log(new QuizLogger.LogEntry("QID=" + this.id + " RESPONSE=" + this.response,
                QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.ONRESCHNG));
        PrefUtils.saveCacheEntry(QuizState.getQuizKey(), this);
    }

    /**
     * A null response is ignored and the old value, initially "", stays.
     */
    public void setResponse(String response){
        if(response == null){
            return;
        }
        this.response = response;
    }

    public void setShuffledOptions(ArrayList<Pair<Integer, String>> options){
        this.shuffledOptions = options;
    }
}
