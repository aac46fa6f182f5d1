/*
 * Reads a keyframe table from a binary stream and animates a gradient-filled rectangle with it.
 * The constructor reads the table once. refreshFrom calls findSegment and then reads the key
 * indexes it leaves in LayoutElement's static lowIndex and highIndex. It blends size, position and
 * both colour sets in 10-bit fixed point and caches the results in fields. refresh draws that
 * cached rectangle relative to the parent's position, so refreshFrom must run first for the
 * current time. Nothing is drawn while the parent is not playing or the lower key is hidden.
 */
import java.io.DataInputStream;

public final class AnimatedSprite extends LayoutElement {
    // Keyframed rectangle property: interpolates position, size and six channel values
    // between the keys around the given time and draws the result.
    private int drawX;
    private int drawY;
    private int width;
    private int height;
    private boolean visible;
    private int colorR;
    private int colorG;
    private int colorB;
    private int colorR2;
    private int colorG2;
    private int colorB2;
    /**
     * Parallel arrays with one entry per key, all sized by the count read in the constructor;
     * keyTimes drives the segment search.
     */
    private int[] keyTimes;
    private short[] keyXs;
    private short[] keyYs;
    private byte[] keyFlags;
    private short[] keyWidths;
    private short[] keyHeights;
    private boolean[] keyShown;
    private short[] keyR;
    private short[] keyG;
    private short[] keyB;
    private short[] keyR2;
    private short[] keyG2;
    private short[] keyB2;

    public AnimatedSprite(Movie movie, DataInputStream stream) {
        super(movie, stream);
        try {
            // Each key record is 21 bytes: an int time, short x and y, a flags byte, one ignored
            // byte, short width and height, a shown byte and six unsigned colour bytes, read in
            // exactly this order.
            short count = stream.readShort();
            keyTimes = new int[count];
            keyXs = new short[count];
            keyYs = new short[count];
            keyFlags = new byte[count];
            keyWidths = new short[count];
            keyHeights = new short[count];
            keyShown = new boolean[count];
            keyR = new short[count];
            keyG = new short[count];
            keyB = new short[count];
            keyR2 = new short[count];
            keyG2 = new short[count];
            keyB2 = new short[count];
            for (int index = 0; index < count; index++) {
                keyTimes[index] = stream.readInt();
                keyXs[index] = stream.readShort();
                keyYs[index] = stream.readShort();
                keyFlags[index] = stream.readByte();
                // Ignored byte, but it must still be consumed so the fields after it line up.
                stream.readByte();
                keyWidths[index] = stream.readShort();
                keyHeights[index] = stream.readShort();
                keyShown[index] = stream.readByte() != 0;
                // Read unsigned so channel values run from 0 to 255 instead of going negative.
                keyR[index] = (short) stream.readUnsignedByte();
                keyG[index] = (short) stream.readUnsignedByte();
                keyB[index] = (short) stream.readUnsignedByte();
                keyR2[index] = (short) stream.readUnsignedByte();
                keyG2[index] = (short) stream.readUnsignedByte();
                keyB2[index] = (short) stream.readUnsignedByte();
            }
        } catch (Throwable error) {
            // Any read failure, including a checked IOException, leaves the constructor unchecked
            // through rethrow.
            throw rethrow(error);
        }
    }

    protected final int getOffsetX() {
        return drawX;
    }

    protected final int getOffsetY() {
        return drawY;
    }

    protected final int getWidth() {
        return width;
    }

    protected final int getHeight() {
        return height;
    }

    public final void refreshFrom(int time) {
        super.refreshFrom(time);
        if (!parent.playing) {
            visible = false;
            return;
        }
        LayoutElement.findSegment(time, keyTimes);
        // Only the lower key's shown flag decides visibility; lowIndex is -1 when no key brackets
        // the time, which also hides the sprite.
        if (LayoutElement.lowIndex != -1 && keyShown[LayoutElement.lowIndex]) {
            // fraction acts as the upper key's weight out of 1024, matching the 1024 - fraction
            // weights below.
            int fraction = LayoutElement.interpolate(time, keyTimes[LayoutElement.lowIndex], keyTimes[LayoutElement.highIndex]);
            // Sizes are scaled by the key's flags and kept shifted left by 10 for interpolation;
            // the scaled size is then passed to resolveX and resolveY, so a key's position can
            // depend on its own size.
            int lowX = scaleWidth(keyFlags[LayoutElement.lowIndex], keyWidths[LayoutElement.lowIndex]) << 10;
            int lowY = scaleHeight(keyFlags[LayoutElement.lowIndex], keyHeights[LayoutElement.lowIndex]) << 10;
            int highX = scaleWidth(keyFlags[LayoutElement.highIndex], keyWidths[LayoutElement.highIndex]) << 10;
            int highY = scaleHeight(keyFlags[LayoutElement.highIndex], keyHeights[LayoutElement.highIndex]) << 10;
            int lowResolvedX = resolveX(keyFlags[LayoutElement.lowIndex], keyXs[LayoutElement.lowIndex], lowX >> 10) << 10;
            int lowResolvedY = resolveY(keyFlags[LayoutElement.lowIndex], keyYs[LayoutElement.lowIndex], lowY >> 10) << 10;
            int highResolvedX = resolveX(keyFlags[LayoutElement.highIndex], keyXs[LayoutElement.highIndex], highX >> 10) << 10;
            int highResolvedY = resolveY(keyFlags[LayoutElement.highIndex], keyYs[LayoutElement.highIndex], highY >> 10) << 10;
            width = GameScreen.lerpFixed(lowX, highX, fraction) >> 10;
            height = GameScreen.lerpFixed(lowY, highY, fraction) >> 10;
            drawX = GameScreen.lerpFixed(lowResolvedX, highResolvedX, fraction) >> 10;
            drawY = GameScreen.lerpFixed(lowResolvedY, highResolvedY, fraction) >> 10;
            // Colours blend as (1024 - fraction) * low + fraction * high, shifted back down; e.g.
            // fraction 256, low 200, high 40 gives (153600 + 10240) >> 10 = 160.
            colorR = (1024 - fraction) * keyR[LayoutElement.lowIndex] + fraction * keyR[LayoutElement.highIndex] >> 10;
            colorG = (1024 - fraction) * keyG[LayoutElement.lowIndex] + fraction * keyG[LayoutElement.highIndex] >> 10;
            colorB = (1024 - fraction) * keyB[LayoutElement.lowIndex] + fraction * keyB[LayoutElement.highIndex] >> 10;
            colorR2 = (1024 - fraction) * keyR2[LayoutElement.lowIndex] + fraction * keyR2[LayoutElement.highIndex] >> 10;
            colorG2 = (1024 - fraction) * keyG2[LayoutElement.lowIndex] + fraction * keyG2[LayoutElement.highIndex] >> 10;
            colorB2 = (1024 - fraction) * keyB2[LayoutElement.lowIndex] + fraction * keyB2[LayoutElement.highIndex] >> 10;
            visible = true;
            return;
        }
        visible = false;
    }

    /**
     * Draws the values cached by the last refreshFrom; drawX and drawY are offsets from the
     * parent's posX and posY.
     */
    public final void refresh() {
        if (!visible) {
            return;
        }
        GameScreen.fillGradientRect(drawX + parent.posX, drawY + parent.posY, width, height, colorR, colorG, colorB, colorR2, colorG2, colorB2);
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to T is erased;
     * the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
