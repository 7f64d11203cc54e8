/*
 * Shows offline quiz items in a RecyclerView, one row per item, with a text filter over quiz id
 * and description. The adapter keeps two lists: allItems is the full source and displayedItems is
 * what the rows read. They are the same object until a non-empty filter puts a new list in
 * displayedItems. ViewHolder.bind fills each row and picks the button label from the item's
 * status, and performAction later maps that label to a listener call, so the label decides the
 * action. setItems and addItems notify the view after changing the lists; sortItems does not.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OfflineQuizListAdapter extends
        RecyclerView.Adapter<OfflineQuizListAdapter.ViewHolder>
        implements Filterable {
    private ArrayList<OfflineQuizItem> allItems;
    private ArrayList<OfflineQuizItem> displayedItems;

    /**
     * One listener is handed to every row in bind and receives all row actions.
     */
    private final OfflineQuizListener actionListener;

    public static class ViewHolder extends
            RecyclerView.ViewHolder {
        @BindView(R.id.tv_quiz_id)
        TextView quizIdTv;

        @BindView(R.id.tv_quiz_description)
        TextView quizDescTv;

        @BindView(R.id.tv_quiz_remaining_duration)
        TextView quizDurationTv;

        @BindView(R.id.tv_submission_status)
        TextView submissionStatusTv;

        @BindView(R.id.start_button)
        Button startButton;

        @BindView(R.id.cl_offline_quiz_item)
        ConstraintLayout cl_offline_quiz_item;

        @BindView(R.id.tv_submission_image_pending)
        TextView tv_submission_image_pending;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Reads the button's current text rather than the item's status, so the label chosen in
         * bind selects the callback. Start calls onItemStarted, Submit calls onItemDownloaded,
         * Download calls onStatusChanged with in-progress, and Manage calls onItemRemoved. Any
         * other text does nothing.
         */
        private void performAction(
                OfflineQuizListener actionListener,
                OfflineQuizItem quiz,
                View v) {
            String action = startButton.getText().toString();
            switch (action) {
                case "Start":
                    actionListener.onItemStarted(quiz);
                    break;
                case "Submit":
                    actionListener.onItemDownloaded(quiz);
                    break;
                case "Download":
                    actionListener.onStatusChanged(quiz, "in-progress");
                    break;
                case "Manage":
                    actionListener.onItemRemoved(quiz);
                    break;
            }
        }

        public void bind(OfflineQuizItem quiz, OfflineQuizListener actionListener) {
            quizIdTv.setText(quiz.getSafeUuid());
            quizDescTv.setText(quiz.getDescription());
            quizDurationTv.setText(quiz.getDurationText());
            submissionStatusTv.setText(quiz.getStatus());
            // Both branches set a colour, so a recycled row never keeps the previous item's
            // background.
            if (quiz.isClassroomEntry()) {
                cl_offline_quiz_item.setBackgroundColor(SafeApplication.getAppContext().getResources().getColor( R.color.light_yellow_matte ));
            }
            else {
                cl_offline_quiz_item.setBackgroundColor(SafeApplication.getAppContext().getResources().getColor( R.color.beta_color ));
            }

            // The stored image map is keyed by quiz id and current username, and only the value
            // sent counts as uploaded. Example: five entries with three sent show "2/5 Images
            // left". A map where all entries are sent, an empty map, or no map hides the label.
            Map<String, String> imageMap = PrefUtils.getStringMap( PrefUtils.imagesKey(quiz.getId(), PrefUtils.getUsername()));
            if(imageMap!=null) {
                int sent=0;
                int total=0;
                for(Map.Entry<String, String> entry: imageMap.entrySet()) {
                    total++;
                    if(entry.getValue().equals( "sent"))
                        sent++;
                }
                if(sent!=total) {
                    tv_submission_image_pending.setVisibility( View.VISIBLE );
                    tv_submission_image_pending.setText( (total-sent)+"/"+total+" Images left" );
                }
                else {
                    tv_submission_image_pending.setVisibility( View.GONE );
                }
            }
            else {
                tv_submission_image_pending.setVisibility( View.GONE );
            }

            // Picks the button label and status colour from the status. Pending submission and
            // answer stored share Submit, and downloaded or submitted show Manage only for
            // instructors. A status not listed leaves the label and colour unchanged.
            switch (quiz.getStatus()) {
                case "Download Now":
                    startButton.setText("Download");
                    submissionStatusTv.setTextColor(0xFF0000FF);
                    break;
                case "pending submission":
                case "answer stored":
                    startButton.setText("Submit");
                    submissionStatusTv.setTextColor(0xFFFF0000);
                    break;
                case "attempting":
                    startButton.setText("Start");
                    submissionStatusTv.setTextColor(0xFFFF0000);
                    break;
                case "downloaded":
                case "submitted":
                    if (quiz.isInstructor())
                        startButton.setText("Manage");
                    else
                        startButton.setText("Start");
                    submissionStatusTv.setTextColor(0xFF5D9451);
                    break;
            }

            // One listener goes on both the button and the whole row, so a tap on either runs the
            // same action. It is set again on every bind, so it captures the quiz now shown in the
            // row.
            View.OnClickListener onClickListener = v -> performAction(actionListener, quiz, v);
            startButton.setOnClickListener(onClickListener);
            itemView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Written by the filter's background step and passed to publishResults through FilterResults.
     */
    ArrayList<OfflineQuizItem> filteredItems;

    /**
     * Both fields hold the caller's list itself, so addItems appends to that same list.
     */
    public OfflineQuizListAdapter(ArrayList<OfflineQuizItem> quizItems,
            OfflineQuizListener actionListener) {
        allItems = quizItems;
        displayedItems = quizItems;
        this.actionListener = actionListener;
    }

    @Override
    public void onBindViewHolder(
            OfflineQuizListAdapter.ViewHolder holder, int position) {
        // The content description is the quiz id followed by "quiz", which ties each row to its
        // item.
        holder.itemView.setContentDescription(displayedItems.get(position).getId() + "quiz");
        holder.bind(displayedItems.get(position), actionListener);
    }

    @NonNull
    @Override
    public OfflineQuizListAdapter.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_quiz_list, parent, false);
        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    /**
     * Orders by status rank, with attempting first and submitted last, and by newest published
     * time within the same rank. A status missing from the map throws when the null Integer is
     * unboxed.
     */
    public void sortItems() {
        // Sorts displayedItems in place. Unfiltered, that is also allItems; after a filter, only
        // the subset is reordered. Within a rank, comparing item2 before item1 gives newest first:
        // published times 100 and 200 put the 200 item first.
        Collections.sort(displayedItems, (item1, item2) -> {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("attempting", 1);
            map.put("pending submission", 2);
            map.put("answer stored", 2);
            map.put("Download Now", 3);
            map.put("downloaded", 4);
            map.put("submitted", 5);
            int v1 = map.get(item1.getStatus());
            int v2 = map.get(item2.getStatus());
            if (v1 == v2)
                return Long.compare(item2.getPublishedTime(), item1.getPublishedTime());
            return (v1 < v2) ? -1 : 1;
        });
    }

    /**
     * Replaces both lists with the new one, so any filter result is dropped until the filter runs
     * again.
     */
    public void setItems(ArrayList<OfflineQuizItem> newItems) {
        allItems = newItems;
        displayedItems = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence sequence) {
                // An empty query restores allItems itself. Otherwise an item is kept when its id
                // or description contains the query, ignoring case. For query AB, the ids ab12 and
                // xAbx both match.
                if (sequence.toString().isEmpty()) {
                    filteredItems = allItems;
                } else {
                    ArrayList<OfflineQuizItem> list = new ArrayList<>();
                    for (OfflineQuizItem offlineQuizItem : allItems) {
                        if (offlineQuizItem.getId().toLowerCase()
                                .contains(sequence.toString().toLowerCase()) ||
                                offlineQuizItem.getDescription().toLowerCase()
                                        .contains(sequence.toString().toLowerCase())) {
                            list.add(offlineQuizItem);
                        }
                    }
                    filteredItems = list;
                }
                FilterResults results = new FilterResults();
                results.values = filteredItems;
                return results;
            }

            @Override
            protected void publishResults(
                    CharSequence sequence, FilterResults filterResults) {
                // Assigns the filtered list on the UI thread; later calls to addItems add to both
                // lists.
                displayedItems = (ArrayList<OfflineQuizItem>)filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Adds only items that are not already listed, based on equals, and marks each added item as
     * not yet downloaded. Items already present keep their status.
     */
    public void addItems(ArrayList<OfflineQuizItem> quizItems) {
        for (OfflineQuizItem item: quizItems) {
            if(!allItems.contains(item)) {
                item.setStatus("Download Now");
                allItems.add(item);
                // With no filter active the two fields are one list, and a second add would put
                // the item in twice.
                if (displayedItems != allItems)
                    displayedItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the displayed list, which is the filtered subset while a filter is active.
     */
    public ArrayList<OfflineQuizItem> getItems() {
        return displayedItems;
    }
}
