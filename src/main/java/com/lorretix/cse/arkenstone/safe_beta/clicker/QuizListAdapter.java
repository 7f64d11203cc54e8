/*
 * Shows a list of Quiz rows in a RecyclerView and passes a tapped quiz to a QuizSelectListener.
 * The list reference is swapped whole through setQuizzes, which redraws every row. Each row's
 * ViewHolder fills its text views and click listener from the quiz at its position.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;

public class QuizListAdapter extends RecyclerView.Adapter<QuizListAdapter.ViewHolder> {
  private final QuizSelectListener listener;
  /**
   * Holds the caller's list itself, so later changes the caller makes to it show up only after a
   * notify call.
   */
  private ArrayList<Quiz> quizzes;

  public QuizListAdapter(ArrayList<Quiz> quizzes, QuizSelectListener listener) {
    this.quizzes = quizzes;
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return quizzes.size();
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    holder.bind(quizzes.get(position), listener);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quiz_list, parent, false);

    return new ViewHolder(view);
  }

  /**
   * notifyDataSetChanged rebinds every visible row, since no per-item differences are computed.
   */
  public void setQuizzes(ArrayList<Quiz> quizzes) {
    this.quizzes = quizzes;
    notifyDataSetChanged();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.tv_quiz_id)
    TextView quizIdTv;
    @BindView(R.id.tv_quiz_description)
    TextView quizDescTv;
    @BindView(R.id.tv_quiz_remaining_duration)
    TextView quizDurationTv;
    @BindView(R.id.tv_submission_status)
    TextView submissionStatusTv;

    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView); // view binder
    }

    /**
     * The click listener is set again on each bind because holders are recycled; each listener
     * captures the quiz for the current position.
     */
    public void bind(final Quiz quiz, final QuizSelectListener listener) {

      quizIdTv.setText(quiz.getQuizIdText());
      quizDescTv.setText(quiz.getDescription());
      quizDurationTv.setText(quiz.getTimeRemainingText());
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onQuizSelected(quiz);
        }
      });

      // Both branches are needed because a recycled holder keeps the visibility left by its
      // previous quiz; INVISIBLE keeps the row height steady.
      if (quiz.isClosed()) {
        submissionStatusTv.setVisibility(View.VISIBLE);
      } else {
        submissionStatusTv.setVisibility(View.INVISIBLE);
      }
    }
  }
}
