package com.lorretix.cse.arkenstone.safe_beta.quiz.statistics;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionStatistic {
    private String answer;
    private String questionText;
    private String marks;
    private String rightStudents;
    private String wrongStudents;
    private  String noResponse;
    private Double questionId;
    private String numOptions;
    private String questionType;
    private JSONObject optionChosenCount;
    private String answerText;


    /**
     * Parses one question from the statistics JSON; a missing required key throws JSONException.
     */
    public QuestionStatistic(JSONObject jsonObject) throws JSONException {
        // The question number is stored in the field named answer and returned by
        // getQuestionNumber; the displayed answer comes from answerText.
        answer = jsonObject.get("question_number").toString();
        questionText = jsonObject.get("question").toString();
        marks = jsonObject.get("marks").toString();
        rightStudents = jsonObject.get("right_student").toString();
        wrongStudents = jsonObject.get("wrong_student").toString();
        noResponse = jsonObject.get("no_response").toString();
        questionId = jsonObject.getDouble("question_id");
        numOptions = jsonObject.get("num_options").toString();
        questionType = jsonObject.get("question_type").toString();
        // option_chosen_count arrives as a JSON string and is parsed into its own object.
        optionChosenCount = new JSONObject(jsonObject.getString("option_chosen_count"));

        if(jsonObject.has("answer")) {
            answerText = jsonObject.getString("answer");
        } else {
            // Questions without an answer show "NA".
            answerText = "NA";
        }

    }

    public String getAnswer() {
        return answerText;
    }

    public String getMarks() {
        return marks;
    }

    public String getNoResponse() {
        return noResponse;
    }

    public JSONObject getOptionChosenCount() {
        return optionChosenCount;
    }

    /**
     * Strips HTML tags and non-breaking-space entities, then keeps at most 30 characters for the
     * list row.
     */
    public String getQuestionPreview(){
        String tag = "\\<[^>]*>";
        String now = questionText.replaceAll(tag,"");
        now = now.replaceAll("&nbsp;"," ");
        return now.substring(0,Math.min(30,now.length()));
    }
    public String getQuestionNumber() {
        return  answer;
    }

    public String getQuestionType() {
        return questionType;
    }

    public String getRightStudents() {
        return rightStudents;
    }

    public String getWrongStudents() {
        return wrongStudents;
    }
}
