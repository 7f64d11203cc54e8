package com.lorretix.cse.arkenstone.safe_beta.quiz.statistics;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_v2.R;

import im.dacer.androidcharts.PieView;
import im.dacer.androidcharts.PieHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists per-question quiz statistics; tapping a row opens a dialog with its counts and a pie chart
 * of chosen options.
 */
public class QuestionStatAdapter extends RecyclerView.Adapter<QuestionStatAdapter.QuestionViewHolder>{

    ArrayList<QuestionStatistic>items;
    Context context;
    public QuestionStatAdapter(ArrayList<QuestionStatistic>items,Context context)
    {
        this.items=items;
        this.context=context;
    }
    /**
     * Builds and shows a modal dialog for one question; only the cancel text closes it, because
     * cancelable is false.
     */
    private void showQuestionDetails(QuestionStatistic question,View view)
    {
        final Dialog dialog = new Dialog(view.getContext());
        dialog.setContentView(R.layout.question_state_description);
        // The layout width is set after setContentView, so the dialog spans the screen width and
        // wraps its content height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        dialog.findViewById(R.id.cancel_text).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        ((TextView) dialog.findViewById(R.id.QuestionNumber)).setText("Question : " + question.getQuestionNumber());
        ((TextView) dialog.findViewById(R.id.question_type)).setText("Question Type : " + question.getQuestionType().replace('_', ' '));
        ((TextView) dialog.findViewById(R.id.right_student)).setText("Correct : " + question.getRightStudents());
        ((TextView) dialog.findViewById(R.id.wrong_student)).setText("Wrong : " + question.getWrongStudents());
        ((TextView) dialog.findViewById(R.id.no_response)).setText("No response : " + question.getNoResponse());

        TextView chartTitle=(TextView) dialog.findViewById(R.id.chart_title);
        TextView correctAnswerText=(TextView) dialog.findViewById(R.id.correctans);
        final TextView selectedPieBlock=(TextView) dialog.findViewById(R.id.selected_pie_block);

        // The chart title and correct-answer line depend on the question type; image_answer
        // questions show no correct answer.
        if(question.getQuestionType().compareTo("single_choice")==0)
        {
            chartTitle.setText("Options ID");
            correctAnswerText.setText("Correct option : "+question.getAnswer());
        }
        else if(question.getQuestionType().compareTo("image_answer")==0)
        {
            chartTitle.setText("Marks obtained");
        }
        else
        {
            chartTitle.setText("Responses");
            correctAnswerText.setText("Correct response : "+question.getAnswer());
        }

        // The total counts only right and wrong students, so no-response students are left out of
        // every percentage.
        float total = 0;

        // A count that is not an integer adds nothing to the total instead of failing the dialog.
        try {
            total += Integer.parseInt(question.getRightStudents());
        } catch (Exception e) {

        }

        try {
            total += Integer.parseInt(question.getWrongStudents());
        } catch (Exception e) {

        }

        PieView pieView = (PieView) dialog.findViewById(R.id.pie_view);

        // With no right or wrong answers there is nothing to divide by, so the chart and its label
        // are hidden.
        if (total == 0) {

            chartTitle.setText("No data found for PIE chart.");
            selectedPieBlock.setVisibility(View.GONE);
            pieView.setVisibility(View.GONE);

        } else {
            JSONObject optionsMap = question.getOptionChosenCount();
            Iterator<String> keys = optionsMap.keys();

            final ArrayList<String> labels = new ArrayList<>();


            final ArrayList<PieHelper> items = new ArrayList<>();

            try {
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each option's share is its count over the answered total, for example 3 of
                    // 12 gives 25.00%.
                    float percent = (float) (optionsMap.getDouble(key) / total) * 100;

                    // Labels and slices are added in the same order, so a slice position indexes
                    // its label.
                    labels.add(key + " " + String.format("%.2f", percent) + "%");
                    items.add(new PieHelper(percent));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            pieView.setDate(items);

            // A position of -1 falls back to the first label.
            pieView.setOnPieClickListener(new PieView.OnPieClickListener() {
                @Override
                public void onPieClick(int position) {

                    if (position != -1) {
                        selectedPieBlock.setText(labels.get(position));
                    } else {
                        selectedPieBlock.setText(labels.get(0));
                    }


                }
            });

            // This assumes the options map has at least one key; an empty map makes get(0) throw.
            selectedPieBlock.setText(labels.get(0));

            pieView.selectedPie(0);
        }
        dialog.show();
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        if(items!=null)
            return items.size();
        else return 0;
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {

        QuestionStatistic question=items.get(position);
        holder.bindQuestion(question);
        // The click handler is set again on every bind, so a recycled row opens the question bound
        // to it now.
        holder.itemView.setOnClickListener(view ->
                showQuestionDetails(question,view));

    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        //inflate layout
        View v= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragmentlistitem,parent,false);
        return new QuestionViewHolder(v);
    }

    class QuestionViewHolder extends RecyclerView.ViewHolder
    {
        TextView queNumberText;
        TextView marksText;
        TextView descriptionText;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            queNumberText=itemView.findViewById(R.id.que_number);
            marksText=itemView.findViewById(R.id.marks);
            descriptionText=itemView.findViewById(R.id.description);
        }
        private void bindQuestion(QuestionStatistic questionStatistic){
            try {
                queNumberText.setText("Q. "+questionStatistic.getQuestionNumber());
                marksText.setText(questionStatistic.getMarks()+" Marks");
                descriptionText.setText(questionStatistic.getQuestionPreview());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
