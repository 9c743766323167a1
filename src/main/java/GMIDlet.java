/*
 * Runs the MIDlet lifecycle and offers static helpers that the game uses to read strings, images
 * and sounds from a DataInputStream, to draw through the shared graphics field, and to play
 * sounds. startApp builds the GameCanvas and starts its thread only on the first start, and later
 * starts only forward showNotify. The drawing helpers need graphics to be assigned and images to
 * be sized by allocateImages before they are used. The sound helpers need loadSounds to fill the
 * 14-slot table first, and flag bit 1 gates all playback.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font altFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Graphics graphics;
    private static Display display;
    private static GameCanvas canvas;
    public static Image[] images;
    /**
     * Starts as 1|4|8|16 = 29. Bit 1 enables sound, and setFlag calls onFlagsChanged when bit 8
     * changes.
     */
    public static byte flags = (1 << 0) | (1 << 2) | (1 << 3) | (1 << 4);
    /**
     * Each slot holds either a realized Player or a short[3] tone of note, duration and volume for
     * Manager.playTone. Slots 0 and 1 hold looping tracks.
     */
    private static Object[] sounds;
    /**
     * Indexed by a byte from the sound data and appended to "audio/", so index 0 gives the content
     * type "audio/midi".
     */
    private static final String[] audioTypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq" };
    private static Player currentPlayer;

    public final void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        // The current displayable is null only on the first start. When the app resumes after a
        // pause, the canvas already exists, so it is only notified.
        if (display.getCurrent() == null) {
            // Creates the canvas instance
            canvas = new GameCanvas(this);

            // Use full-screen mode for the canvas
            canvas.setFullScreenMode(true);

            // Set the canvas instance to the display
            display.setCurrent(canvas);

            // Creates a new thread and starts it
            new Thread(canvas).start();
        } else {
            canvas.showNotify();
        }
    }

    public final void pauseApp() {
        // The null check covers a pause that arrives before startApp has created the canvas.
        if (canvas != null)
            canvas.hideNotify();
    }

    public final void destroyApp(boolean forced) {
    }

    public final void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    public static final String[] readStringArray(DataInputStream dis) throws IOException {
        // The count is a signed short, so a negative value makes the array allocation throw
        // NegativeArraySizeException.
        int size = dis.readShort();
        String[] array = new String[size];
        for (int i = 0; i < size; ++i) {
            array[i] = dis.readUTF();
        }
        return array;
    }

    public static final void allocateImages(int count) {
        images = new Image[count];
    }

    public static final int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public static final int getImageHeight(int index) {
        return images[index].getHeight();
    }

    public static final Image loadImage(DataInputStream dis, int index) throws IOException {
        Image image = null;

        // The slot is cleared first, so if the read throws, the slot holds null rather than the
        // previous image.
        if (index >= 0)
            images[index] = null;

        // A size of zero or less yields a null image. Because the size is a short, an image can be
        // at most 32767 bytes.
        short size = dis.readShort();

        if (size > 0) {
            byte[] buffer = new byte[size];
            dis.readFully(buffer, 0, size);
            image = Image.createImage(buffer, 0, size);
        }

        if (index >= 0)
            images[index] = image;

        return image;
    }

    public static final void drawImageAt(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawImageIndexed(int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    /**
     * Draws frame (column, row) of a sprite sheet with the given columns and rows. clipRect
     * intersects the caller's clip, so nothing lands outside it. For example, a 110-pixel-wide image
     * with 11 columns gives 10-pixel cells, and column 3 is drawn at x - 30.
     */
    public static final void drawClippedFrame(int index, int x, int y, int columns, int rows, int column, int row) {
        Image img = images[index];
        int cliprx = graphics.getClipX();
        int clipry = graphics.getClipY();
        int cliprw = graphics.getClipWidth();
        int cliprh = graphics.getClipHeight();
        // Integer division means any leftover pixels past the last whole column or row are never
        // shown.
        int frameWidth = img.getWidth() / columns;
        int frameHeight = img.getHeight() / rows;
        graphics.clipRect(x, y, frameWidth, frameHeight);
        graphics.drawImage(img, x - column * frameWidth, y - row * frameHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(cliprx, clipry, cliprw, cliprh);
    }

    /**
     * Draws right to left, ending just left of x, with the least significant digit first. When
     * value is 42 and length is 4, the output is blank, blank, 4, 2. With isNumberTime the empty
     * places are padded with zeros, giving 0042. A value of 0 still shows one 0 in the rightmost
     * place.
     */
    public static final void drawNumber(int imageIndex, int value, int length, int x, int y, int offset, boolean isNumberTime) {
        // The digit strip holds 11 frames: digits 0-9 and a blank at frame 10
        int width = getImageWidth(imageIndex) / 11;
        int newX = x - width;
        int valueToDraw;
        boolean zero;
        for (int i = 0; i < length; ++i) {
            valueToDraw = 10;
            zero = i == 0;
            if (value > 0)
                valueToDraw = value % 10;
            else
                if (value == 0)
                    if (isNumberTime || zero)
                        valueToDraw = 0;
            drawClippedFrame(imageIndex, newX, y, 11, 1, valueToDraw, 0);
            // The gap widens to offset*3 after every third digit, which groups digits in threes.
            // With width 10 and offset 1, the digits start at x-10, x-21 and x-32, then at x-45.
            newX -= width + ((i + 1) % 3 == 0 ? offset * 3 : offset);
            value /= 10;
        }
    }

    /**
     * Maps 90, 8192 and 16384 to the next stored image, 180 to index+2 and 270 to index+3. Any
     * other value draws the base image.
     */
    public static final void drawTransformedFrame(int index, int x, int y, int anchorSpX, int anchorSpY, int width, int height, int transform) {
        // Transformed variants are stored as consecutive images after the base one
        switch (transform) {
            case 90:
            case 8192:
            case 16384:
                ++index;
                break;
            case 180:
                index += 2;
                break;
            case 270:
                index += 3;
                break;
        }
        Image img = images[index];
        int cliprx = graphics.getClipX();
        int clipry = graphics.getClipY();
        int cliprw = graphics.getClipWidth();
        int cliprh = graphics.getClipHeight();
        // setClip replaces the caller's clip with this rectangle instead of intersecting it as
        // drawClippedFrame does.
        graphics.setClip(x, y, width, height);
        // anchorSpX and anchorSpY give where the wanted region sits inside the image, so the
        // region lines up with (x, y).
        graphics.drawImage(img, x - anchorSpX, y - anchorSpY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(cliprx, clipry, cliprw, cliprh);
    }

    public static final void setFlag(int flag, boolean enabled) {
        if (enabled)
            flags |= flag;
        else
            flags &= ~flag;
        // Only flags 8 and 1 have side effects; every other flag only changes the bits.
        if (flag == 8) {
            onFlagsChanged();
        } else if (flag == 1) {
            if (enabled) {
                // Turning sound on starts track 1 while a game object exists, and track 0
                // otherwise.
                playSound(GameCanvas.game != null ? 1 : 0);
            } else {
                if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                    try {
                        currentPlayer.stop();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static final boolean isFlagSet(int flag) {
        return (flag & flags) > 0;
    }

    public static final void onFlagsChanged() {
    }

    public static final void vibrate(int duration) {
        display.vibrate(duration);
    }

    /**
     * currentPlayer is kept after stopping, so resumeSound can restart the same track later.
     */
    public static final void stopSound() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (MediaException e) {
            }
        }
    }

    public static final void resumeSound() {
        if ((flags & 1) > 0 && currentPlayer != null) {
            // Only the looping tracks in slots 0 and 1 are resumed, while one-shot effects are
            // left stopped.
            if (currentPlayer == sounds[0] || currentPlayer == sounds[1]) {
                try {
                    currentPlayer.start();
                } catch (MediaException e) {
                }
            }
        }
    }

    public static final void playSound(int index) {
        if ((flags & 1) > 0) {
            // An out-of-range index or an empty slot clears currentPlayer. For slot 1 it first
            // stops any running player, so a missing game track silences the menu track.
            if (index < 0 || index >= sounds.length || sounds[index] == null) {
                if (index == 1 && (currentPlayer != null && currentPlayer.getState() == Player.STARTED)) {
                    try {
                        currentPlayer.stop();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }
                currentPlayer = null;
                return;
            }
            if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                // Requesting a looping track that is already running returns early, so the track
                // does not restart from the beginning.
                if (currentPlayer == sounds[index] && (index == 0 || index == 1)) return;
                try {
                    currentPlayer.stop();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
            if (sounds[index] instanceof Player) {
                currentPlayer = (Player) sounds[index];
                try {
                    currentPlayer.start();
                } catch (MediaException e) {
                }
            } else {
                // Tones play through Manager.playTone and leave currentPlayer unchanged, so a
                // running track was still stopped above.
                short[] tone = (short[]) sounds[index];
                try {
                    Manager.playTone(tone[0], tone[1], tone[2]);
                } catch (MediaException e) {
                }
            }
        }
    }

    public static final void loadSounds(DataInputStream dis) throws IOException {
        sounds = new Object[14];
        int count;
        byte index;
        // After the entry count, each entry has a type byte, then its payload, then a short slot
        // count with one slot byte per slot, and a trailing short.
        count = dis.readShort();
        // Each entry is a sound followed by the slots it is assigned to; a failing entry is skipped
        while (count-- > 0) {
            try {
                Object sound = null;
                switch (dis.readByte()) {
                    case 0x04:
                        byte[] data = new byte[dis.readShort()];
                        dis.readFully(data);

                        InputStream is = new ByteArrayInputStream(data);
                        Player player = null;
                        try {
                            // An audioTypes index out of range throws inside this try block, which
                            // leaves sound null but keeps the stream aligned for the slot list.
                            player = Manager.createPlayer(is, "audio/" + audioTypes[dis.readByte()]);
                            player.realize();
                            try {
                                // A failed prefetch is ignored, and the realized player is still
                                // stored.
                                player.prefetch();
                            } catch (MediaException e) {
                            }
                            sound = player;
                        } catch (Exception e) {
                            // A player that cannot be built leaves the slots empty.
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        break;

                    case 0x05:
                        short[] tone = new short[3];
                        tone[0] = dis.readByte();
                        tone[1] = dis.readShort();
                        tone[2] = dis.readByte();

                        sound = tone;
                        break;

                    default:
                        // An unknown type means the payload length is unknown, so the whole load
                        // stops and the remaining entries are not read.
                        return;
                }
                int slotCount = dis.readShort();
                while (slotCount-- > 0) {
                    index = dis.readByte();
                    // An index outside 0 to 13 throws and is caught by the outer catch, which
                    // skips the rest of this entry, including the trailing short. The same sound
                    // object may fill several slots.
                    sounds[index] = sound;
                    if (index == 0 || index == 1) {
                        if (sound instanceof Player) {
                            ((Player)sound).setLoopCount(-1);
                        }
                    }
                }
                // The trailing short of each entry is consumed and discarded.
                dis.readShort();
            } catch (Exception e) {
            }
        }
    }
}
