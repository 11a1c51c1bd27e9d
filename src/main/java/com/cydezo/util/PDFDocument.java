/*
 * Calls must come in order: createPdfPage opens the document and its first page, then any number
 * of addParagraph and createTable calls draw on the open page, then finishAllPageWork closes the
 * last page, writes the file and closes the document. currentY is the shared cursor: each drawn
 * line or row moves it down, and a new page resets it to the top margin. One Paint is used for
 * both measuring and drawing text, so its typeface, size and alignment are set again before each
 * use. Margins and sizes changed later apply only to content drawn after the change.
 */
package com.cydezo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes a paged PDF of paragraphs and tables with android.graphics.pdf.PdfDocument. Content flows
 * top-down inside the margins; a paragraph or table row that does not fit starts a new page, and a
 * table continued on a new page repeats its header row.
 */
public class PDFDocument {

    private static final Logger log = LoggerFactory.getLogger(PDFDocument.class);

    /**
     * Gap in points between a cell border and its content, on all four sides.
     */
    private static final float CELL_PADDING = 3f;

    private final String TAG;
    private final Typeface typefaceParagraphTextNormal;
    private final Typeface typefaceParagraphTextBold;

    // Space between two lines of text
    private float lineHeight = 10f;
    /**
     * Font size for paragraphs and table cells alike; with the default lineHeight, paragraph lines
     * are 10 + 10 = 20 points apart.
     */
    private float paragraphTextSize = 10f;
    private float marginHorizontal = 40f;
    private float marginVertical = 40f;

    /**
     * Null until createPdfPage runs; every drawing method uses page, so nothing can be drawn
     * before that call.
     */
    private PdfDocument pdfDocument;
    private PdfDocument.Page page;
    private int pageWidth;
    private int pageHeight;
    /**
     * Number of the page that is open now; after finishAllPageWork it holds the last page's
     * number, which the log line reports.
     */
    private int pageNumber;
    private File pdfFile;
    /**
     * Top of the next item, measured down from the page's top edge.
     */
    private float currentY;

    /**
     * Earlier settings persist on this Paint, so wrapText measures with whatever typeface and size
     * the caller set just before it.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();

    public PDFDocument(Context context, String tag, Typeface typefaceNormal, Typeface typefaceBold) {
        this.TAG = tag + " PDFDocument : ";
        this.typefaceParagraphTextNormal = typefaceNormal;
        this.typefaceParagraphTextBold = typefaceBold;
        textPaint.setColor(Color.BLACK);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0.5f);
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setParagraphTextSize(float paragraphTextSize) {
        this.paragraphTextSize = paragraphTextSize;
    }

    public void setMargin(float marginHorizontal, float marginVertical) {
        this.marginHorizontal = marginHorizontal;
        this.marginVertical = marginVertical;
    }

    public Typeface getTypefaceParagraphTextNormal() {
        return typefaceParagraphTextNormal;
    }

    public Typeface getTypefaceParagraphTextBold() {
        return typefaceParagraphTextBold;
    }

    public File getPdfFile() {
        return pdfFile;
    }

    /**
     * Starts the document with its first page; every later page has the same size and the next
     * number. The file is written by finishAllPageWork.
     */
    public void createPdfPage(int width, int height, int firstPageNumber, File file) {
        // PdfDocument page sizes are in points (1/72 inch), for example 595 x 842 for A4.
        this.pageWidth = width;
        this.pageHeight = height;
        this.pageNumber = firstPageNumber;
        this.pdfFile = file;
        pdfDocument = new PdfDocument();
        startPage();
    }

    private void startPage() {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
        page = pdfDocument.startPage(pageInfo);
        currentY = marginVertical;
    }

    private void newPage() {
        // The open page must be finished before the next one starts, because PdfDocument allows
        // only one open page and throws otherwise.
        pdfDocument.finishPage(page);
        pageNumber++;
        startPage();
    }

    private float getContentWidth() {
        // For example, 595 wide with 40-point margins leaves 515.
        return pageWidth - 2 * marginHorizontal;
    }

    private float getLineAdvance() {
        return paragraphTextSize + lineHeight;
    }

