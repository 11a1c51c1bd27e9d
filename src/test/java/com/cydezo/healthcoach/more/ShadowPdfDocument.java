/*
 * Replaces PdfDocument under Robolectric so a document can be built and written in tests.
 * startPage gives each page a TextCanvas over a bitmap, which records every drawText call as a PDF
 * text operator in that page's buffer. finishPage moves the page info and buffer into two parallel
 * lists, and writeTo serialises them as numbered objects with an xref table. Only one page may be
 * open at a time. startPage, finishPage and writeTo throw after close.
 */
package com.cydezo.healthcoach.more;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's PdfDocument natives, which Robolectric lacks: each page draws on a
 * Canvas over a bitmap of the page size, and writeTo writes a minimal PDF holding, per page, the
 * text drawn on it at its place (Helvetica).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * pages and contents are index-aligned: entry i of each belongs to the i-th finished page.
     */
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<StringBuilder> contents = new ArrayList<>();
    /**
     * The open page, or null; while it is set, startPage and writeTo throw.
     */
    private PdfDocument.Page current;
    private StringBuilder currentContent;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        throwIfClosed();
        if (current != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        currentContent = new StringBuilder();
        // The page height is passed on so text y coordinates can be flipped, since PDF measures
        // from the bottom.
        Canvas canvas = new TextCanvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888),
                info.getPageHeight(), currentContent);
        // Page's constructor is not public, so it is built reflectively from the canvas and info.
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class, from(Canvas.class, canvas),
                from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        // Only the page that the last startPage returned can be finished, and only once, because
        // current is cleared afterwards.
        if (page == null || page != current) {
            throw new IllegalStateException("invalid page");
        }
        pages.add(page.getInfo());
        contents.add(currentContent);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
        // An unfinished page is dropped and its text never reaches writeTo.
        closed = true;
        current = null;
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        if (current != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        // The file is built in memory first so each object's byte offset is known for the xref
        // table.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Objects are numbered 1 catalog, 2 page tree, 3 font, then for page i the page object
        // 4+2i and its content stream 5+2i; two pages give Kids "4 0 R 6 0 R ".
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.size(); i++) {
            PdfDocument.PageInfo info = pages.get(i);
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " " + info.getPageHeight()
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            String stream = contents.get(i).toString();
            // Length counts ISO-8859-1 bytes, the same encoding write uses; a character outside
            // that set becomes '?' and still counts as one byte.
            object(pdf, offsets, "<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "endstream");
        }
        int xref = pdf.size();
        // The xref starts with the free entry for object 0, so Size is the object count plus one;
        // each offset is padded to 10 digits.
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        write(pdf, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        // The offset is noted before the object is written, and the object's number is its
        // position in offsets, so objects must be written in numbering order.
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        pdf.write(bytes, 0, bytes.length);
    }

    /** Draws as a bitmap canvas does and notes each text as a PDF text operation. */
    private static final class TextCanvas extends Canvas {
        private final int height;
        private final StringBuilder content;

        TextCanvas(Bitmap bitmap, int height, StringBuilder content) {
            super(bitmap);
            this.height = height;
            this.content = content;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            float width = paint.measureText(text);
            // Turns the paint's alignment into the left edge: centred text 40 wide at x 100 starts
            // at 80, and right-aligned text starts at 60.
            float left = paint.getTextAlign() == Paint.Align.LEFT ? x : paint.getTextAlign() == Paint.Align.CENTER ? x - width / 2 : x - width;
            // Backslashes are escaped before parentheses so the backslashes added for parentheses
            // are not doubled.
            String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            // Canvas y grows downward, so Td gets height - y: y 100 on an 842-high page becomes
            // 742.
            content.append(String.format(Locale.ROOT, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n", paint.getTextSize(), left, height - y, escaped));
        }
    }
}
