/*
 * The constructor reads all keys once from the movie stream; refreshFrom then works out the
 * rectangle for a given time into x, y, width and height, and refresh draws it offset by the
 * parent movie's position.
 */
import java.io.DataInputStream;

/**
 * A keyframed rectangle of a movie (track type 0): its place and size are interpolated between
 * the keys around the current frame, like AnimatedSprite's, and it is filled with its colour
 * and shows its image, centred, while the key before the frame says it is shown.
 */
class PlaneTrack extends LayoutElement {
    private int[] keyTimes;
    private byte[] keyFlags;
    private short[] keyXs;
    private short[] keyYs;
    private short[] keyWidths;
    private short[] keyHeights;
    private boolean[] keyShown;
    /**
     * A colour of -1 skips the fill, and only the image is drawn.
     */
    private final int color;
    GameScreen image;
    int x;
    int y;
    int width;
    int height;
    boolean visible;

    /**
     * Reads count keys, each an int time, a flag byte, four shorts (x, y, width, height) and a
     * shown flag, then an image id, where 0 means no image, then the colour; this order must match
     * the stream.
     */
    public PlaneTrack(Movie movie, DataInputStream stream) {
        super(movie, stream);
        try {
            int count = stream.readShort();
            keyTimes = new int[count];
            keyFlags = new byte[count];
            keyXs = new short[count];
            keyYs = new short[count];
            keyWidths = new short[count];
            keyHeights = new short[count];
            keyShown = new boolean[count];
            for (int i = 0; i < count; i++) {
                keyTimes[i] = stream.readInt();
                keyFlags[i] = stream.readByte();
                keyXs[i] = stream.readShort();
                keyYs[i] = stream.readShort();
                keyWidths[i] = stream.readShort();
                keyHeights[i] = stream.readShort();
                keyShown[i] = stream.readBoolean();
            }
            int imageId = stream.readInt();
            if (imageId != 0) {
                image = new GameScreen(GameScreen.loadResource(imageId));
            }
            color = stream.readInt();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    protected final int getOffsetX() {
        return x;
    }

    protected final int getOffsetY() {
        return y;
    }

    protected final int getWidth() {
        return width;
    }

    protected final int getHeight() {
        return height;
    }

    /**
     * Both ends are shifted up 10 bits before lerpFixed and the result shifted back, so the value
     * returned is in whole units again.
     */
    private static int mix(int low, int high, int fraction) {
        return GameScreen.lerpFixed(low << 10, high << 10, fraction) >> 10;
    }

    public void refreshFrom(int time) {
        super.refreshFrom(time);
        // Cleared first, so a movie that is not playing, a time with no key before it, or a hidden
        // key leaves refresh drawing nothing.
        visible = false;
        if (!parent.playing) {
            return;
        }
        // findSegment fills the inherited lowIndex and highIndex around time; a lowIndex of -1
        // counts as no key before it.
        findSegment(time, keyTimes);
        int lo = lowIndex;
        int hi = highIndex;
        if (lo == -1 || !keyShown[lo]) {
            return;
        }
        int fraction = interpolate(time, keyTimes[lo], keyTimes[hi]);
        // Sizes are scaled by each key's flags before positions are resolved, because resolveX and
        // resolveY take that key's scaled size.
        int lowWidth = scaleWidth(keyFlags[lo], keyWidths[lo]);
        int highWidth = scaleWidth(keyFlags[hi], keyWidths[hi]);
        int lowHeight = scaleHeight(keyFlags[lo], keyHeights[lo]);
        int highHeight = scaleHeight(keyFlags[hi], keyHeights[hi]);
        width = mix(lowWidth, highWidth, fraction);
        height = mix(lowHeight, highHeight, fraction);
        x = mix(resolveX(keyFlags[lo], keyXs[lo], lowWidth), resolveX(keyFlags[hi], keyXs[hi], highWidth), fraction);
        y = mix(resolveY(keyFlags[lo], keyYs[lo], lowHeight), resolveY(keyFlags[hi], keyYs[hi], highHeight), fraction);
        visible = true;
    }

    public void refresh() {
        if (!visible) {
            return;
        }
        if (color != -1) {
            Assets.setColor(color);
            Assets.fillRect(getX(), getY(), width, height);
        }
        if (image != null) {
            // Centres the image: a 40-wide rectangle with a 20-wide image gives (40 - 20) >> 1 =
            // 10; a larger image gets a negative offset and overhangs both sides equally.
            image.draw(getX() + (width - image.getWidth() >> 1), getY() + (height - image.getHeight() >> 1), 0);
        }
    }

    /** Left edge on the screen. */
    public final int getX() {
        return x + parent.posX;
    }

    /** Top edge on the screen. */
    public final int getY() {
        return y + parent.posY;
    }

    /**
     * Throws the caught throwable unchanged, checked or not, without declaring it; returning
     * RuntimeException lets callers write throw rethrow(...), so the compiler sees the catch end
     * and the final colour field counts as assigned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
