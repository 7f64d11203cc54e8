/*
 * Hosts two statistics tabs, overall and per question, in a ViewPager kept in step with a
 * TabLayout. From onCreate onward, switching tabs is blocked until the overall fragment calls the
 * static unlockPages once its chart is drawn. The pager and tab layout sit in static fields so
 * that call can reach them.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.statistics;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;

public class QuizStatistics extends AppCompatActivity {
    /**
     * Tab views disabled by lockPages; unlockPages re-enables exactly these.
     */
    private static ArrayList<View> touchableViews;
    private static ViewPager viewPager;
    private static TabLayout tabLayout;

    /**
     * Returning true from the touch listener consumes every swipe, and the tab views are made
     * unclickable.
     */
    private void lockPages(){
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        touchableViews = tabLayout.getTouchables();
        for(View child: touchableViews) {
            child.setClickable(false);
        }
    }

    /**
     * Reverses lockPages, and depends on onCreate having set the static fields first.
     */
    public static void unlockPages(){
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        for(View child: touchableViews) {
            child.setClickable(true);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_statistics);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String quizUuid = getIntent().getStringExtra("UUID");

        // Find the tab layout that shows the tabs
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Find the view pager that will allow the user to swipe between fragments
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 2 keeps both tab fragments alive, so the overall fragment is not rebuilt when
        // the user returns to it.
        viewPager.setOffscreenPageLimit(2);

        // Add two tabs to the tab layout
        tabLayout.addTab(tabLayout.newTab().setText("Over all"));
        tabLayout.addTab(tabLayout.newTab().setText("Question Wise"));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        StatisticsPagerAdapter adapter = new StatisticsPagerAdapter(this, getSupportFragmentManager(), 2, quizUuid);

        // The pages are locked before the adapter is set, so no tab can be chosen while statistics
        // load.
        lockPages();

        viewPager.setAdapter(adapter);
        // The page listener moves the tab indicator on swipes, and the tab listener below moves
        // the pager on taps, keeping both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

}
