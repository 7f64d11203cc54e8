/*
 * Holds a question attachment's type and URL; when an offline quiz is loaded, getFullUrl prefixes
 * the URL with directory/id/quizInstances/ of that quiz, otherwise it returns the URL as stored.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.model;

import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;

public class Attachment{
    public String type;
    public String url;

    public Attachment(String url, String type){
        this.url = url;
        this.type = type;
    }

    public String getFullUrl(){
        if(QuizState.isOfflineQuizLoaded()) {
            String base = QuizState.getOfflineQuiz().getDirectory() + "/" + QuizState.getOfflineQuiz().getId() + "/" + "quizInstances";
            return base + "/" + url;
        }
        else{
            return url;
        }
    }
}
