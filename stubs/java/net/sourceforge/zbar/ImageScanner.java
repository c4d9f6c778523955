/*
 * Stand-in for the ZBar Android bindings (a native library), which no registry serves. The
 * decoding is handed on to zxing core: the luminance bytes of a Y800 Image are read through a
 * PlanarYUVLuminanceSource and decoded with zxing's MultiFormatReader.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    private final MultiFormatReader mReader = new MultiFormatReader();
    /** Settings by "symbology:config"; stored only, zxing has no per-line density. */
    private final Map<String, Integer> mConfig = new HashMap<String, Integer>();
    private SymbolSet mResults = new SymbolSet(new ArrayList<Symbol>());

    public void setConfig(int symbology, int config, int value) {
        mConfig.put(symbology + ":" + config, value);
    }

    /**
     * Returns the number of barcodes found (0 or 1), or -1 when the image cannot be read (a format
     * other than Y800, or fewer bytes than width * height).
     */
    public int scanImage(Image image) {
        List<Symbol> symbols = new ArrayList<Symbol>(1);
        mResults = new SymbolSet(symbols);
        String format = image.getFormat();
        byte[] data = image.getData();
        int width = image.getWidth();
        int height = image.getHeight();
        if (!("Y800".equals(format) || "GREY".equals(format)) || data == null || width <= 0 || height <= 0
                || data.length < width * height) {
            return -1;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // MultiFormatReader.decode returns a single Result, so at most one barcode is
            // reported, whereas ZBar's native scanner reports every barcode it finds in the image.
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            symbols.add(new Symbol(result.getText()));
        } catch (ReaderException e) {
            // no barcode in this image
        } finally {
            mReader.reset();
        }
        return symbols.size();
    }

    public SymbolSet getResults() {
        return mResults;
    }
}
