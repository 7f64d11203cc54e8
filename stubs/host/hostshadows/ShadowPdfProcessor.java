/*
 * Stand-in for Android's PDF engine under Robolectric (the test host): android.graphics.pdf.PdfRenderer hands its work
 * to the hidden PdfProcessor, which calls the native pdfium library that Robolectric's runtime lacks. This shadow
 * does that work with Apache PDFBox instead: it opens the document, answers the page count and sizes, and draws a
 * page scaled to the whole bitmap, as PdfRenderer does when no clip or transform is given. Registered for every
 * test in robolectric.properties.
 */
package hostshadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {
    private PDDocument document;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // The descriptor stays the caller's to close, so the stream over it is not closed here.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    private PDRectangle size(int page) {
        return document.getPage(page).getMediaBox();
    }

    @Implementation
    protected int getPageWidth(int page) {
        return (int) size(page).getWidth();
    }

    @Implementation
    protected int getPageHeight(int page) {
        return (int) size(page).getHeight();
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting)
            throws IOException {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.scale(width / size(page).getWidth(), height / size(page).getHeight());
        new PDFRenderer(document).renderPageToGraphics(page, graphics);
        graphics.dispose();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void ensurePdfDestroyed() throws IOException {
        if (document != null) {
            document.close();
            document = null;
        }
    }
}
