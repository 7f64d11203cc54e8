/*
 * Hosts a two-tab poll screen and owns the poll's questions in a static QuestionModule. Other
 * activities, such as EditPollQuestionActivity, add, replace or remove questions through static
 * methods without needing a reference to this activity. A ViewPager shows PollCreateFragment on
 * the first tab and PollFragment on the second, and a pair of listeners keeps it in step with the
 * TabLayout. The module is created in onCreate, so the static methods need onCreate to have run
 * first.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.QuestionModule;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;

public class PollActivity extends AppCompatActivity {

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager viewPager;
    private PollPagerAdapter pagerAdapter;
    /**
     * Static and rebuilt on a fresh launch; kept when the activity is recreated.
     */
    public static QuestionModule pollData;

    /**
     * These methods work on the question list directly; for the index-based ones, an index outside
     * 0 to size-1 throws IndexOutOfBoundsException.
     */
    public static void addQuestion(Question question){
        pollData.questions.add(question);
    }
    public static void removeQuestion(int index){
        pollData.questions.remove(index);
    }
    public static ArrayList<Question> getQuestions() {
        return pollData.getQuestions();
    }

    public static void replaceQuestion(int position,Question question) {
        pollData.questions.set(position,question);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll);
        setTitle("Poll");

        // Create the adapter that will return a fragment for each of the two
        // tabs of the activity.
        pagerAdapter = new PollPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Swipes move the selected tab and tab taps move the pager; syncing both ways needs both
        // listeners.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // A fresh launch always discards any questions left in the static field. After recreation
        // the existing questions are kept, unless the process was killed and the static field is
        // null again.
        if (savedInstanceState == null || pollData == null) {
            pollData = new QuestionModule();
            pollData.description = "Poll question module";
            pollData.id = 1;
            pollData.moduleNumber = "A";
            pollData.questions = new ArrayList<>();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tab 0 creates poll questions and tab 1 shows the poll; getCount() reports exactly 2 pages.
     */
    public class PollPagerAdapter extends FragmentPagerAdapter {

        public PollPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only the first time a page is needed and then reuses the
         * stored fragment. Position 0 gives PollCreateFragment and position 1 gives PollFragment.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return PollCreateFragment.newInstance();
                case 1:
                    return new PollFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
