/*
 * Gson model of a quiz-list reply: the "quizzes" array plus an "error" code, where 0 means
 * success; 0 is also the default when the key is absent.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class QuizListResponse {
    @SerializedName("error")
    int errorCode;

    @SerializedName("quizzes")
    ArrayList<OfflineQuizItem> quizzes;

    public ArrayList<OfflineQuizItem> getQuizzes() {
        return quizzes;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
