/*
 * Callback that receives the Quiz the user selected.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

public interface QuizSelectListener {
    void onQuizSelected(Quiz quiz);
}
