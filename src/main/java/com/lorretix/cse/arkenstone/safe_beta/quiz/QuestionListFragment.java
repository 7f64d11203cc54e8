/*
 * Shows the quiz's questions as a vertical list and passes row taps to the host activity. onAttach
 * takes the host as the OnQuestionSelectedListener, or throws if it does not implement it.
 * onCreateView then gives that listener and QuizStateMachine's question list to a
 * QuestionNavigationAdapter. onDetach drops the listener. The fragment lifecycle runs attach
 * before onCreateView, so the adapter always gets the listener set by onAttach.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class QuestionListFragment extends Fragment{

    private OnQuestionSelectedListener listener;

    public QuestionListFragment() {
    }

    @SuppressWarnings("unused")
    public static QuestionListFragment newInstance() {
        return new QuestionListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_questionlist_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter keeps the listener captured in onAttach, so each row tap calls the host
        // activity directly with the row's position.
        recyclerView.setAdapter(new QuestionNavigationAdapter(QuizStateMachine.getQuestions(), this.listener));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time with a
        // RuntimeException, before any view is created.
        if (context instanceof OnQuestionSelectedListener) {
            listener = (OnQuestionSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The host implements this and receives the zero-based adapter position of the tapped row.
     */
    public interface OnQuestionSelectedListener {
        void onQuestionSelected(int position);
    }

}
