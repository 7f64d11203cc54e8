package com.lorretix.cse.arkenstone.safe_beta.quiz.statistics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;

/**
 * Shows per-question statistics; the list, adapter and context are held in static fields so other
 * classes can reach them.
 */
public class QuestionStatisticsFragment extends Fragment {

    String uuid;
    public static RecyclerView recyclerView;
    public static Context context;
    public static QuestionStatAdapter adapter;
    public static ArrayList<QuestionStatistic>questionStats;

    View view;
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // The view is inflated inside runOnUiThread and returned afterwards, so the returned view
        // is only set if the runnable has already run.
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        uuid = getArguments().getString("uuid");
                        view
                                = inflater.inflate(R.layout.fragment_question_wise_statistics,
                                container, false);
                    }
                });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        context=getContext();
        // The list is looked up from the activity, not from this fragment's view.
        recyclerView= (RecyclerView) getActivity().findViewById(R.id.QuestionStatRecView);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy()
    {
        recyclerView = null;
        context = null;
        adapter = null;
        super.onDestroy();
    }

}
