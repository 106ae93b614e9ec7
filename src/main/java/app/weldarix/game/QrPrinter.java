/*
 * Renders QR codes from a JSON array into a printable A4 PDF through the platform print framework.
 * personal decides the layout for the whole array. When every entry is a PLAYER code that
 * GenericCodes.user accepts, drawPersonal puts two codes on each page; otherwise each entry gets
 * its own page with a label, a team line and one large code. pageCount feeds both the layout step,
 * which reports the page total, and the write step, which walks every page index, skips those
 * outside the requested ranges and draws the rest. The layout step stores the print attributes
 * that the write step later uses to build the PDF.
 */
package app.weldarix.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class QrPrinter {
    /**
     * Returns true only if the array is non-empty and every entry is an object whose type is
     * PLAYER and whose value GenericCodes.user accepts. A single non-matching entry switches the
     * whole job to one code per page. An empty array returns false and therefore yields zero
     * pages.
     */
    static boolean personal(JSONArray codes) {
        if (codes.length() == 0) {
            return false;
        }
        for (int i = 0; i < codes.length(); i++) {
            JSONObject code = codes.optJSONObject(i);
            if (code == null
                    || !code.optString("type").equals("PLAYER")
                    || GenericCodes.user(code.optString("value")) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Personal mode packs two codes per page, rounding up: 5 codes give (5+1)/2 = 3 pages, the
     * last holding one code; otherwise 5 codes give 5 pages.
     */
    static int pageCount(JSONArray codes) {
        return personal(codes) ? (codes.length() + 1) / 2 : codes.length();
    }

    /**
     * Uses entries page*2 and page*2+1, one in each half of the content box, so page 1 holds
     * entries 2 and 3. A missing second entry leaves the lower half empty apart from the divider.
     */
    static void drawPersonal(Context context, Canvas canvas, Rect box, JSONArray codes, int page) throws Exception {
        float half = box.height() / 2f;
        float center = box.exactCenterX();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int slot = 0; slot < 2; slot++) {
            int index = page * 2 + slot;
            if (index >= codes.length()) {
                break;
            }
            String value = codes.getJSONObject(index).getString("value");
            float sectionTop = box.top + slot * half;
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(18);
            // The header is a localized prefix followed by value with its first five characters
            // dropped, so value must be at least five characters long or substring throws.
            canvas.drawText(LanguageUi.text(context, R.string.ui_usuario_c30f5) + value.substring(5), center, sectionTop + 20, paint);
            // The main code is square and limited both ways. Half minus 68 leaves the 32-unit
            // header offset above it and 36 units below it for the value and name lines, and 57%
            // of the width caps it on wide media. Corner markers are at most 14% of the width and
            // a quarter of the code size.
            float size = Math.min(half - 68f, box.width() * 0.57f);
            float marker = Math.min(box.width() * 0.14f, size * 0.25f);
            float top = sectionTop + 32f;
            Bitmap bitmap = HostUi.bitmap(value, 1200);
            Paint samplePaint = new Paint();
            // Filtering is off so the scaled bitmap keeps hard module edges instead of being
            // smoothed when stretched or shrunk into its rectangle.
            samplePaint.setFilterBitmap(false);
            canvas.drawBitmap(bitmap, null, new RectF(center - size / 2f, top, center + size / 2f, top + size), samplePaint);
            // Four small copies of the same code sit around the main one: 6 units inside the left
            // and right edges, and 4 units inside the top and bottom of the main code.
            float[] xs = {box.left + 6, box.right - marker - 6};
            for (float x : xs) {
                float[] ys = {top + 4, top + size - marker - 4};
                for (float y : ys) {
                    canvas.drawBitmap(bitmap, null, new RectF(x, y, x + marker, y + marker), samplePaint);
                }
            }
            // Recycled only after all five draws, since each draw above reuses the same bitmap.
            bitmap.recycle();
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(9);
            canvas.drawText(value, center, sectionTop + half - 20, paint);
            paint.setTextSize(8);
            paint.setTextAlign(Paint.Align.LEFT);
            // The name label is left-aligned at the box edge, followed by a horizontal line from
            // 45 units in to 12 units short of the right edge, just under the label baseline.
            canvas.drawText(LanguageUi.text(context, R.string.ui_nombre_2a3e9), box.left + 6, sectionTop + half - 6, paint);
            canvas.drawLine(box.left + 45, sectionTop + half - 5, box.right - 12, sectionTop + half - 5, paint);
            // Restores centred alignment because the next slot's header and value lines are drawn
            // around the centre.
            paint.setTextAlign(Paint.Align.CENTER);
        }
        // The dashed light grey divider at the midpoint is drawn after both slots, so it appears
        // even when the page has only one code.
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(0.5f);
        paint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
        canvas.drawLine(box.left, box.top + half, box.right, box.top + half, paint);
    }

    /**
     * Starts a print job defaulting to A4 monochrome media. The anonymous adapter reads codes each
     * time it lays out or writes.
     */
    static void print(Activity activity, JSONArray codes) {
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        manager.print(LanguageUi.text(activity, R.string.ui_qr_arena_etiquetas_7eb1c), new PrintDocumentAdapter() {
            // Set on every onLayout call and read by onWrite to size the PDF pages, so a layout
            // must have happened before the first write.
            PrintAttributes attributes;

            @Override
            public void onLayout(
                    PrintAttributes oldAttributes,
                    PrintAttributes newAttributes,
                    CancellationSignal cancellation,
                    LayoutResultCallback callback,
                    Bundle extras) {
                attributes = newAttributes;
                if (cancellation.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // The page total comes from pageCount, and true reports the layout as changed.
                callback.onLayoutFinished(
                        new PrintDocumentInfo.Builder("qr-arena-etiquetas.pdf")
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(QrPrinter.pageCount(codes))
                                .build(),
                        true);
            }

            @Override
            public void onWrite(
                    PageRange[] pages,
                    ParcelFileDescriptor destination,
                    CancellationSignal cancellation,
                    WriteResultCallback callback) {
                PrintedPdfDocument pdf = new PrintedPdfDocument(activity, attributes);
                try {
                    // Every page index is visited so cancellation is checked before each one, but
                    // only indices inside a requested inclusive range are drawn; with ranges 0-0
                    // and 2-3 on a four-page job, index 1 is skipped.
                    for (int index = 0; index < QrPrinter.pageCount(codes); index++) {
                        if (cancellation.isCanceled()) {
                            callback.onWriteCancelled();
                            return;
                        }
                        boolean selected = false;
                        for (PageRange page : pages) {
                            selected = selected
                                    || (index >= page.getStart() && index <= page.getEnd());
                        }
                        if (!selected) {
                            continue;
                        }
                        JSONObject code = codes.getJSONObject(QrPrinter.personal(codes) ? index * 2 : index);
                        // The PDF page number is the job's page index, matching the numbering
                        // reported in onLayout.
                        PdfDocument.Page page = pdf.startPage(index);
                        Canvas canvas = page.getCanvas();
                        Rect box = page.getInfo().getContentRect();
                        if (QrPrinter.personal(codes)) {
                            QrPrinter.drawPersonal(activity, canvas, box, codes, index);
                            pdf.finishPage(page);
                            continue;
                        }
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(Color.BLACK);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setTextSize(22);
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        canvas.drawText(
                                LanguageUi.message(activity, code.getString("label")),
                                box.exactCenterX(),
                                box.top + 65,
                                paint);
                        paint.setTextSize(14);
                        paint.setTypeface(Typeface.DEFAULT);
                        canvas.drawText(
                                code.getString("team") + " · QR ARENA",
                                box.exactCenterX(),
                                box.top + 93,
                                paint);
                        // The code is at most 250 units square and shrinks to the content width
                        // minus 20 on narrow media. It starts 125 units below the top, under the
                        // label and team lines.
                        int size = Math.min(250, box.width() - 20);
                        int left = (int) box.exactCenterX() - size / 2;
                        int top = box.top + 125;
                        // Requested at 800 pixels and scaled into the square, then recycled right
                        // after its only draw.
                        Bitmap bitmap = HostUi.bitmap(code.getString("value"), 800);
                        canvas.drawBitmap(
                                bitmap,
                                null,
                                new Rect(left, top, left + size, top + size),
                                null);
                        bitmap.recycle();
                        paint.setTextSize(10);
                        canvas.drawText(
                                LanguageUi.text(activity, R.string.ui_conserva_el_margen_blanco_al_recortar_c4a42),
                                box.exactCenterX(),
                                top + size + 28,
                                paint);
                        pdf.finishPage(page);
                    }
                    // The stream wraps the destination descriptor and closes it when the block
                    // ends, after the whole PDF has been written.
                    try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
                        pdf.writeTo(output);
                    }
                    // Reports the requested ranges as written, which are the pages drawn above.
                    callback.onWriteFinished(pages);
                } catch (Exception e) {
                    callback.onWriteFailed(LanguageUi.text(activity, R.string.ui_no_se_pudieron_generar_las_etiquetas_51484));
                } finally {
                    pdf.close();
                }
            }
        },
        new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .build());
    }
}
