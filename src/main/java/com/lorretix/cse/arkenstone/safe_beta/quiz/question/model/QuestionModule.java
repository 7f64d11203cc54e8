/*
 * Groups one module's questions, hands out a question or its answer fragment by index, and turns
 * the questions into tabs. setupTabs is where prepareOptions fills each question's options and
 * where module and questionNumber are set. It therefore has to run before the questions are shown.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.model;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.annotations.SerializedName;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.QuestionTypeAdapter;

import java.util.ArrayList;

public class QuestionModule {
    public String description = "";
    @SerializedName("module_number") public String module_number;

    public Integer id = null;
    public transient String moduleNumber = "";
    public ArrayList<Question> questions = null;

    /**
     * questionNumber is a zero-based index into questions; an index at or past the size is logged
     * and yields null.
     */
    public Question getQuestion(Integer questionNumber){
        if(questionNumber >= questions.size()){
            Logger.logError(Logger.getCallerLocation(),
                    "Requested question with a question number where the questionnumber is not a part of this module");
            return null;
        }
        return questions.get(questionNumber);
    }

    public Fragment getFragment(Integer questionNumber){
        Question question = this.getQuestion(questionNumber);
        return QuestionTypeAdapter.createFragment(question);
    }

    public ArrayList<Question> getQuestions(){
        return questions;
    }

    /**
     * moduleIndex is used as given for the label: a lone question is labelled "3", and three
     * questions are labelled "3a", "3b" and "3c". The question fields change at once, but the tabs
     * are added through post, so they appear later on the tab layout's thread in loop order.
     */
    public void setupTabs(int moduleIndex, TabLayout tabs){
        this.moduleNumber = String.valueOf(moduleIndex);
        if(questions == null)
            return;
        if(questions.size() == 1) {
            questions.get(0).prepareOptions();
            questions.get(0).module= this;
            questions.get(0).questionNumber = moduleNumber;
            final TabLayout parent = tabs;
            tabs.post(new Runnable() {
                public void run() {
                    parent.addTab(parent.newTab().setText(moduleNumber));
                }
            });
        }
        else {
            // Sub-questions are labelled with a letter suffix: 1a, 1b, ...
            for(int i=0;i<questions.size();i++){
                questions.get(i).prepareOptions();
                questions.get(i).module = this;
                // Index 0 gives 'a' and index 1 gives 'b'; the final local lets each posted
                // Runnable keep its own letter.
                final char alphabet = (char) (i + 'a');
                questions.get(i).questionNumber = moduleNumber + alphabet;
                final TabLayout parent = tabs;
                tabs.post(new Runnable() {
                    public void run() {
                        parent.addTab(parent.newTab().setText(moduleNumber + alphabet));
                    }
                });
            }
        }
    }
}
