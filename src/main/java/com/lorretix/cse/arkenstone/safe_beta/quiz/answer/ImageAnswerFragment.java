/*
 * Shows and collects photo answers for an image question, in one of two modes chosen in
 * bindExtraViews. For a live question, tapping the thumbnail opens the camera, and optional
 * controls (shown only when the "persistent_mode" preference is on) draw a random drawable at a
 * typed size. For a past submission, the rubrics and comments are shown, and each submitted image
 * is fetched into external storage. Both modes feed the same imagePaths list into a horizontal
 * RecyclerView, and addImage and removeImage keep that list, the comma-separated response and a
 * preference map in step. Downloads run as a loop: scheduleDownload posts ensureImageDownloaded to
 * handler h, which starts an HttpClient.ImageUploadTask with this fragment as callback;
 * onUploadResult then saves the body on a new thread, which either refreshes the preview on the
 * main looper or schedules another try.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.answer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.clans.fab.FloatingActionButton;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.ImageUploadCallback;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.FileUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.camera.CameraController;
import com.lorretix.cse.arkenstone.safe_beta.camera.ImageEditor;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizActivity;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizFloatingMenu;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizLogger;
import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_beta.quiz.question.model.types.ImageQuestion;
import com.lorretix.cse.arkenstone.safe_v2.R;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ImageAnswerFragment extends BaseQuestionFragment implements ImageUploadCallback {
    TextView hintView;
    /**
     * The question cast to ImageQuestion in bindExtraViews; almost every other method reads it, so
     * bindExtraViews must run first.
     */
    ImageQuestion response;
    /**
     * Created in bindExtraViews, so scheduleDownload can only be used after that call.
     */
    Handler h;
    /**
     * Read once when the fragment is constructed; used for the dialogShowing flag and for the
     * focused view in hideKeyboard.
     */
    QuizActivity qa = QuizState.getQuizActivity();
    private LinearLayout imageControlsLayout;
    private Button createButton;
    private EditText heightInput;
    private EditText widthInput;

    ImageAdapter imageAdapter;

    /**
     * The same list instance is handed to ImageAdapter, so changing it and calling
     * notifyDataSetChanged updates the list. Live entries are internal file names; past-submission
     * entries are paths under keyPrevSubmissionData.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    ImageView thumbnailView;

    @Override
    public void initContent() {

    }

    @Override
    public TimeTracker getTracker() {
        return null;
    }

    /**
     * The body is copied on a new thread so the stream is not read on the caller's thread;
     * statusCode is not examined here.
     */
    @Override
    public void onUploadResult(String imagePath, Response response, Integer statusCode) {
        new Thread(() -> saveDownloadedImage(imagePath, response)).start();
    }

    @Override
    public void bindExtraViews(View view) {
        response = (ImageQuestion) question;

        LinearLayout frag_answer_explanation = (LinearLayout) view.findViewById(R.id.frag_answer_explanation);

        // The explanation WebView comes from a shared loader and may still sit in another layout;
        // a View can have only one parent, so it is detached before being added.
        if (response.answer_explanation != null) {
            WebView webView = PrefsManager.getLoader().get(response.answer_explanation);
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            if (response.answers != null) {
                frag_answer_explanation.addView(webView);
            }
        }
        // The no-argument Handler binds to the looper of the thread running bindExtraViews, and
        // every scheduled download check runs on that thread.
        h = new Handler();
        LinearLayout frag_question = view.findViewById(R.id.frag_question);



        LinearLayout l = new LinearLayout(getContext());
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        l.setGravity(Gravity.CENTER_HORIZONTAL);

        // Live question: build camera and create controls. The else branch shows a past, read-only
        // submission.
        if (!response.isPreviousSubmission()) {
            // 100 dp converted to pixels, for example 200 px at density 2.0. Inputs, button and
            // thumbnail all use this square size.
            int imgDimens = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            int widthDimens = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

            thumbnailView = new ImageView(getContext());

            createButton = new Button(getContext());
            imageControlsLayout = new LinearLayout(getContext());
            widthInput = new EditText(getContext());
            widthInput.setLayoutParams(new LinearLayout.LayoutParams(widthDimens, imgDimens));
            widthInput.setHint("Width");
            heightInput = new EditText(getContext());
            heightInput.setHint("Height");
            heightInput.setLayoutParams(new LinearLayout.LayoutParams(widthDimens, imgDimens));
            widthInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            heightInput.setInputType(InputType.TYPE_CLASS_NUMBER);

            imageControlsLayout.addView(createButton);
            imageControlsLayout.addView(widthInput);
            imageControlsLayout.addView(heightInput);
            thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(widthDimens, imgDimens));
            createButton.setLayoutParams(new LinearLayout.LayoutParams(widthDimens, imgDimens));
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnailView.setContentDescription("Thumbnail of Original image");
            thumbnailView.setImageResource(R.drawable.ic_camera_icon);

            createButton.setText("Create Image");
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hasBothDimensions()) {
                        saveScaledImage();
                    }
                }
            });

            thumbnailView.setOnClickListener((function) -> onThumbnailClick(function));

            hintView = new TextView(getContext());
            hintView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            hintView.setText("Take one or more SNAPs");
            l.addView(thumbnailView);

            SharedPreferences defaultSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            // The create-image controls appear only when this preference is true; it defaults to
            // false.
            Boolean syncImages = defaultSharedPreferences.getBoolean("persistent_mode", false);
            if(syncImages){
                l.addView(imageControlsLayout);
            }

            l.addView(hintView);
            // Restores earlier images from the saved response, e.g. "a.jpg,b.jpg" gives two
            // entries. The empty check matters because "".split(",") yields one empty string,
            // which would add a blank item.
            if (!response.getResponse().equals(""))
                imagePaths.addAll(Arrays.asList(response.getResponse().split(",")));
        } else {

            TextView rubricsText = new TextView(getContext());
            rubricsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            if (response.rubrics == null || response.rubrics.length() == 0) {
                // A missing rubric is replaced on the model itself, so later reads of rubrics see
                // "not available" too.
                response.rubrics = "not available";
            }
            rubricsText.setText(
                      Html.fromHtml(
                            "<span style=\"color:black\">  <b>" + "<u>" + "Rubrics:" + "</u>" + "</b> " + response.rubrics
                    )
            );
            l.addView(rubricsText);

            if (response.comments != null && response.comments.length() > 0) {
                TextView commentsText = new TextView(getContext());
                commentsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                commentsText.setText(
                        Html.fromHtml(
                                "<span style=\"color:black\"> " + "<b>" + "<u>" + "Comments:" + "</u>" + "</b> " + response.comments
                        )
                );
                l.addView(commentsText);
            }

            if (response.submittedResponse != null) {
                // Each submitted URL gives its file name after the last "/", e.g. ".../x/img1.jpg"
                // becomes keyPrevSubmissionData + "/img1.jpg". The first download check is delayed
                // 10 seconds, and the path is listed right away with a placeholder preview.
                for (String path : response.submittedResponse) {
                    String[] pathSplits = path.split("/");
                    String filename = pathSplits[pathSplits.length - 1];
                    FileUtils.getOrCreateExternalDir(AppConstants.keyPrevSubmissionData);
                    scheduleDownload(10, AppConstants.keyPrevSubmissionData + "/" + filename);
                    imagePaths.add(AppConstants.keyPrevSubmissionData + "/" + filename);
                }
            }
        }

        RecyclerView recyclerView = new RecyclerView(getContext());
        // 150 dp tall strip holding the image cards side by side.
        int height = AppUtils.dpToPx(150);
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height));
        recyclerView.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        l.addView(recyclerView);
        imageAdapter = new ImageAdapter(imagePaths);
        recyclerView.setAdapter(imageAdapter);

        frag_question.addView(l);
    }

    private boolean hasBothDimensions() {
        // Create is ignored until both width and height fields hold some text.
        return !TextUtils.isEmpty(widthInput.getText()) && !TextUtils.isEmpty(heightInput.getText());
    }

    /**
     * Builds a placeholder image from a random drawable at the requested size, saves it as a JPEG
     * in internal storage, and appends it to the response. If the bitmap cannot be created,
     * nothing is saved or appended.
     */
    private void saveScaledImage() {
        Drawable drawable = pickRandomDrawable();
        Bitmap bitmap = null;
        try {
            // A bitmap of the drawable's own size is scaled to the typed size, e.g. 50x50 to width
            // 200 and height 100 uses factors 4.0 and 2.0. The drawable is then drawn across the
            // whole scaled canvas. A non-numeric entry throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it is caught, leaving bitmap null.
            bitmap = scaleBitmap(Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888), Integer.parseInt(widthInput.getText().toString()), Integer.parseInt(heightInput.getText().toString()));
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            return;
        }

        // Seconds since the epoch, appended right after the question id with no separator, e.g. id
        // 7 and time 1234 give "<quiz>_<user>_71234.jpg".
        String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        String fileName = QuizState.getQuizId() + "_" + PrefsManager.getCachedUsername() + "_" + getResponse().getId() + timestamp + ".jpg";
        File file = FileUtils.getInternalFile(fileName);
        try {
            Log.d("Exist", String.valueOf(file.exists()));
            // A file with the same name, from a second create in the same second, is deleted and
            // overwritten.
            if (file.exists()) {
                Log.d("Deleted", String.valueOf(file.delete()));
            }
            file.createNewFile();
            try (FileOutputStream ostream = new FileOutputStream(file)) {
                // 100 means best quality, the lower you go, the stronger the compression
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                ostream.flush();
            }

        } catch (Exception e) {
            Logger.logDebug(Logger.getCallerLocation(), e.getMessage());
            Log.d("Imagesaveerror", e.toString());
            // On any write failure the response and the list stay unchanged.
            return;
        }

        // Appends to the comma-separated response, e.g. "a.jpg" plus "b.jpg" becomes
        // "a.jpg,b.jpg".
        String prevResponse = getResponse().getResponse();
        if (prevResponse.equals("")) {
            prevResponse = fileName;
        } else {
            prevResponse += "," + fileName;
        }
        getResponse().submitResponse(prevResponse);
        addImage(fileName);
    }

    private Drawable pickRandomDrawable() {
        // Picks one entry of images_list with equal chance; the resource id is read before
        // recycle, since a recycled TypedArray must not be used.
        TypedArray images = getResources().obtainTypedArray(R.array.images_list);
        Random random = new Random();
        int idx = random.nextInt(images.length());
        int res = images.getResourceId(idx, 0);
        images.recycle();
        return getResources().getDrawable(res);
    }

    /**
     * Stretches src by target/original on each axis, so the aspect ratio follows the typed size.
     * src is recycled, so callers must not use it afterwards.
     */
    private Bitmap scaleBitmap(Bitmap src, int width, int height) {
        int originalWidth = src.getWidth();
        int originalHeight = src.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(
                (float) width / originalWidth,
                (float) height / originalHeight
        );
        Bitmap scaled = Bitmap.createBitmap(src, 0, 0, originalWidth, originalHeight, matrix, false);
        src.recycle();
        return scaled;
    }

    private void refreshPreview(String path) {
        // Touches views, so it must run on the main thread; saveDownloadedImage posts it there.
        imageAdapter.refreshItem(path);
    }

    /**
     * Runs on the thread started by onUploadResult. Try-with-resources closes both body and file
     * stream on every path.
     */
    private void saveDownloadedImage(String path, Response response) {
        File output = FileUtils.getExternalFile(path);
        try (ResponseBody body = response.body();
             FileOutputStream fileOutputStream = new FileOutputStream(output)) {

            InputStream inputStream = body.byteStream();
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

            fileOutputStream.flush();

            // Only after the whole file is written is the preview reloaded, on the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                refreshPreview(path);
            });

        } catch (Exception ex) {
            // A partial file is removed so the existence and length check in ensureImageDownloaded
            // still sees it as missing; a retry follows in 10 seconds.
            if (output.exists()) {
                output.delete();
            }
            ex.printStackTrace();
            scheduleDownload(10, path);
        }
    }

    /**
     * Maps a local path back to its URL and fetches only when the file is missing or empty, so
     * repeated checks do nothing once the image is on disk.
     */
    private void ensureImageDownloaded(String path) {
        String filename = path.replace(AppConstants.keyPrevSubmissionData + "/", "");
        String uri = null;
        // Matches by substring; if several URLs contain the name, the last one wins. With no
        // match, nothing is fetched and no retry is scheduled.
        for (String r : response.submittedResponse) {
            if (r.contains(filename)) {
                uri = r;
            }
        }
        if (uri != null) {
            File output = FileUtils.getExternalFile(path);
            if (!output.exists() || output.length() == 0) {
                new HttpClient.ImageUploadTask().execute(uri, this, null, path);
            }
        }
    }

    /**
     * Hides the keyboard and registers this fragment as ImageEditor's session before the camera
     * opens; if the camera is not ready only a toast is shown.
     */
    private void onThumbnailClick(View f) {
        if(CameraController.isCameraReady()) {
            hideKeyboard();
            ImageEditor.INSTANCE.setQuizSession(ImageAnswerFragment.this);
            CameraController.openCamera();
        } else {
            Toast.makeText(getContext(), "There was problem initializing camera. Report to instructor", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds image paths to cards and keeps a path-to-holder map so refreshItem can reload the card
     * showing a given path.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        ArrayList<String> paths;
        Map<String, ImageViewHolder> viewHolders;

        public ImageAdapter(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View viewRow = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_images_question, parent, false);
            // The map is created on the first holder; onBindViewHolder relies on it, which holds
            // because a holder is always created before it is bound.
            if (viewHolders == null) {
                viewHolders = new HashMap<>();
            }
            return new ImageViewHolder(viewRow);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            // A recycled holder may still be mapped under its old path; removing it by value first
            // keeps each holder under one path at most.
            viewHolders.values().remove(holder);
            viewHolders.put(paths.get(position), holder);
            if (QuizState.getQuizActivity() != null) {
                holder.deleteView.setVisibility(View.VISIBLE);
            }
            String imagePath = paths.get(position);
            loadPreview(imagePath, holder.previewView);
            holder.previewView.setOnClickListener((function) -> onPreviewTap(imagePath, holder, function));
            holder.deleteView.setOnClickListener((function) -> confirmDelete(imagePath, function));
        }

        /**
         * If the path has no bound holder (e.g. scrolled off), the lookup gives null, and the
         * resulting exception schedules another check after 60 seconds.
         */
        public void refreshItem(String path) {
            try {
                if (paths.contains(path)) {
                    ImageViewHolder holder = viewHolders.get(path);
                    loadPreview(path, holder.previewView);
                }else{
                    Toast.makeText(getContext(), "This should never happen", Toast.LENGTH_LONG).show();
                }
            }
            catch(Exception e){
                scheduleDownload(60, path);
            }

        }

        @Override
        public int getItemCount() {
            return paths.size();
        }

        private void onPreviewTap(String imagePath, ImageViewHolder holder, View function) {
            // When the full image loads, the card's preview is reloaded too, replacing its
            // placeholder.
            boolean isLoaded = showFullImage(imagePath);
            if (isLoaded) {
                loadPreview(imagePath, holder.previewView);
            }
        }

        private void confirmDelete(String imagePath, View function) {
            // The dialogShowing flag is set while the dialog is open and cleared by both buttons and on cancel.
            qa.dialogShowing = true;
            new AlertDialog.Builder(getContext())
                    .setTitle("Delete Image, are you sure?")
                    .setPositiveButton("Yes",
                            (dialog, which) -> onDeleteConfirmed(
                                    imagePath,
                                    dialog,
                                    which)
                    )
                    .setNegativeButton("No",
                            (dialog, which) -> onCancelDelete(dialog, which)
                    )
                    .setOnCancelListener(dialog -> qa.dialogShowing = false)
                    .show();
        }

        private void onDeleteConfirmed(String imagePath, DialogInterface dialog, int which) {
            removeImage(imagePath);
            qa.dialogShowing = false;
        }

        private void onCancelDelete(DialogInterface dialog, int which) {
            dialog.dismiss();
            qa.dialogShowing = false;
        }

        /**
         * Past-submission files come from external storage and live ones from internal storage;
         * the placeholder shows until Glide loads the file.
         */
        private void loadPreview(String imagePath, PhotoView previewView) {
            try {
                if (response.isPreviousSubmission()) {
                    File file = FileUtils.getExternalFile(imagePath);
                    com.bumptech.glide.Glide.with(getContext()).load(file)
                            .placeholder(getContext().getResources().getDrawable(R.mipmap.ic_click_to_load_preview_foreground))
                            .into(previewView);
                } else {
                    File file = FileUtils.getInternalFile(imagePath);
                    com.bumptech.glide.Glide.with(getContext()).load(file)
                            .placeholder(getContext().getResources().getDrawable(R.mipmap.ic_click_to_load_preview_foreground))
                            .into(previewView);
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), "Image not loaded " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {
            public PhotoView previewView;
            public ImageView deleteView;

            public ImageViewHolder(View openCamera) {
                super(openCamera);
                previewView = openCamera.findViewById(R.id.qimage);
                deleteView = openCamera.findViewById(R.id.del_image);
            }
        }
    }

    /**
     * Uses views of the hosting activity, not of this fragment. The backdrop and image view are
     * made visible before the file check, so on a missing or empty file they stay visible while
     * false is returned.
     */
    public boolean showFullImage(String imagePath) {
        Activity parent = getActivity();

        View backdrop = parent.findViewById(R.id
                .fullscreen_meta);
        backdrop.setVisibility(View.VISIBLE);

        PhotoView slideshowImageView = (PhotoView) parent.findViewById(R.id.full_image_view);
        slideshowImageView.setVisibility(View.VISIBLE);

        if (response.isPreviousSubmission()) {
            File file = FileUtils.getExternalFile(imagePath);
            if (!file.exists() || file.length() == 0) {
                Toast.makeText(getContext(), "Image not loaded yet", Toast.LENGTH_SHORT).show();
                return false;
            }
            com.bumptech.glide.Glide.with(getContext()).load(file)
                    .into(slideshowImageView);
        } else {
            File file = FileUtils.getInternalFile(imagePath);
            if (!file.exists() || file.length() == 0) {
                Toast.makeText(getContext(), "Image not loaded yet", Toast.LENGTH_SHORT).show();
                return false;
            }
            com.bumptech.glide.Glide.with(getContext()).load(file)
                    .into(slideshowImageView);
        }
        return true;
    }

    @Override
    public void setupFabMenu() {
        super.setupFabMenu();

        FloatingActionButton clearOption = QuizFloatingMenu.INSTANCE.getClearOptionButton();
        clearOption.setLabelText("Clear Options");
        clearOption.setOnClickListener((function) -> clearOptions(function));
    }

    private void clearOptions(View function) {
        // Resets the thumbnail, response and list; unlike removeImage, it leaves files and
        // preference entries in place.
        thumbnailView.setImageResource(R.drawable.ic_camera_icon);
        question.submitResponse("");
        imagePaths.clear();
        imageAdapter.notifyDataSetChanged();
        QuizFloatingMenu.INSTANCE.openMenu();
    }

    /**
     * Adds the image to the list, then records it as not yet sent under a key built from quiz id
     * and user id. Failures there are only logged, and the image stays listed.
     */
    public void addImage(String path) {
        imagePaths.add(path);
        imageAdapter.notifyDataSetChanged();

        try {
            final String imagesKey = PrefUtils.imagesKey(
                    QuizState.getQuizId(),
                    QuizState.getOfflineStorage().getUserId()
            );
            PrefUtils.markNotSent(imagesKey, path);
        } catch (Exception e) {
            Log.e(ImageAnswerFragment.class.getName(), "Not able to store image" + e
                    .getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the response from what remains, e.g. [a,b,c] minus b gives "a,c", and an empty list
     * gives "". Then deletes the internal file, logs an IMGDEL event and drops the preference
     * entry.
     */
    public void removeImage(String path) {
        imagePaths.remove(path);
        // Rebuild the comma-separated response from the remaining images
        String remaining = "";
        if (imagePaths.size() != 0) {
            remaining = "" + imagePaths.get(0);
        }
        for (int i = 1; i < imagePaths.size(); i++) {
            remaining = remaining + "," + imagePaths.get(i);
        }
        response.submitResponse(remaining);
        imageAdapter.notifyDataSetChanged();
        FileUtils.getInternalFile(path).delete();
        QuizLogger.log(
                new QuizLogger.LogEntry(
                        "QID=" + getResponse().getId(),
                        QuizLogger.LogEntry.Severity.INFO,
                        QuizLogger.LogEntry.EventType.IMGDEL
                )
        );
        try {
            final String imagesKey = PrefUtils.imagesKey(
                    QuizState.getQuizId(),
                    QuizState.getOfflineStorage().getUserId()
            );
            PrefUtils.removeFromStringMap(imagesKey, path);
        } catch (Exception e) {
            Log.e(ImageAnswerFragment.class.getName(), "Not able to delete store image" + e
                    .getMessage());
            e.printStackTrace();
        }
    }

    public void scheduleDownload(int seconds, String path) {
        // The delay is seconds times 1000 milliseconds, e.g. 10 gives 10000 ms.
        h.postDelayed(() -> {
            ensureImageDownloaded(path);
        }, seconds * 1000);
    }

    public ImageQuestion getResponse() {
        return response;
    }

    public void hideKeyboard() {
        // Uses the focused view's window token; any failure is only logged.
        try {
            View view = qa.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.i("ImageAnswerFragment", "Not able to hide keyboard");
        }

    }
}
