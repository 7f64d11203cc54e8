/*
 * Binds each Question to a navigation card that shows its number, its marks, a 30-character
 * plain-text preview of its description, and a color and icon for its state. Tapping a row reports
 * its position to the OnQuestionSelectedListener given at construction. Review state takes
 * precedence over answered state. A separate small status image appears only when the question's
 * flag is set. Rows are inflated from card_navigation, and QuestionViewHolder caches their child
 * views.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;

public class QuestionNavigationAdapter extends RecyclerView.Adapter<QuestionNavigationAdapter.QuestionViewHolder> {

    private final QuestionListFragment.OnQuestionSelectedListener listener;
    /**
     * Holds the list reference passed to the constructor, so getItemCount and binding read
     * whatever that list contains at the time.
     */
    ArrayList<Question> questions = new ArrayList<>();

    public QuestionNavigationAdapter(ArrayList<Question> questions, QuestionListFragment.OnQuestionSelectedListener listener) {
        this.questions = questions;
        this.listener = listener;
    }

    /**
     * Forwards the position captured when the row was bound straight to the listener.
     */
    private void onItemClicked(int position, View v) {
        listener.onQuestionSelected(position);
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, final int position) {
        final Question question = questions.get(position);
        holder.questionNumberText.setText("Q. " + question.questionNumber);
        holder.marksText.setText(question.maxMarks.toString() + " Marks");
        // The regex removes everything from a '<' to the next '>', and then each &nbsp; becomes
        // '_'; other entities stay as written. For example, "<p>Find&nbsp;x</p>" becomes "Find_x".
        String des = question.description.replaceAll("\\<[^>]*>", "");
        des = des.replaceAll("&nbsp;", "_");
        // Math.min keeps substring in range: a 45-character description shows its first 30
        // characters, while a 12-character one shows all 12.
        int endIndex = 30;
        endIndex = Math.min(endIndex, des.length());
        holder.descriptionText.setText(des.substring(0, endIndex));

        // A question marked for review gets the review color and pin even if it has a response.
        // Every branch sets both the color and the icon, so a recycled holder never keeps the
        // previous row's look.
        if (question.isReview){
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(SafeApplication.getAppContext(), R.color.colorReview));
            holder.signImage.setImageResource(R.mipmap.ic_pin);
        }
        else{
            // An empty-string response counts as unanswered. The card is reset to white, and
            // setImageResource(0) clears the icon.
            if (!question.getResponse().equals("")) {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(SafeApplication.getAppContext(), R.color.colorAttempted));
                holder.signImage.setImageResource(R.drawable.ic_done_black_24px);
            } else {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(SafeApplication.getAppContext(), R.color.white));
                holder.signImage.setImageResource(0);
            }
        }

        // Both branches set messageImage, with 0 clearing it, so a recycled row does not keep
        // another row's status dot.
        if (question.flag)
            holder.messageImage.setImageResource(R.drawable.circular_status_green);
        else
            holder.messageImage.setImageResource(0);

        //set view click listener
        holder.itemView.setOnClickListener(v -> onItemClicked(position, v));
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_navigation, parent, false);
        return new QuestionViewHolder(v);
    }

    /**
     * Looks up the card's child views once per inflated row, so that binding does not repeat the
     * findViewById calls.
     */
    class QuestionViewHolder extends RecyclerView.ViewHolder {

        public TextView questionNumberText;
        public TextView marksText;
        public TextView descriptionText;
        public CardView cardView;
        public ImageView signImage;
        public ImageView messageImage;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            questionNumberText = itemView.findViewById(R.id.que_number);
            marksText = itemView.findViewById(R.id.marks);
            descriptionText = itemView.findViewById(R.id.description);
            cardView = itemView.findViewById(R.id.nav_card);
            signImage = itemView.findViewById(R.id.que_sign);
            messageImage = itemView.findViewById(R.id.que_msg);
        }
    }
}
