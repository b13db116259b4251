/*
 * Shows one image, either at full size with panning or fitted to the screen; GAME_C toggles
 * between the two. loadImage first looks up the raw bytes in the CacheStore. On a hit it decodes
 * and scales at once; on a miss it shows a wait alert and starts UrlImageLoader, which fills the
 * image through the static accessors and makes this canvas current. The fitted copy is also
 * cached, as raw pixels keyed by screen size and URL.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.zenredor.support.CacheStore;
import de.zenredor.support.ChainedException;
import de.zenredor.support.DataUtil;
import de.zenredor.support.Log;
import de.zenredor.cachetrack.AppController;
import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;

public class ImageViewer
        extends GridPointerCanvas
        implements Injectable, CommandListener {

    private Command backCommand = new Command("Back", Command.SCREEN, 2);
    private AppController model;
    private CacheTrack app;
    private CacheStore cache;
    private Image image;
    private int offsetY = 0;
    private int offsetX = 0;
    private boolean fullScreen = false;
    private Image scaledImage = null;

    public ImageViewer() {
        setFullScreenMode(false);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void loadImage(String url) {

        // Each load starts unpanned and unfitted. Clearing image lets a failed lookup fall through
        // to the download branch.
        offsetY = 0;
        offsetX = 0;
        image = null;
        fullScreen = false;
        try {
            byte[] bytes = cache.get(url);
            if (bytes != null) {
                image = Image.createImage(bytes, 0, bytes.length);
                // image must be set before scaling, because scaleToScreen reads its width and
                // height for the ratio.
                scaleToScreen(url);
                app.getDisplay().setCurrent(this);
                return;
            }
        } catch (ChainedException e) {
            // A cache error is only logged; image stays null, so the download path runs.
            Log.logException("Problem getting image from cache", e);
        }
        if (image == null) {
            UrlImageLoader loader = new UrlImageLoader(this, url);
            WaitAlert a = new WaitAlert();
            a.showMessage("Loading image.", this.app.getDisplay());

            // The loader thread makes this canvas current itself, replacing the wait alert.
            loader.start();
        }
    }

    private void scaleToScreen(String url) {
        this.scaledImage = null;
        int width = getWidth();
        int height = getHeight();
        // A separate key per screen size keeps a copy fitted for another width and height from
        // being reused.
        String key = "DS" + width + "x" + height + url;
        try {
            byte[] bytes = cache.get(key);
            if (bytes != null) {
                // pixels are cached as big-endian ARGB bytes
                int[] data = new int[bytes.length / 4];
                for (int i = 0; i < data.length; i++) {
                    // The top byte needs no mask because shifting it by 24 drops the sign bits:
                    // bytes FF 10 20 30 give 0xFF102030.
                    data[i] = (bytes[i << 2] << 24) + ((bytes[(i << 2) + 1] & 0xff) << 16) + ((bytes[(i << 2) + 2] & 0xff) << 8) + (bytes[(i << 2) + 3] & 0xff);
                }
                // Alpha is ignored, and the array is read as width by height, the full screen size
                // the pixels were stored at.
                this.scaledImage = Image.createRGBImage(data, width, height, false);
                Log.debug("got downscaled image from cache");
                return;
            }
        } catch (ChainedException e) {
            e.printStackTrace();
        }
        if (scaledImage == null) {
            Image downScaled = Image.createImage(width, height);
            // An image of a wider shape than the screen keeps the screen's width, otherwise its
            // height: on 240x320 a 2:1 image becomes 240x120; a 1:2 image becomes 160x320.
            double ratio = (double) image.getWidth() / (double) image.getHeight();
            int newWidth = getWidth();
            int newHeight = getHeight();

            if (ratio > (double) newWidth / (double) newHeight) {
                newHeight = (int) (newWidth / ratio);
            } else {
                newWidth = (int) (newHeight * ratio);
            }
            if (Log.isDebugEnabled()) {
                Log.debug("downscaling from " + image.getWidth() + "x" + image.getHeight() + " to " + newWidth + "x" + newHeight + " with ratio " + ratio);
            }
            Graphics g = downScaled.getGraphics();
            // The white fill leaves white whatever part of the screen the fitted image does not
            // cover.
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);

            // The image is drawn at the top-left corner, so any unused area lies to the right or
            // below.
            g.drawImage(DataUtil.scaleImage(this.image, newWidth, newHeight), 0, 0, Graphics.TOP | Graphics.LEFT);
            this.scaledImage = downScaled;
            // The pixels are read from the whole screen-sized image, so the cached data always
            // holds width*height values of four bytes each.
            int[] cacheData = new int[width * height];
            scaledImage.getRGB(cacheData, 0, width, 0, 0, width, height);
            byte[] bytes = new byte[cacheData.length << 2];
            for (int i = 0; i < cacheData.length; i++) {
                bytes[i << 2] = (byte) (cacheData[i] >> 24);
                bytes[(i << 2) + 1] = (byte) ((cacheData[i] >> 16) & 0xff);
                bytes[(i << 2) + 2] = (byte) ((cacheData[i] >> 8) & 0xff);
                bytes[(i << 2) + 3] = (byte) cacheData[i];
            }
            Log.debug("finished downscaling");
            try {
                // The copy is cached for five days, at 86400000 ms per day.
                cache.put(key, bytes, 5 * 86400000L);
            } catch (ChainedException e) {
                Log.logException("Problem addint scaled image to cache", e);
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Panning offsets apply only to the full-size image; the fitted copy is always drawn at
        // the origin.
        if (!fullScreen) {
            if (this.image != null) {
                g.drawImage(this.image, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (this.scaledImage != null) {
                g.drawImage(this.scaledImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void commandAction(Command command, Displayable s) {
        if (command == backCommand) {
            app.goBack();
        }

    }

    public final void bindServices(ServiceLocator locator) {
        this.model = (AppController) locator.get(AppController.class);
        this.app = this.model.getMidlet();
        cache = (CacheStore) locator.get(CacheStore.class);
    }

    /**
     * A held key gets the same handling as a fresh press.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void handleAction(int keyCode, int gameAction) {
        if (gameAction == Canvas.DOWN) {
            // Each step pans 32 pixels, clamped to the range from 0 to image size minus screen
            // size. With a 500-pixel-high image on a 320-pixel screen the limit is 180, so from
            // 160 a DOWN step stops at 180 instead of 192. If the image is smaller than the screen
            // the limit is negative, and DOWN or RIGHT does nothing.
            if (offsetY < image.getHeight() - getHeight()) {
                offsetY += 32;
                if (offsetY > image.getHeight() - getHeight()) {
                    offsetY = image.getHeight() - getHeight();
                }
            }
        } else if (gameAction == Canvas.UP) {
            if (offsetY > 0) {
                offsetY -= 32;
                if (offsetY < 0) {
                    offsetY = 0;
                }
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (offsetX < image.getWidth() - getWidth()) {
                offsetX += 32;
                if (offsetX > image.getWidth() - getWidth()) {
                    offsetX = image.getWidth() - getWidth();
                }
            }
        } else if (gameAction == Canvas.LEFT) {
            if (offsetX > 0) {
                offsetX -= 32;
                if (offsetX < 0) {
                    offsetX = 0;
                }
            }
        } else if (gameAction == Canvas.GAME_C) {
            fullScreen = !fullScreen;

        }
        repaint();
    }

    /**
     * Static accessors give UrlImageLoader the cache, the app and the private scaling step.
     */
    static CacheStore getCache(ImageViewer viewer) {
        return viewer.cache;
    }

    static Image setImage(ImageViewer viewer, Image image) {
        viewer.image = image;
        return image;
    }

    static void scaleToScreen(ImageViewer viewer, String url) {
        viewer.scaleToScreen(url);
    }

    static CacheTrack getCacheTrack(ImageViewer viewer) {
        return viewer.app;
    }
}
