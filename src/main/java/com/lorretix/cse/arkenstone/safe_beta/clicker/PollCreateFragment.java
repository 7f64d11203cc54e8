/*
 * Lists the poll questions held by PollActivity as cards and lets the user add, edit or delete
 * them. onCreateView sets up the RecyclerView with the inner adapter and adds a "Single Choice"
 * button to the floating action menu; that button opens EditPollQuestionActivity. onResume reloads
 * the list from PollActivity.getQuestions() each time the fragment returns, so questions saved in
 * the editor appear. Editing hands the question and its index to the editor through its static
 * fields before starting it. Deleting removes the question inside PollActivity and reloads the
 * whole list.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.SingleCorrectQuestion;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;
import java.util.List;

public class PollCreateFragment extends Fragment {
    /**
     * The framework recreates fragments through a public no-argument constructor, so no state is
     * passed in here; the data comes from PollActivity in onResume.
     */
    public PollCreateFragment(){}

    public static PollCreateFragment newInstance(){
        return new PollCreateFragment();
    }

    RecyclerView pollList;
    FloatingActionMenu fabMenu;
    FloatingActionButton addButton;

    PollQuestionAdapter adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_create, container, false);
        pollList = (RecyclerView) view.findViewById(R.id.rv_list);
        fabMenu = (FloatingActionMenu) view.findViewById(R.id.fab_add);
        // The add button is built in code rather than taken from the layout, and is attached to
        // the menu further down with addMenuButton.
        addButton = new FloatingActionButton(getActivity());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        pollList.setLayoutManager(layoutManager);
        adapter = new PollQuestionAdapter();
        pollList.setAdapter(adapter);

        fabMenu.setVisibility(View.VISIBLE);
        // Tapping outside the open menu closes it.
        fabMenu.setClosedOnTouchOutside(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addButton.setLayoutParams(params);
        addButton.setButtonSize(FloatingActionButton.SIZE_MINI);
        addButton.setImageResource(R.drawable.fab_add);
        addButton.setColorNormalResId(R.color.colorPrimary);
        addButton.setColorPressedResId(R.color.colorPrimaryDark);
        addButton.setLabelText("Single Choice");

        fabMenu.addMenuButton(addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), EditPollQuestionActivity.class);
                getContext().startActivity(intent);
                // The menu is closed with animation after the editor has been launched.
                fabMenu.close(true);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload the questions held by PollActivity
        adapter.questions = PollActivity.getQuestions();
        // The whole list is redrawn, because the questions may have been added, replaced or
        // removed while the editor was open.
        adapter.notifyDataSetChanged();
    }

    class PollQuestionAdapter extends RecyclerView.Adapter<PollQuestionAdapter.QuestionViewHolder>{

        /**
         * Starts empty and is replaced by PollActivity's list in onResume and after each delete.
         */
        List<Question> questions = new ArrayList<>();

        public class QuestionViewHolder extends RecyclerView.ViewHolder{

            TextView queNumberView;
            TextView questionView;
            ImageView deleteButton;
            ImageView editButton;

            public QuestionViewHolder(View itemView) {
                super(itemView);
                queNumberView = (TextView) itemView.findViewById(R.id.tv_queno);
                questionView = (TextView) itemView.findViewById(R.id.tv_que);
                deleteButton = (ImageView) itemView.findViewById(R.id.del_que);
                editButton = (ImageView) itemView.findViewById(R.id.edit_que);
            }
        }


        // Number of questions in the list
        @Override
        public int getItemCount() {
            return questions.size();
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, final int position) {
            final Question question = questions.get(position);
            // Numbering is 1-based, so position 0 shows "Q.1".
            holder.queNumberView.setText("Q." + (position+1));
            holder.questionView.setText(question.description);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time picks the question to remove. Reloading
                    // and redrawing everything rebinds each row, so later questions are renumbered
                    // and get fresh positions.
                    PollActivity.removeQuestion(position);
                    questions = PollActivity.getQuestions();
                    notifyDataSetChanged();
                }
            });

            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only SingleCorrectQuestion items can be edited; any other Question subtype
                    // would throw ClassCastException at this cast.
                    EditPollQuestionActivity.editingQuestion = (SingleCorrectQuestion) question;
                    // Both static fields are set before the activity starts, so the editor can
                    // read them when it opens.
                    EditPollQuestionActivity.editingIndex = position;
                    Intent intent = new Intent(getContext(), EditPollQuestionActivity.class);
                    getContext().startActivity(intent);
                }
            });
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed for layout params, but attachToRoot is false because
            // RecyclerView attaches item views itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_poll_question, parent, false);
            return new QuestionViewHolder(itemView);
        }


    }
}
