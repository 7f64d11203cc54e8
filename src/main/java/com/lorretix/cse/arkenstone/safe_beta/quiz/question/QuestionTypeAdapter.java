/*
 * Turns question JSON into the concrete Question subclass named by its "type" member, and builds
 * the answer fragment for a question. Both static maps are keyed by the same type strings. Each
 * subclass also sets that string in its own type field, so a question built through modelClasses
 * can later find its fragment in fragmentClasses. deserialize runs when a Gson instance that has
 * this adapter registered for Question reads one; createFragment is called afterwards, as
 * QuestionModule.getFragment does.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.CheckboxFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.CustomDecimalFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.FillBlankFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.ImageAnswerFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.IntegerAnswerFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.MatchFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.MultipleChoiceFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.TextQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.FillInBlanksMultiQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.FillInBlanksQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.FloatQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.ImageQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.IntegerQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.MatchQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.MultipleChoiceQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.SingleCorrectQuestion;

import java.lang.reflect.Type;
import java.util.HashMap;

public class QuestionTypeAdapter implements JsonDeserializer<Question> {
    // Question model class for each question type
    static final HashMap<String, Class> modelClasses =  new HashMap<String, Class>(){
        {
            // Keys must equal the JSON "type" values exactly; a type added here also needs an
            // entry in fragmentClasses so createFragment can build a view for it.
            put("SINGLE_CORRECT_ANSWER", SingleCorrectQuestion.class);
            put("MULTIPLE_CHOICE", MultipleChoiceQuestion.class);
            put("FLOAT_TYPE",FloatQuestion.class);
            put("INTEGER_ANSWER", IntegerQuestion.class);
            put("FILL_IN_THE_BLANKS_TYPE_S", FillInBlanksMultiQuestion.class);
            put("IMAGE_ANSWER_TYPE", ImageQuestion.class);
            put("MATCH_ANSWER_TYPE", MatchQuestion.class);
            put("FILL_IN_THE_BLANKS_TYPE", FillInBlanksQuestion.class);
        }
    };

    // Answer fragment class for each question type
    static final HashMap<String, Class> fragmentClasses = new HashMap<String, Class>(){
        {
            // Each class here must extend BaseQuestionFragment and have an accessible no-argument
            // constructor, because createFragment builds it with newInstance and casts the result.
            put("SINGLE_CORRECT_ANSWER", MultipleChoiceFragment.class);
            put("MULTIPLE_CHOICE", CheckboxFragment.class);
            put("FLOAT_TYPE", CustomDecimalFragment.class);
            put("INTEGER_ANSWER", IntegerAnswerFragment.class);
            put("FILL_IN_THE_BLANKS_TYPE_S", TextQuestionFragment.class);
            put("IMAGE_ANSWER_TYPE", ImageAnswerFragment.class);
            put("MATCH_ANSWER_TYPE", MatchFragment.class);
            put("FILL_IN_THE_BLANKS_TYPE", FillBlankFragment.class);
        }
    };

    @Override
    public Question deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Only the "type" member is read here; the whole object is then passed unchanged to Gson.
        String typeVal = json.getAsJsonObject().get("type").getAsString();

        Class objectClass = modelClasses.get(typeVal);
        // A new Gson without this adapter binds the fields straight into the chosen subclass, so
        // the call does not come back into deserialize; the context argument is not used.
        Gson gson = new Gson();
        Question response = (Question) gson.fromJson(json, objectClass);
        return response;
    }
    /**
     * Looks up the fragment class by question.type, creates it with its no-argument constructor
     * and gives it the question. If newInstance throws InstantiationException or
     * IllegalAccessException, the stack trace is printed and null is returned.
     */
    public static Fragment createFragment(Question question){
        Class fragmentClass = fragmentClasses.get(question.type);
        BaseQuestionFragment fragment = null;
        try{
            fragment = (BaseQuestionFragment) fragmentClass.newInstance();
            fragment.setQuestion(question);
        }
        catch (InstantiationException | IllegalAccessException e){
            e.printStackTrace();
        }
        return fragment;
    }
}
