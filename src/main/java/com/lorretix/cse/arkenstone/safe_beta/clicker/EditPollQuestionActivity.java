/*
 * Creates or edits one poll question, a SingleCorrectQuestion with a description and a list of
 * option strings, and writes it into PollActivity's static question list. Callers choose the mode
 * through two static fields: with editingQuestion null the result is appended, otherwise it
 * replaces the entry at editingIndex. Options are collected in a RecyclerView adapter. Back, save
 * and cancel all reset both static fields, so the next launch starts in create mode.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.SingleCorrectQuestion;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;

public class EditPollQuestionActivity extends AppCompatActivity {

    /**
     * Set by the caller before launching; null means a new question is being created.
     */
    static SingleCorrectQuestion editingQuestion = null;
    /**
     * Position in PollActivity's list to replace; -1 when nothing is being edited.
     */
    static int editingIndex = -1;

    Button savePollButton, cancelPollButton;
    EditText questionEditText, optionEditText;
    RecyclerView optionsRecycler;
    PollOptionAdapter optionsAdapter;
    View addOptionLayout;

    @Override
    public void onBackPressed() {
        editingQuestion = null;
        editingIndex = -1;
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_poll_question);
        this.setTitle("Edit Question");
        savePollButton = (Button) findViewById(R.id.save_poll_que);
        cancelPollButton = (Button) findViewById(R.id.cancel_poll_que);
        questionEditText = (EditText) findViewById(R.id.et_poll_que);
        optionEditText = (EditText) findViewById(R.id.et_option);
        optionsRecycler = (RecyclerView) findViewById(R.id.rv_options);
        addOptionLayout = findViewById(R.id.layout_add_option);

        optionsAdapter = new PollOptionAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        optionsRecycler.setLayoutManager(linearLayoutManager);
        optionsRecycler.setAdapter(optionsAdapter);

        addOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty text is rejected with an error; anything else, including spaces
                // alone, becomes an option.
                if(!optionEditText.getText().toString().equals("")){
                    optionsAdapter.addOption(optionEditText.getText().toString());
                    optionEditText.setText("");
                }else{
                    optionEditText.setError("Enter Something");
                }
            }
        });
        savePollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text still in the option box is added as a last option before saving, so an
                // option that was typed but not added is kept.
                if(!optionEditText.getText().toString().equals("")){
                    optionsAdapter.addOption(optionEditText.getText().toString());
                    optionEditText.setText("");
                }
                // buildQuestion runs after that final option has been added, so the option is part
                // of the saved question.
                if(editingQuestion==null){
                    PollActivity.addQuestion(buildQuestion());
                }else{
                    PollActivity.replaceQuestion(editingIndex,buildQuestion());
                }
                editingQuestion = null;
                editingIndex = -1;
                EditPollQuestionActivity.this.finish();
            }
        });
        cancelPollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingQuestion = null;
                editingIndex = -1;
                EditPollQuestionActivity.this.finish();
            }
        });

        // When editing, the description and the existing options are filled in once the adapter is
        // attached.
        if (editingQuestion != null) {
            questionEditText.setText(editingQuestion.description);
            for(String option: editingQuestion.options){
                optionsAdapter.addOption(option);
            }
        }
    }

    /**
     * The question takes the adapter's own options list object rather than a copy.
     */
    public Question buildQuestion() {
        SingleCorrectQuestion question = new SingleCorrectQuestion();
        question.description = questionEditText.getText().toString();
        question.options = optionsAdapter.options;
        return question;
    }

    /**
     * Holds the options in insertion order; each change redraws every row through
     * notifyDataSetChanged.
     */
    class PollOptionAdapter extends RecyclerView.Adapter<PollOptionAdapter.PollOptionViewHolder> {

        ArrayList<String> options = new ArrayList<>();

        @Override
        public int getItemCount() {
            return options.size();
        }

        public void addOption(String option) {
            options.add(option);
            PollOptionAdapter.this.notifyDataSetChanged();
        }

        public void removeOption(int position) {
            options.remove(position);
            PollOptionAdapter.this.notifyDataSetChanged();
        }

        /**
         * The delete listener captures the position at bind time. Every add or remove calls
         * notifyDataSetChanged, so all rows are rebound and the captured positions stay current;
         * for example, deleting row 0 of [a, b, c] leaves [b, c] bound at positions 0 and 1.
         */
        @Override
        public void onBindViewHolder(PollOptionViewHolder holder, final int position) {
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeOption(position);
                }
            });
            holder.titleText.setText(options.get(position));
        }

        @Override
        public PollOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_poll_option, parent, false);
            PollOptionViewHolder holder = new PollOptionViewHolder(view);
            return holder;
        }

        public class PollOptionViewHolder extends RecyclerView.ViewHolder {

            TextView titleText;
            ImageView deleteIcon;

            public PollOptionViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.tv_poll_options);
                deleteIcon = (ImageView) itemView.findViewById(R.id.del_poll);
            }
        }
    }
}
