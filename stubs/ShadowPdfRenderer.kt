/*
 * Stand-in for Android's PDF renderer, whose native part Robolectric lacks: a shadow of
 * android.graphics.pdf.PdfRenderer and its Page that hands the work to PDFBox. Registered in
 * src/test/resources/robolectric.properties for the tests and the start.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    lateinit var document: PDDocument
    private lateinit var input: ParcelFileDescriptor

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The renderer owns the descriptor and closes it with itself, as on Android.
        this.input = input
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    protected fun close() {
        document.close()
        input.close()
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var document: PDDocument
        private var index = 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract<ShadowPdfRenderer>(renderer).document
            this.index = index
        }

        @Implementation
        protected fun getIndex(): Int = index

        /** Page width in points, as Android gives it. */
        @Implementation
        protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

        @Implementation
        protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

        /** Draws the whole page into the whole bitmap (no clip or transform is asked for here). */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val scale = destination.width.toFloat() / getWidth()
            val image = PDFRenderer(document).renderImage(index, scale)
            val width = minOf(image.width, destination.width)
            val height = minOf(image.height, destination.height)
            val pixels = image.getRGB(0, 0, width, height, null, 0, width)
            destination.setPixels(pixels, 0, width, 0, 0, width, height)
        }

        @Implementation
        protected fun close() {
        }
    }
}
