/*
 * Builds the screen for one quiz question and is extended by concrete question types. setQuestion
 * must be called before the view is created. onCreateView then fills frag_question in order with
 * marks, a metadata WebView, the description WebView, an attachment thumbnail strip, the
 * subclass's extra views and, if allowed, a reason field. onViewCreated searches the app's files
 * directory for a PDF and toggles a child PDF fragment. Attachments open in overlay views owned by
 * the quiz activity, and hideFullscreen closes them. setupFabMenu rebuilds the shared floating
 * menu for this question.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.clans.fab.FloatingActionButton;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.lorretix.cse.arkenstone.safe_beta.FragPdfRenderer;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.calculator.CalculatorScreen;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Attachment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.Question;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;
import com.lorretix.cse.arkenstone.safe_v2.R;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Subclasses supply initContent and bindExtraViews; bindExtraViews runs after the attachment strip
 * is added and before the optional reason field.
 */
public abstract class BaseQuestionFragment extends Fragment {

    protected Question question;
    protected EditText reasonEditText;
    /**
     * Copied from question.time_bound_value in bindQuestion; when that value is null it keeps its
     * previous value, which starts at 0.
     */
    public int timeBound;

    HashMap<Integer, Integer> pageMarks = new HashMap<>();

    Button pdfButton;

    /**
     * Tracks whether the PDF child fragment is showing; openPdf sets it, closePdf clears it, and
     * the PDF button's click reads it to choose which to call.
     */
    boolean pdfOpen = false;

