package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.QuestionModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows one page per question, with the modules' questions laid out in order.
 */
public class QuizPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The question modules shown by this adapter.
     */
    public ArrayList<QuestionModule> items;
    /**
     * Total number of pages.
     */
    public Integer pageCount;
    /**
     * Map: pageToItem[id] -> the question parent module.
     */
    public Map<Integer, QuestionModule> pageToItem = new HashMap<>();
    /**
     * Map: itemToPage[(QuestionModule) object] -> page from which the module starts.
     */
    public Map<QuestionModule, Integer> itemToPage = new HashMap<>();
    /**
     * Cache of created fragments, keyed by page. Entries are dropped when the page is destroyed.
     */
    Map<Integer, Fragment> fragments = new HashMap<>();

    /**
     * Creates the <code>QuizPagerAdapter</code> object.
     *
     * @param fm         The associated <code>FragmentManager</code> object.
     * @param itemsInput The contained data object.
     */
    public QuizPagerAdapter(FragmentManager fm, ArrayList<QuestionModule> itemsInput) {
        // For example, modules A with 2 questions and B with 3 give itemToPage {A:0, B:2}, pages
        // 0–1 mapped to A, pages 2–4 mapped to B, and pageCount 5. A module with no questions gets
        // no pages and shares the next module's start page.
        super(fm);
        items = itemsInput;
        pageCount = 0;
        int pageNum;
        for (QuestionModule q : items) {
            itemToPage.put(q, pageCount);
            for (pageNum = 0; pageNum < q.questions.size(); pageNum++) {
                pageToItem.put(pageCount++, q);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Drops the cached fragment, so p creates a fresh one the next time this page is needed.
        fragments.remove(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        QuestionModule week = pageToItem.get(position);
        int day = position - itemToPage.get(week);
        // Gives a 1-based title, so position 2 of 5 reads "3 of 5".
        return (position + 1) + " of " + pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // The index within the module is the position minus the module's start page. For example,
        // page 3 is B's question 1.
        if (!fragments.containsKey(position)) {
            QuestionModule week = pageToItem.get(position);
            int day = position - itemToPage.get(week);
            fragments.put(position, week.getFragment(day));
        }

        return fragments.get(position);
    }
}
