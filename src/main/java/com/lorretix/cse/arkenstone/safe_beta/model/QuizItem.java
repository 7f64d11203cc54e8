/*
 * Holds one quiz entry built from a Question, taking its title from the question's response text
 * and its options from the question's shuffled list of integer-string pairs.
 */
package com.lorretix.cse.arkenstone.safe_beta.model;

import android.util.Pair;

import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;

import java.util.ArrayList;

public class QuizItem {
    private final String title;
    private final ArrayList<Pair<Integer, String>> options;

    public QuizItem(Question question) {
        title = question.getResponse();
        options = question.getShuffledOptions();
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Pair<Integer, String>> getOptions() {
        return options;
    }
}
