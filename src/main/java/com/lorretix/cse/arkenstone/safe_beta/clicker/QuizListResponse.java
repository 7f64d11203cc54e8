package com.lorretix.cse.arkenstone.safe_beta.clicker;

import java.util.ArrayList;

/**
 * Reply of the course fetch; an "error" code of 0 means success.
 */
public class QuizListResponse {
  @d.f.c.x.c_2("error")
  int errorCode;

  @d.f.c.x.c_2("message")
  String message;

  @d.f.c.x.c_2("quizzes")
  ArrayList<Quiz> quizzes;

  public String getMessage() {
    return message;
  }

  public ArrayList<Quiz> getQuizzes() {
    return quizzes;
  }

  public boolean isSuccess() {
    // A reply without "error" also counts as success, because an int defaults to 0.
    return errorCode == 0;
  }
}