    private void ensureSpace(float height) {
        // The currentY > marginVertical test means an item taller than a whole page is drawn on a
        // fresh page and runs past the bottom margin, instead of opening page after page. Example:
        // height 842, margin 40, currentY 790, item 20: 810 > 802, so a new page starts.
        if (currentY + height > pageHeight - marginVertical && currentY > marginVertical) {
            newPage();
        }
    }

    public void addParagraph(String text) {
        addParagraph(text, typefaceParagraphTextNormal);
    }

    /**
     * Left-aligned text, wrapped at word boundaries to the page width.
     */
    public void addParagraph(String text, Typeface typeface) {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(paragraphTextSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Each wrapped line checks space on its own, so a long paragraph can break across pages.
        for (String line : wrapText(text, getContentWidth())) {
            ensureSpace(getLineAdvance());
            Canvas canvas = page.getCanvas();
            // drawText takes the baseline as y; adding the text size puts the top of the glyphs at
            // about currentY.
            canvas.drawText(line, marginHorizontal, currentY + paragraphTextSize, textPaint);
            currentY += getLineAdvance();
        }
    }

    /**
     * Draws a bordered table across the page width. The column widths are relative weights; row 0
     * is the header and is repeated at the top of each further page.
     */
    public void createTable(float[] columnWidths, PDFTableRow[] rows) {
        if (rows == null || rows.length == 0) {
            return;
        }
        // Widths scale with the weights: {1, 2, 1} on 515 points gives 128.75, 257.5 and 128.75.
        float totalWeight = 0;
        for (float weight : columnWidths) {
            totalWeight += weight;
        }
        float[] widths = new float[columnWidths.length];
        for (int i = 0; i < columnWidths.length; i++) {
            widths[i] = getContentWidth() * columnWidths[i] / totalWeight;
        }
        for (int index = 0; index < rows.length; index++) {
            if (rows[index] == null) {
                continue;
            }
            float rowHeight = getRowHeight(rows[index], widths);
            // This is the ensureSpace rule written out here, because after the break the header
            // has to be drawn before the row.
            if (currentY + rowHeight > pageHeight - marginVertical && currentY > marginVertical) {
                newPage();
                // When row 0 itself starts the new page it is not drawn twice, because index is 0;
                // the header's own height is not checked against the page.
                if (index > 0 && rows[0] != null) {
                    drawRow(rows[0], widths, getRowHeight(rows[0], widths));
                }
            }
            drawRow(rows[index], widths, rowHeight);
        }
    }

    private float getRowHeight(PDFTableRow row, float[] widths) {
        // Starting at one text height gives a row of empty cells a height too.
        float height = paragraphTextSize;
        for (int i = 0; i < row.columns.length && i < widths.length; i++) {
            PDFTableColumn column = row.columns[i];
            float cellHeight;
            if (column.drawable != null) {
                cellHeight = column.imageHeight;
            } else {
                // The typeface is set before wrapText because measureText depends on it.
                textPaint.setTypeface(column.typeface);
                textPaint.setTextSize(paragraphTextSize);
                int lines = wrapText(column.text, widths[i] - 2 * CELL_PADDING).size();
                // Cell lines are half a lineHeight apart. Three lines at size 10 with lineHeight
                // 10 give 30 + 2 * 5 = 40, and the padding makes the row 46.
                cellHeight = lines * paragraphTextSize + (lines - 1) * (lineHeight / 2);
            }
            height = Math.max(height, cellHeight);
        }
        return height + 2 * CELL_PADDING;
    }

    private void drawRow(PDFTableRow row, float[] widths, float rowHeight) {
        Canvas canvas = page.getCanvas();
        float left = marginHorizontal;
        // Every column gets its border even when the row has fewer cells, which keeps the grid
        // closed.
        for (int i = 0; i < widths.length; i++) {
            float right = left + widths[i];
            canvas.drawRect(left, currentY, right, currentY + rowHeight, linePaint);
            if (i < row.columns.length) {
                drawCell(canvas, row.columns[i], left, right);
            }
            left = right;
        }
        currentY += rowHeight;
    }

    private void drawCell(Canvas canvas, PDFTableColumn column, float left, float right) {
        float top = currentY + CELL_PADDING;
        if (column.drawable != null) {
            float x;
            if (column.align == Paint.Align.LEFT) {
                x = left + CELL_PADDING;
            } else if (column.align == Paint.Align.RIGHT) {
                x = right - CELL_PADDING - column.imageWidth;
            } else {
                x = (left + right - column.imageWidth) / 2;
            }
            // setBounds takes ints, so the image position is truncated to whole points.
            column.drawable.setBounds((int) x, (int) top, (int) x + column.imageWidth, (int) top + column.imageHeight);
            column.drawable.draw(canvas);
            return;
        }
        textPaint.setTypeface(column.typeface);
        textPaint.setTextSize(paragraphTextSize);
        // With RIGHT or CENTER alignment drawText treats x as the right edge or the centre of the
        // text, so x is chosen to match the alignment.
        textPaint.setTextAlign(column.align);
        float x;
        if (column.align == Paint.Align.LEFT) {
            x = left + CELL_PADDING;
        } else if (column.align == Paint.Align.RIGHT) {
            x = right - CELL_PADDING;
        } else {
            x = (left + right) / 2;
        }
        float y = top + paragraphTextSize;
        for (String line : wrapText(column.text, right - left - 2 * CELL_PADDING)) {
            canvas.drawText(line, x, y, textPaint);
            // This is the same step getRowHeight uses, so the drawn lines fill exactly the
            // computed height.
            y += paragraphTextSize + lineHeight / 2;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth with the paint's current font; a single word
     * that is too wide keeps a line of its own.
     */
    private ArrayList<String> wrapText(String text, float maxWidth) {
        ArrayList<String> lines = new ArrayList<>();
        if (text == null) {
            lines.add("");
            return lines;
        }
        // The -1 limit keeps trailing empty parts, so "a\n" gives two lines, the second one empty,
        // and blank lines survive.
        for (String paragraph : text.split("\n", -1)) {
            // Runs of spaces produce empty words, which are joined back as extra spaces.
            String[] words = paragraph.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // Width is checked only when the line already holds a word. Example: if "aa bb"
                // fits but "aa bb cc" does not, the result is ["aa bb", "cc"].
                if (line.length() > 0 && textPaint.measureText(candidate) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Finishes the last page and writes the document to the file given to createPdfPage.
     */
    public void finishAllPageWork() throws IOException {
        FileOutputStream outputStream = null;
        try {
            // writeTo throws while a page is still open, so the last page is finished first.
            pdfDocument.finishPage(page);
            outputStream = new FileOutputStream(pdfFile);
            pdfDocument.writeTo(outputStream);
            log.info(TAG + "finishAllPageWork - " + pageNumber + " page(s) written to " + pdfFile.getAbsolutePath());
        } finally {
            // The document is closed even when opening or writing the file fails; then the stream
            // is closed if it was opened.
            pdfDocument.close();
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * One table row, its cells from left to right.
     */
    public static class PDFTableRow {
        /**
         * A row may have fewer or more cells than the table has columns; extra cells are ignored.
         */
        private final PDFTableColumn[] columns;

        public PDFTableRow(PDFTableColumn[] columns) {
            this.columns = columns;
        }
    }

    /**
     * One table cell: text in a typeface, or an image of the given size, aligned in the cell.
     */
    public static class PDFTableColumn {
        private final String text;
        private final Typeface typeface;
        private final Drawable drawable;
        private final int imageWidth;
        private final int imageHeight;
        private final Paint.Align align;

        public PDFTableColumn(String text, Paint.Align align, Typeface typeface) {
            this.text = text;
            this.align = align;
            this.typeface = typeface;
            this.drawable = null;
            this.imageWidth = 0;
            this.imageHeight = 0;
        }

        /**
         * The image is sized in points and drawn at the top padding of its cell; the cell's height
         * is the image height.
         */
        public PDFTableColumn(Drawable drawable, int imageWidth, int imageHeight, Paint.Align align) {
            this.text = null;
            this.align = align;
            this.typeface = null;
            this.drawable = drawable;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
    }
}
