package rs.dorvenor.master.PosPrint.escpos;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Images drawn on receipts, read from the class path folder /rs/dorvenor/master/img/escpos/: the
 * shop logo printed above the receipt text (logo.png) and the sample images named in
 * sampleImages. Replacing a file there changes the printed image.
 */
public class SliceImage {

    private static final String FOLDER = "/rs/dorvenor/master/img/escpos/";

    public enum sampleImages {
        big_image_576("big_image_576.png");

        private final String fileName;

        sampleImages(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * The logo, or null when there is none or it has no visible pixel (nothing to print).
     */
    public static BufferedImage getLogo() {
        BufferedImage logo = read("logo.png");
        // A logo whose pixels are all white or transparent counts as no logo, so callers skip
        // printing it.
        return logo == null || isBlank(logo) ? null : logo;
    }

    /** The sample image, or null when its file is missing or unreadable. */
    public static BufferedImage getImage(sampleImages image) {
        return read(image.getFileName());
    }

    private static BufferedImage read(String fileName) {
        // The leading slash in FOLDER makes the resource path absolute on the class path,
        // independent of this class's package.
        try (InputStream is = SliceImage.class.getResourceAsStream(FOLDER + fileName)) {
            // A missing resource gives null here. ImageIO.read also returns null when no reader
            // knows the file's format.
            return is == null ? null : ImageIO.read(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** True when every pixel is transparent or white. */
    private static boolean isBlank(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // A pixel counts as visible only if its alpha is non-zero and its RGB is not
                // exactly 0xFFFFFF. Near-white such as 0xFEFEFE already counts as visible.
                if ((argb >>> 24) != 0 && (argb & 0xFFFFFF) != 0xFFFFFF) {
                    return false;
                }
            }
        }
        return true;
    }
}
