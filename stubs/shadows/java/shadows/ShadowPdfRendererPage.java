// Stand-in for android.graphics.pdf.PdfRenderer.Page, written for this project: a Robolectric shadow, because
// Robolectric has no native pdfium. The page has its document's size; render leaves the bitmap as it is.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    ShadowPdfRenderer document;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        document = Shadow.extract(renderer);
    }

    @Implementation
    protected int getWidth() {
        return document.width;
    }

    @Implementation
    protected int getHeight() {
        return document.height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {}

    @Implementation
    protected void close() {}

    @Implementation
    protected void doClose() {}
}
