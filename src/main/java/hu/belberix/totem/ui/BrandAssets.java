/*
 * Loads the logo once from the classpath when the class initialises and returns that same Image
 * each time. A missing or unreadable resource leaves it null.
 */
package hu.belberix.totem.ui;

import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class BrandAssets {

    private static final Image LOGO = load("/assets/belberix-logo.png");

    private BrandAssets() {
    }

    public static Image logo() {
        return LOGO;
    }

    private static Image load(String path) {
        try {
            return ImageIO.read(BrandAssets.class.getResource(path));
        } catch (IOException | IllegalArgumentException ignored) {
            return null;
        }
    }
}
