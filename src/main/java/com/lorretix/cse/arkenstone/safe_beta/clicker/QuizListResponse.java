/*
 * Holds the parsed JSON reply of the course quiz-list request, with success judged from the
 * "error" code.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import java.util.ArrayList;

public class QuizListResponse {
  @com.google.gson.annotations.SerializedName("error")
  int errorCode;

  @com.google.gson.annotations.SerializedName("message")
  String message;

  @com.google.gson.annotations.SerializedName("quizzes")
  ArrayList<Quiz> quizzes;

  public String getMessage() {
    return message;
  }

  public ArrayList<Quiz> getQuizzes() {
    return quizzes;
  }

  /**
   * The int field is 0 when "error" is absent, so {"error":0} and a body without "error" are both
   * successes, while {"error":3} is not.
   */
  public boolean isSuccess() {
    return errorCode == 0;
  }
}
