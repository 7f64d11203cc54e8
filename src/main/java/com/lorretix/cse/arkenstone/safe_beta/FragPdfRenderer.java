/*
 * Shows one page of a PDF at a time as a bitmap in an ImageView, with buttons to change page and
 * zoom. onViewCreated finds the views, sets the starting zoom and asks a parent question fragment
 * for the file. onStart then opens the file and shows page 0, and onStop releases the page,
 * renderer and descriptor. Every button press re-renders through showPage, which also refreshes
 * which buttons are enabled.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.lorretix.cse.arkenstone.safe_beta.quiz.question.fragment.BaseQuestionFragment;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.io.File;
import java.io.IOException;

// Usage of PdfRenderer
public class FragPdfRenderer extends Fragment
{
    /**
     * Stays null unless onViewCreated finds a BaseQuestionFragment parent; it is read in onStart,
     * which runs after onViewCreated.
     */
    File pdfFile;
    private ParcelFileDescriptor fileDescriptor = null;
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    private ImageView imageView;
    private Button prevPageButton, nextPageButton;
    private ImageButton zoomInButton, zoomOutButton;
    /**
     * Starts at 6 and moves in steps of 1; showPage disables zoom-out at 2 and zoom-in at 12, so
     * clicks keep it between those values.
     */
    private float zoomLevel;

    /**
     * On IOException the error is only printed and pdfRenderer stays null, which onStart checks
     * before rendering.
     */
    private void openPdf() {
        try {
            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when nothing is open, so clicks after a failed open or after onStop do
     * nothing.
     */
    private void onPageButtonClick(View view) {
        if (pdfRenderer == null || currentPage == null) {
            return;
        }
        if (view == nextPageButton) {
            showPage(currentPage.getIndex() + 1);
        } else if (view == prevPageButton) {
            showPage(currentPage.getIndex() - 1);
        } else if (view == zoomInButton) {
            zoomLevel += 1.0f;
            showPage(currentPage.getIndex());
        } else if (view == zoomOutButton) {
            zoomLevel -= 1.0f;
            showPage(currentPage.getIndex());
        }
    }

    public static FragPdfRenderer newInstance()
    {
        return new FragPdfRenderer();
    }

    /**
     * Expects an open renderer and an index from 0 to page count minus one; the button enabling at
     * the end of this method keeps clicks inside that range.
     */
    private void showPage(int indexPage)
    {
        // PdfRenderer allows only one open page at a time, so the previous page must be closed
        // first.
        if (currentPage != null) {
            currentPage.close();
        }
        currentPage = pdfRenderer.openPage(indexPage);

        float factorWidth = 40.0f; // please adjust this number
        float factorHeight = 64.0f; // please adjust this number

        // The first terms multiply and divide as ints before zoomLevel turns the result into a
        // float. For a 1080x1920 screen, a 612x792 page and zoom 6, width is 1080*612/72=9180,
        // then *6/40=1377; height is 1920*792/72=21120, then *6/64=1980.
        Bitmap bitmap = Bitmap.createBitmap(

                (int) (getResources().getDisplayMetrics().widthPixels * currentPage.getWidth() / 72 * zoomLevel / factorWidth),

                (int) (getResources().getDisplayMetrics().heightPixels * currentPage.getHeight() / 72  * zoomLevel / factorHeight),
                Bitmap.Config.ARGB_8888);
        Matrix m = new Matrix();
        float scale = zoomLevel * 160 / getResources().getDisplayMetrics().densityDpi;
        m.setScale(scale, scale);


        // Here, we render the page onto the Bitmap. To render a portion of the page, use the second and third parameter.
        // Pass nulls to get the default result. Pass appropriate Rect to get partial result.
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        imageView.setImageBitmap(bitmap);
        // A one-page document hides both page buttons; otherwise prev is disabled on page 0 and
        // next on the last page.
        if(pdfRenderer.getPageCount() == 1)
        {
            prevPageButton.setVisibility(View.GONE);
            nextPageButton.setVisibility(View.GONE);
        }
        else
        {
            prevPageButton.setEnabled(currentPage.getIndex() != 0);
            nextPageButton.setEnabled(currentPage.getIndex() + 1 < pdfRenderer.getPageCount());
        }
        // Exact float comparison works because zoomLevel only moves by whole steps from 6.
        if(zoomLevel == 2.0f)
        {
            zoomOutButton.setEnabled(false);
        }
        else
        {
            zoomOutButton.setEnabled(true);
        }
        if(zoomLevel == 12.0f){
            zoomInButton.setEnabled(false);
        }
        else
        {
            zoomInButton.setEnabled(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_pdf_renderer, container, false);
    }

    /**
     * The renderer is reopened on every start because onStop closes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        openPdf();
        if (pdfRenderer != null) {
            showPage(0);
        }
    }

    /**
     * Releases in reverse opening order and nulls each field, so the click handler ignores input
     * until the next onStart reopens everything.
     */
    @Override
    public void onStop() {
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileDescriptor = null;
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = view.findViewById(R.id.imgPdf);
        nextPageButton = view.findViewById(R.id.btnNextPage);
        prevPageButton = view.findViewById(R.id.btnPrevPage);
        zoomInButton = view.findViewById(R.id.btnZoomIn);
        zoomOutButton = view.findViewById(R.id.btnZoomOut);

        zoomLevel = 6.0f; // initial image zoom level

        Fragment currFrag=  getParentFragment();
        if(currFrag instanceof BaseQuestionFragment){
            pdfFile =((BaseQuestionFragment)currFrag).findPdf(getContext().getFilesDir());
        }
        // One listener serves all four buttons; onPageButtonClick tells them apart by comparing
        // the clicked view with the fields.
        View.OnClickListener onClickButtonListener = (view1) -> onPageButtonClick(view1);

        nextPageButton.setOnClickListener(onClickButtonListener);
        prevPageButton.setOnClickListener(onClickButtonListener);
        zoomInButton.setOnClickListener(onClickButtonListener);
        zoomOutButton.setOnClickListener(onClickButtonListener);
    }
}
