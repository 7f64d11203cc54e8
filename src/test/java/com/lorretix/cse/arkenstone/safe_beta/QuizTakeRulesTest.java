package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizItem;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizPagerAdapter;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.CheckboxFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.CustomDecimalFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.FillBlankFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.ImageAnswerFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.IntegerAnswerFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.MatchFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.MultipleChoiceFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.answer.TextQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.QuestionTypeAdapter;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.QuestionModule;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.FillInBlanksMultiQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.FillInBlanksQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.FloatQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.ImageQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.IntegerQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.MatchQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.MultipleChoiceQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.SingleCorrectQuestion;
import com.lorretix.cse.arkenstone.safe_beta.quiz.services.QuizCountdownService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rules the quiz screen rests on: question types, option order, pages, countdown. */
@RunWith(RobolectricTestRunner.class)
public class QuizTakeRulesTest {
    static final Gson GSON = new GsonBuilder().registerTypeAdapter(Question.class, new QuestionTypeAdapter()).create();

    static String question(String type, int id, String extra) {
        return "{\"question\":" + id + ",\"type\":\"" + type + "\",\"description\":\"q\",\"max_marks\":1.0,"
                + "\"reason_text_length\":0,\"randomize_options\":false" + extra + "}";
    }

    @Test
    public void eachTypeGetsItsModelAndAnswerFragment() {
        Object[][] types = {
                {"SINGLE_CORRECT_ANSWER", SingleCorrectQuestion.class, MultipleChoiceFragment.class},
                {"MULTIPLE_CHOICE", MultipleChoiceQuestion.class, CheckboxFragment.class},
                {"FLOAT_TYPE", FloatQuestion.class, CustomDecimalFragment.class},
                {"INTEGER_ANSWER", IntegerQuestion.class, IntegerAnswerFragment.class},
                {"FILL_IN_THE_BLANKS_TYPE_S", FillInBlanksMultiQuestion.class, TextQuestionFragment.class},
                {"FILL_IN_THE_BLANKS_TYPE", FillInBlanksQuestion.class, FillBlankFragment.class},
                {"MATCH_ANSWER_TYPE", MatchQuestion.class, MatchFragment.class},
                {"IMAGE_ANSWER_TYPE", ImageQuestion.class, ImageAnswerFragment.class}};
        for (Object[] t : types) {
            Question q = GSON.fromJson(question((String) t[0], 7, ""), Question.class);
            assertEquals(t[1], q.getClass());
            assertEquals(t[0], q.type);
            assertEquals(Integer.valueOf(7), q.getId());
            assertEquals(t[2], QuestionTypeAdapter.createFragment(q).getClass());
        }
    }

    @Test
    public void shuffledOptionsKeepTheirOriginalIndexes() {
        String options = ",\"options\":[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\"]";
        SingleCorrectQuestion fixed = (SingleCorrectQuestion) GSON.fromJson(question("SINGLE_CORRECT_ANSWER", 1, options), Question.class);
        fixed.prepareOptions();
        for (int i = 0; i < 8; i++) assertEquals(new Pair<>(i, "abcdefgh".substring(i, i + 1)), fixed.getShuffledOptions().get(i));

        Question shuffled = GSON.fromJson(question("SINGLE_CORRECT_ANSWER", 1, options).replace("\"randomize_options\":false", "\"randomize_options\":true"), Question.class);
        List<Pair<Integer, String>> seen = new ArrayList<>();
        boolean moved = false;
        for (int round = 0; round < 5 && !moved; round++) {
            shuffled.prepareOptions();
            seen = shuffled.getShuffledOptions();
            moved = !seen.equals(fixed.getShuffledOptions());
        }
        assertTrue(moved);
        assertTrue(seen.containsAll(fixed.getShuffledOptions()));
    }

    @Test
    public void pagesMapToModulesAndTheirQuestions() {
        ArrayList<QuestionModule> modules = GSON.fromJson("[{\"description\":\"A\",\"module_number\":\"1\",\"questions\":["
                + question("INTEGER_ANSWER", 1, "") + "," + question("INTEGER_ANSWER", 2, "") + "]},"
                + "{\"description\":\"B\",\"module_number\":\"2\",\"questions\":[]},"
                + "{\"description\":\"C\",\"module_number\":\"3\",\"questions\":["
                + question("INTEGER_ANSWER", 3, "") + "," + question("FLOAT_TYPE", 4, "") + "," + question("INTEGER_ANSWER", 5, "") + "]}]",
                new TypeToken<ArrayList<QuestionModule>>() {}.getType());
        QuizPagerAdapter pages = new QuizPagerAdapter(null, modules);
        assertEquals(5, pages.getCount());
        assertEquals(Integer.valueOf(2), pages.itemToPage.get(modules.get(1)));     // an empty module shares the next start
        assertEquals(Integer.valueOf(2), pages.itemToPage.get(modules.get(2)));
        assertEquals("C", pages.pageToItem.get(3).description);
        assertEquals("4 of 5", pages.getPageTitle(3).toString());
        assertEquals(CustomDecimalFragment.class, pages.getItem(3).getClass());      // page 3 = C's second question
    }

    /** Countdown: no stored end time uses the intent's time; -1 means no end; the server's rem_time restarts it. */
    @Test
    public void countdownRules() {
        List<Number> broadcasts = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add((Number) intent.getExtras().get("countdown"));
            }
        }, new IntentFilter("com.lorretix.cse.arkenstone.quiz_countdown_br"));
        QuizState.setOfflineQuiz(new OfflineQuizItem("not.downloaded"));
        assertEquals(-1, QuizState.getOfflineQuiz().getRemainingEndTime());
        Context app = RuntimeEnvironment.getApplication();

        QuizCountdownService timer = Robolectric.buildService(QuizCountdownService.class).create().get();
        timer.onStartCommand(new Intent(app, QuizCountdownService.class).putExtra("timeLeft", 3000L), 0, 1);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(3000L, broadcasts.get(0));
        assertEquals(1000L, broadcasts.get(broadcasts.size() - 1).longValue() / 1000 * 1000);
        timer.onDestroy();

        broadcasts.clear();
        QuizCountdownService infinite = Robolectric.buildService(QuizCountdownService.class).create().get();
        infinite.onStartCommand(new Intent(app, QuizCountdownService.class), 0, 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(-1, broadcasts.get(0).intValue());
        assertEquals(1, broadcasts.size());

        broadcasts.clear();
        infinite.onStatusResult("AUTH_POST", "{\"rem_time\":\"90\",\"is_started\":true,\"is_finished\":false}", 200);
        ShadowLooper.idleMainLooper();
        assertEquals(90000L, broadcasts.get(0));
        assertTrue(QuizState.getOfflineQuiz().isReady());
        infinite.onStatusResult("AUTH_POST", "{\"detail\":\"x\"}", 500);                // a failure keeps the timer
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(0L, broadcasts.get(broadcasts.size() - 1));
    }
}
