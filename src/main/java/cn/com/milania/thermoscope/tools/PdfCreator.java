/*
 * Splits a header view and body views into page-sized layouts and passes those pages to PDFUtil,
 * which writes them to a PDF. createPDF collects the header first and then every body child in
 * order, and hands the list to createPDFFromViewList. It wraps the caller's listener so that
 * failures are logged before they are forwarded. Pages fill from the top, and a view that would
 * overflow the usable height starts a new page that first redraws the header. Heights come from
 * getHeight, so the views must already be laid out.
 */
package cn.com.milania.thermoscope.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.milania.thermoscope.R;

import com.lanrivio.pdfcreator.utils.FileManager;
import com.lanrivio.pdfcreator.utils.PDFUtil;
import com.lanrivio.pdfcreator.views.PDFBody;
import com.lanrivio.pdfcreator.views.PDFHeaderView;
import com.lanrivio.pdfcreator.views.basic.PDFView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The type Pdf creator.
 */
public class PdfCreator {

    private static final String TAG = "PdfCreator";
    /**
     * Set from the header's laid-out height. When it is zero or less, pages after the first get no
     * copy of the header.
     */
    private int mHeaderLayoutHeight = 0;
    /**
     * Only the one-argument constructor sets this, and createPDF passes it on, so the no-argument
     * constructor leaves a creator that has no context.
     */
    private Context mContext;

    public PdfCreator(){

    }

    public PdfCreator(Context context){
        mContext = context;
    }

    public void createPDF(@NonNull final PDFHeaderView headerView, @NonNull final PDFBody bodyViews, String filename, final PDFUtil.PDFUtilListener pdfUtilListener) {
        ArrayList<View> viewList = new ArrayList<>();

        View header = headerView.getView();
        header.setTag(PDFHeaderView.class.getSimpleName());
        viewList.add(header);

        for (PDFView pdfView : bodyViews.getChildViewList()) {
            View child = pdfView.getView();
            child.setTag(PDFBody.class.getSimpleName());
            viewList.add(child);
        }

        // The wrapper forwards success unchanged, and on failure it logs before forwarding.
        createPDFFromViewList(
                mContext,
                header,
                viewList,
                filename,
                new PDFUtil.PDFUtilListener() {
                    @Override
                    public void pdfGenerationSuccess(File savedPDFFile) {
                        pdfUtilListener.pdfGenerationSuccess(savedPDFFile);
                    }

                    @Override
                    public void pdfGenerationFailure(Exception exception) {
                        Log.d(TAG, "pdfGenerationFailure");
                        pdfUtilListener.pdfGenerationFailure(exception);
                    }
                }
        );
    }

    private void createPDFFromViewList(@NonNull Context context,
                                       @NonNull View headerView,
                                       @NonNull ArrayList<View> tempViewList,
                                       @NonNull String filename,
                                       PDFUtil.PDFUtilListener pdfUtilListener) {

        FileManager fileManager = FileManager.getInstance();
        fileManager.cleanTempFolder(context.getApplicationContext());

        LayoutInflater inflater = LayoutInflater.from(context);
        List<View> pdfPageViewList = new ArrayList<>();
        // Each page is inflated without a parent and painted white, and page one is always
        // created, even when the list is empty.
        LinearLayout currentPDFLayout = (LinearLayout) inflater.inflate(R.layout.item_pdf_page, null);
        currentPDFLayout.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorWhite));
        pdfPageViewList.add(currentPDFLayout);
        int currentPageHeight = 0;
        mHeaderLayoutHeight = headerView.getHeight();
        for (View viewItem : tempViewList) {
            // The usable height is the page height minus two vertical margins. For example, with
            // 1000 px usable and 700 px filled, a 400 px view opens a new page. A view taller than
            // the usable height is never split.
            if (viewItem.getHeight() + currentPageHeight > context.getResources().getDimensionPixelSize(R.dimen.pdf_height) - (context.getResources().getDimensionPixelSize(R.dimen.pdf_margin_vertical) * 2)) {
                currentPDFLayout = (LinearLayout) inflater.inflate(R.layout.item_pdf_page, null);
                currentPDFLayout.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorWhite));
                pdfPageViewList.add(currentPDFLayout);
                currentPageHeight = 0;
                // The header height counts toward each new page only when it is positive. The
                // header view already stands on page one and a view has one parent, so a new page
                // gets a view of the header's height that draws the header.
                if (mHeaderLayoutHeight > 0) {
                    final LinearLayout layoutHeader = (LinearLayout) headerView;
                    currentPageHeight = currentPageHeight + mHeaderLayoutHeight;
                    currentPDFLayout.addView(new View(context) {
                        @Override
                        protected void onDraw(Canvas canvas) {
                            layoutHeader.draw(canvas);
                        }
                    }, LinearLayout.LayoutParams.MATCH_PARENT, mHeaderLayoutHeight);
                }
            }
            // Every view, the header included, is counted against the page it lands on after any
            // page break.
            currentPageHeight = currentPageHeight + viewItem.getHeight();
            currentPDFLayout.addView(viewItem);
        }

        // The pages are written to a temp file named filename plus ".pdf", and the outcome reaches
        // the wrapped listener.
        PDFUtil.getInstance().generatePDF(
                pdfPageViewList,
                fileManager.createTempFileWithName(context.getApplicationContext(), filename + ".pdf", false).getAbsolutePath(),
                pdfUtilListener);
    }

}