    /**
     * Builds an EditText prefilled with the saved reason, capped at question.reasonTextLength
     * characters, and appends it to frag_question below everything added before it.
     */
    private void addReasonField(View view) {
        reasonEditText = new EditText(getContext());
        reasonEditText.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        reasonEditText.setHint("Enter Reason Text");
        // The filter is set before setText, so both typing and the prefilled text are cut at the
        // limit; with a limit of 200, a 250-character saved reason shows only its first 200
        // characters.
        reasonEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(question.reasonTextLength)});
        reasonEditText.setText(question.reasonText);
        // The listener is added after setText, so prefilling does not write back to the question;
        // later edits, including the clear button's setText(""), do.
        reasonEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                question.setReasonText(reasonEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        LinearLayout questionLayout = (LinearLayout) view.findViewById(R.id.frag_question);
        questionLayout.addView(reasonEditText);
    }

    /**
     * Returns before touching the layout when no question is set, so the marks view keeps its
     * layout text.
     */
    private void bindQuestion(View view) {
        TextView marksView = view.findViewById(R.id.marks);
        if(question==null){
            return;
        }
        // Shows max marks at first and replaces them once graded; marksObtained 3 with maxMarks 5
        // formats "3/5" into marks_display.
        marksView.setText(String.format(Locale.ENGLISH, getString(R.string.marks_display), question.maxMarks.toString()));
        if (question.marksObtained != null) {
            marksView.setText(String.format(Locale.ENGLISH, getString(R.string.marks_display), question.marksObtained.toString() + "/" + question.maxMarks.toString()));
        }
        LinearLayout questionLayout = view.findViewById(R.id.frag_question);

        // The loader hands out a WebView per HTML string, and that instance may still be attached
        // to another layout; a View can have one parent only, so it is detached before addView.
        WebView wv = PrefsManager.getLoader().get(question.description);
        if (wv.getParent() != null) {
            ((ViewGroup) wv.getParent()).removeView(wv);
        }
        if(question.time_bound_value!=null){
            timeBound = question.time_bound_value;
        }
        // The hidden span holds the question id, so two questions with the same number and module
        // still produce different strings and so different loader keys.
        String key = "<span hidden>" + question.id + "</span><span style=\"color: #666; font-size: 15px;\">Roll No.: ["+ PrefsManager.getRollNumber() + "]</span><br><span style=\"color: #666; font-size: 15px;\">Question " + question.questionNumber + ".</span><br>" + question.module.description;
        WebView metadataWebView = PrefsManager.getLoader().get(key);
        if (metadataWebView.getParent() != null) {
            ((ViewGroup) metadataWebView.getParent()).removeView(metadataWebView);
        }
        // Metadata goes above the description; both are added before the attachment strip and the
        // subclass views.
        questionLayout.addView(metadataWebView);
        questionLayout.addView(wv);

        // In single mode a Chat button pushes the shared chatFragment onto the quiz_activity
        // container; addToBackStack lets Back remove it again.
        if(QuizStateMachine.isSingleMode) {
            LinearLayout chatLayout = view.findViewById(R.id.frag_chat);
            Button button = new Button(getContext());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                    ft.add(R.id.quiz_activity, QuizStateMachine.chatFragment, "chat2");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
            button.setText("Chat");
            if (button.getParent() != null) {
                ((ViewGroup) button.getParent()).removeView(button);
            }
            chatLayout.addView(button);
        }
    }

    /**
     * Falls back to the previous quiz activity when no current one is set, then hides the image
     * view and the overlay container. The video player is paused and released only if it was
     * visible.
     */
    public static void hideFullscreen() {
        Activity qa = QuizState.getQuizActivity();
        if(qa == null) {
            qa = QuizState.getPreviousQuizActivity();
        }
        ((PhotoView) qa.findViewById(R.id.full_image_view)).setVisibility(View.GONE);
        BetterVideoPlayer bvp = (BetterVideoPlayer) qa.findViewById(R.id.video_view);
        if(bvp.getVisibility() == View.VISIBLE) {
            bvp.pause();
            bvp.release();
        }
        bvp.setVisibility(View.GONE);
        qa.findViewById(R.id.fullscreen_meta).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.frag_question, container, false);
        // With no question the fragment has no view, and Android then skips onViewCreated.
        if(question==null){
            return null;
        }
        bindQuestion(view);
        LinearLayout questionLayout = (LinearLayout) view.findViewById(R.id.frag_question);


        // The close button belongs to the activity, so each question fragment sets its listener
        // again; all of them run the same static hideFullscreen.
        Button btf = getActivity().findViewById(R.id.bt_close_fullscreen);
        btf.setOnClickListener(v -> {
            hideFullscreen();
        });

        // Attachments appear in a horizontal strip 150dp tall; without meta no strip is added.
        if(question.meta != null) {
            RecyclerView rv = new RecyclerView(getContext());
            int heightIs = AppUtils.dpToPx(150);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, heightIs);
            rv.setLayoutParams(lp);
            rv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            questionLayout.addView(rv);
            QuestionImageAdapter qia = new QuestionImageAdapter(question.meta, getActivity(), view);
            rv.setAdapter(qia);

        }

        bindExtraViews(view);

        // The reason field is added only when the question allows a reason and has not been graded
        // yet.
        if(question.reasonTextLength != 0 && question.marksObtained == null) {
            addReasonField(view);
        }

        androidx.legacy.widget.Space expandableWebView = new androidx.legacy.widget.Space(getActivity());
        questionLayout.addView(expandableWebView);

        return view;
    }

    public abstract void initContent();
    public abstract void bindExtraViews(View view);

    /**
     * Logs an ONQUES entry with the question id each time the fragment becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        if (isFragmentVisible) {
            QuizLogger.log(new QuizLogger.LogEntry("QID="+question.id, QuizLogger.LogEntry.Severity.INFO, QuizLogger.LogEntry.EventType.ONQUES));
        }
    }

    /**
     * Shows one thumbnail per attachment; a tap opens that attachment in the fullscreen overlay.
     */
    class QuestionImageAdapter extends RecyclerView.Adapter<QuestionImageAdapter.ImageViewHolder> {

        ArrayList<Attachment> mediaList;
        Activity activity;
        View rootView;


        QuestionImageAdapter(ArrayList<Attachment> imageList, Activity a, View rootView) {
            this.mediaList = imageList;
            this.activity = a;
            this.rootView = rootView;
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        @Override
        public void onBindViewHolder(ImageViewHolder viewHolder, int i) {
            // The type string picks the rendering; types other than image, video or audio keep the
            // layout's default image but still open fullscreen on click.
            if(mediaList.get(i).type.equals("image")) {
                // When an offline quiz is loaded, getFullUrl is treated as a local file path,
                // otherwise as a URL for Picasso.
                if(QuizState.isOfflineQuizLoaded()) {
                    File f = new File(mediaList.get(i).getFullUrl());
                    Picasso.get().load(f).into(viewHolder.imageView);
                } else {
                    Picasso.get().load(mediaList.get(i).getFullUrl()).into(viewHolder.imageView);
                }
            } else if (mediaList.get(i).type.equals("video") || mediaList.get(i).type.equals("audio")) {
                // Video and audio get a fixed 150dp square with 2dp padding and the ic_video icon
                // instead of a loaded picture.
                int heightIs = AppUtils.dpToPx(150);
                int widthIs = AppUtils.dpToPx(150);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthIs, heightIs);
                viewHolder.imageView.setLayoutParams(lp);
                int padding = AppUtils.dpToPx(2);
                viewHolder.imageView.setPadding(padding, padding, padding, padding);
                viewHolder.imageView.setImageResource(R.drawable.ic_video);
            }
            // Captured per bind, so a recycled holder's click opens the attachment it currently
            // shows.
            Attachment atc = mediaList.get(i);
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFullscreen(atc);
                }
            });
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.card_images_question, viewGroup, false);
            return new ImageViewHolder(itemView);
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {

            public PhotoView imageView;

            public ImageViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.qimage);
            }

        }
    }

    /**
     * Removes the child PDF fragment if one sits in frag_pdf_viewer. The label and flag are reset
     * even when none is found.
     */
    public void closePdf(){
        FragmentManager fm = getChildFragmentManager();
        FragPdfRenderer fragPdfRenderer = (FragPdfRenderer) fm.findFragmentById(R.id.frag_pdf_viewer);
        if (fragPdfRenderer != null) {
            fm.beginTransaction().remove(fragPdfRenderer).commit();
        }
        pdfButton.setText("Open PDF");
        pdfOpen = false;
    }

    public void openPdf(){
        FragPdfRenderer fragPdfRenderer = FragPdfRenderer.newInstance();
        FragmentManager fm = getChildFragmentManager();
        // replace rather than add, so opening again swaps the renderer instead of stacking a
        // second one.
        fm.beginTransaction().replace(R.id.frag_pdf_viewer, fragPdfRenderer).commit();
        pdfButton.setText("Close PDF");
        pdfOpen = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        pdfButton = view.findViewById(R.id.btnOpenPdf);
        // The button appears only if some .pdf file exists anywhere under the app's internal files
        // directory.
        File pdf = findPdf(getContext().getFilesDir());
        if(pdf!=null){
            pdfButton.setVisibility(View.VISIBLE);
            pdfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pdfOpen){
                        closePdf();
                    }
                    else{
                        openPdf();
                    }
                }
            });
        }
        else{
            pdfButton.setVisibility(View.GONE);
        }
    }

    /**
     * Searches depth-first in listFiles order and returns the first file whose name ends in ".pdf"
     * (case-sensitive, so "A.PDF" is skipped). Returns null for an empty or unreadable directory,
     * where listFiles gives null.
     */
    public File findPdf(File parent){
        File[] files = parent.listFiles();
        if(files!=null && files.length>0){
            for (int i = 0; i < files.length; i++) {
                if(files[i].isDirectory()){
                    if(findPdf(files[i])!=null){
                        return findPdf(files[i]);
                    }
                }
                else{
                    if(files[i].getName().endsWith(".pdf")){
                        return files[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Must be called before onCreateView; the view code and setupFabMenu read this field.
     */
    public void setQuestion(Question question) {this.question = question;}

    /**
     * The menu is a shared singleton, so its buttons are removed and rebuilt for the current
     * question. Every click handler ends with openMenu.
     */
    public void setupFabMenu(){
        // Calculator
        QuizFloatingMenu menu = QuizFloatingMenu.INSTANCE;
        menu.removeAllButtons();
        FloatingActionButton calcButton = menu.getCalculatorButton();
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalculatorScreen.INSTANCE.showCalculator();
                QuizFloatingMenu.INSTANCE.openMenu();
            }
        });
        menu.addButton(calcButton);

        //Bookmark Toggle
        FloatingActionButton markButton = menu.getMarkReviewButton();
        // The label starts from the question's current review flag, so each fragment shows its own
        // state.
        if(question.isReview){
            markButton.setLabelText("Unmark from Review");
        }
        else{
            markButton.setLabelText("Mark for Review");
        }
        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag on the shared Question object, so the change persists after this
                // fragment's view is gone.
                question.isReview = !question.isReview;
                if(question.isReview){
                    markButton.setLabelText("Unmark from Review");
                }
                else{
                    markButton.setLabelText("Mark for Review");
                }
                QuizFloatingMenu.INSTANCE.openMenu();
            }
        });
        menu.addButton(markButton);

        // Clearing is offered even for graded questions, but reasonEditText only exists when the
        // reason field was added, so the click does nothing without that field.
        if(question.reasonTextLength != 0) {
            // Clear Reason
            FloatingActionButton clearButton = menu.getClearReasonButton();
            clearButton.setLabelText("Clear Reason Text");
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reasonEditText != null) {
                        reasonEditText.setText("");
                    }
                    QuizFloatingMenu.INSTANCE.openMenu();
                }
            });
            menu.addButton(clearButton);
        }
    }

    /**
     * Expects a current quiz activity, with no fallback to the previous one. It shows the overlay
     * and turns on the viewer that fits the type, leaving any other viewer as hideFullscreen left
     * it.
     */
    public void showFullscreen(Attachment atc) {
        Activity activity = QuizState.getQuizActivity();
        activity.findViewById(R.id.fullscreen_meta).setVisibility(View.VISIBLE);
        // Swallow touches so the views below the overlay stay inactive
        activity.findViewById(R.id.fill_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on fill_view.
                return true;
            }
        });

        PhotoView pv = (PhotoView) activity.findViewById(R.id.full_image_view);
        BetterVideoPlayer bvp = (BetterVideoPlayer) activity.findViewById(R.id.video_view);
        if(atc.type.equals("image")) {
            pv.setVisibility(View.VISIBLE);
            if(QuizState.isOfflineQuizLoaded()) {
                File f = new File(atc.getFullUrl());
                Picasso.get().load(f).into(pv);
            } else {
                Picasso.get().load(atc.getFullUrl()).into(pv);
            }
        } else if (atc.type.equals("video") || atc.type.equals("audio")) {
            bvp.setVisibility(View.VISIBLE);
            if(QuizState.isOfflineQuizLoaded()) {
                bvp.setSource(Uri.fromFile(new File(atc.getFullUrl())));
            } else {
                bvp.setSource(Uri.parse(atc.getFullUrl()));
            }
            // Playback starts as soon as the source is set, with controls hidden during play and
            // swipe gestures bound to the activity window.
            bvp.setAutoPlay(true);
            bvp.setHideControlsOnPlay(true);
            bvp.enableSwipeGestures(activity.getWindow());
        }
    }
}
