package rs.dorvenor.master.helper;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.ImageWrapperInterface;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts an image into horizontal strips so it can be sent to an ESC/POS printer piece by piece.
 */
public class ImageHelper {

    final int     maxWidth;
    final int     maxHeight;

    /**
     *
     * Instantiates a new instance of {@link ImageHelper}.
     *
     * @param maxWidth Specifies the maximum width (in pixels) that the sliced
     *                 images should have.
     */
    public ImageHelper(int maxWidth) {
        this(maxWidth, DEFAULT_SLICE_HEIGHT);
    }

    /**
     * Default slice height, used when the requested height is below 24
     */
    private static final int DEFAULT_SLICE_HEIGHT = 12;

    /**
     *
     * Instantiates a new instance of {@link ImageHelper}.
     *
     * @param maxWidth  Specifies the maximum width (in pixels) that the sliced
     *                  images should have.
     * @param maxHeight Specifies the maximum height (in pixels) that the sliced
     *                  images should have; values below 24 are replaced by
     *                  the default height.
     */
    public ImageHelper(int maxWidth, int maxHeight) {
        // Any height under 24, including the 12 passed by the one-argument constructor, ends up as
        // 12; only 24 and above are kept as given.
        if (maxHeight < 24) {
            maxHeight = DEFAULT_SLICE_HEIGHT;
        }
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     *
     * Slice an image into smaller ones.
     *
     * This method slices an image into horizontal strips of at most the
     * instance's {@code maxHeight}, each cut to at most {@code maxWidth}
     * pixels wide.
     *
     * @param coffeeImage image to slice
     * @return A list containing the sliced images.
     */
    public List<BufferedImage> sliceImage(BufferedImage coffeeImage) {
        List<BufferedImage> listImages = new ArrayList<>();
        int x = 0;
        int y = 0;
        int x_offset = maxWidth;
        int y_offset = maxHeight;
        do {
            // Clamps keep the subimage rectangle inside the source, since getSubimage throws when
            // the region falls outside the image.
            if (x > coffeeImage.getWidth() - 1) {
                x = coffeeImage.getWidth() - 1;
            }
            // Strips always start at column 0, so maxWidth larger than the image shrinks to the
            // image width; x itself never moves.
            if ((x + x_offset) > coffeeImage.getWidth()) {
                x_offset = coffeeImage.getWidth() - x;
            }
            if (y >= coffeeImage.getHeight() - 1) {
                y = coffeeImage.getHeight() - 1;
            }
            // The last strip gets whatever rows remain. Example: height 30 with maxHeight 12 gives
            // strips of 12, 12 and 6 rows.
            if ((y + y_offset) > coffeeImage.getHeight()) {
                y_offset = coffeeImage.getHeight() - y;
            }
            // getSubimage returns a view over the source image's pixels, so each strip changes
            // with the source.
            listImages.add( coffeeImage.getSubimage(0, y, x_offset, y_offset) );
            // The loop runs at least once, so an image of any positive height yields at least one
            // strip.
            y += y_offset;
        } while (y < coffeeImage.getHeight());

        return listImages;
    }

    /**
     * Each strip is written as its own EscPos image in order, top to bottom, using the same
     * wrapper and bitonal algorithm.
     */
    public void write(EscPos escPos, BufferedImage image, ImageWrapperInterface wrapper, Bitonal bitonalAlgorithm) throws IOException, IOException {
        List<BufferedImage> images = sliceImage(image);
        for (BufferedImage img : images) {
            escPos.write(wrapper, new EscPosImage(new CoffeeImageImpl(img), bitonalAlgorithm));
        }
    }
}
