/*
 * Binds Questions to navigation cards on a screen that returns the chosen question as its result.
 * Each card shows the question number, the marks and a 30-character plain-text preview, colored by
 * its answered or review state. A tap sets QuizState's navigation status to 3, returns the row
 * position under the extra "QuestionNumber" with RESULT_FIRST_USER, and finishes the activity.
 * There is no constructor, so the creator assigns questions and activity directly. activity must
 * be set before any answered or reviewed row binds and before any tap.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;

class QuizNavigationAdapter extends RecyclerView.Adapter<QuizNavigationAdapter.NavigationViewHolder>{

    /**
     * Starts empty, so the list shows no rows until the creator assigns a real list.
     */
    ArrayList<Question> questions = new ArrayList<>();
    Activity activity;

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public void onBindViewHolder(NavigationViewHolder holder, final int position) {
        final Question question = questions.get(position);
        holder.questionNumberText.setText("Q. " + question.questionNumber);
        holder.marksText.setText(question.maxMarks.toString()+" Marks");
        // Tags are removed and each &nbsp; becomes '_'. For example, "<b>Area</b> of&nbsp;circle"
        // becomes "Area of_circle".
        String des = question.description.replaceAll("\\<[^>]*>","");
        des = des.replaceAll("&nbsp;", "_");
        int endIndex = 30;
        // The preview is capped at 30 characters. Shorter text is shown whole, because Math.min
        // keeps substring in range.
        endIndex = Math.min(endIndex, des.length());
        holder.descriptionText.setText(des.substring(0, endIndex));
        // A recycled holder is returned to its inflated color and icon when the row is unanswered.
        if (!"".equals(question.getResponse())) {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorAttempted));
            holder.signImage.setImageResource(R.drawable.ic_done_black_24px);
        } else {
            holder.cardView.setCardBackgroundColor(holder.defaultCardColor);
            holder.signImage.setImageDrawable(holder.defaultSign);
        }
        // Applied after the answered check, so a reviewed question overrides both the color and
        // the icon whether it is answered or not.
        if (question.isReview){
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorReview));
            holder.signImage.setImageResource(R.mipmap.ic_pin);
        }

        // The click handler captures the position passed to this bind call.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets QuizState's navigation status to 3 before the result is returned and the
                // activity closes.
                QuizState.setNavigationStatus(3);
                Intent mIntent = new Intent();
                mIntent.putExtra("QuestionNumber",position);
                // The extra is the zero-based row position, so tapping the third row returns 2.
                activity.setResult(Activity.RESULT_FIRST_USER, mIntent);
                activity.finish();
            }
        });
    }

    @Override
    public NavigationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_navigation, parent, false);
        return new NavigationViewHolder(v);
    }

    class NavigationViewHolder extends RecyclerView.ViewHolder {

        public TextView questionNumberText;
        public TextView marksText;
        public TextView descriptionText;
        public CardView cardView;
        public ImageView signImage;
        /**
         * Read from the freshly inflated card before any bind changes it, so unanswered rows can
         * return to the layout's own color and icon.
         */
        private ColorStateList defaultCardColor;
        private Drawable defaultSign;

        public NavigationViewHolder(View itemView) {
            super(itemView);
            questionNumberText = (TextView) itemView.findViewById(R.id.que_number);
            marksText = (TextView) itemView.findViewById(R.id.marks);
            descriptionText = (TextView) itemView.findViewById(R.id.description);
            cardView = itemView.findViewById(R.id.nav_card);
            signImage = itemView.findViewById(R.id.que_sign);
            defaultCardColor = cardView.getCardBackgroundColor();
            defaultSign = signImage.getDrawable();
        }
    }
}
