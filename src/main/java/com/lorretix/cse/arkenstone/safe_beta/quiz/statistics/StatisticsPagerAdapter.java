package com.lorretix.cse.arkenstone.safe_beta.quiz.statistics;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Supplies two statistics pages, each handed the quiz uuid through its arguments.
 */
public class StatisticsPagerAdapter extends FragmentPagerAdapter {

    int count;
    String uuid;
    private Context context;
    public StatisticsPagerAdapter(Context context, FragmentManager fm,int count,String uuid) {
        super(fm);
        this.context=context;
        this.count=count;
        this.uuid = uuid;
    }

    @Override
    public int getCount() {
        // The count comes from the caller; positions other than 0 and 1 return null.
        return count;
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment= null;
        switch (position) {
            case 0:
                Bundle args = new Bundle();
                args.putString("uuid", uuid);
                fragment = new OverallStatisticsFragment();
                fragment.setArguments(args);
                return fragment;
            case 1:
                Bundle args1 = new Bundle();
                args1.putString("uuid", uuid);
                fragment = new QuestionStatisticsFragment();
                fragment.setArguments(args1);
                return fragment;
        }
        return null;
    }
}
