package com.lorretix.cse.arkenstone.safe_beta.offline;

import d.f.c.x.c_2;

import java.util.ArrayList;

/**
 * Gson-mapped quiz list reply; an error code of 0 means success, and a missing field also defaults
 * to 0.
 */
public class QuizListResponse {
    @c_2("error")
    int errorCode;

    @c_2("quizzes")
    ArrayList<OfflineQuizItem> quizzes;

    public ArrayList<OfflineQuizItem> getQuizzes() {
        return quizzes;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
