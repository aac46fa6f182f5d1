import java.io.DataInputStream;

public final class AnimatedSprite extends LayoutElement {
    // Keyframed rectangle property: interpolates position, size and six channel values
    // between the keys around the given time and draws the result.
    private int drawX;
    private int drawY;
    private int blendU;
    private int blendV;
    private boolean visible;
    private int colorR;
    private int colorG;
    private int colorB;
    private int colorA;
    private int colorC;
    private int colorD;
    private int[] keyTimes;
    private short[] frameStarts;
    private short[] frameEnds;
    private byte[] frameIndices;
    private short[] frameXs;
    private short[] frameYs;
    private boolean[] frameFlags;
    private short[] frameR;
    private short[] frameG;
    private short[] frameB;
    private short[] frameA;
    private short[] frameC;
    private short[] frameD;

    public AnimatedSprite(Movie movie, DataInputStream stream) {
        super(movie, stream);
        try {
            short count = stream.readShort();
            keyTimes = new int[count];
            frameStarts = new short[count];
            frameEnds = new short[count];
            frameIndices = new byte[count];
            frameXs = new short[count];
            frameYs = new short[count];
            frameFlags = new boolean[count];
            frameR = new short[count];
            frameG = new short[count];
            frameB = new short[count];
            frameA = new short[count];
            frameC = new short[count];
            frameD = new short[count];
            for (int index = 0; index < count; index++) {
                keyTimes[index] = stream.readInt();
                frameStarts[index] = stream.readShort();
                frameEnds[index] = stream.readShort();
                frameIndices[index] = stream.readByte();
                stream.readByte();
                frameXs[index] = stream.readShort();
                frameYs[index] = stream.readShort();
                frameFlags[index] = stream.readByte() != 0;
                frameR[index] = (short) stream.readUnsignedByte();
                frameG[index] = (short) stream.readUnsignedByte();
                frameB[index] = (short) stream.readUnsignedByte();
                frameA[index] = (short) stream.readUnsignedByte();
                frameC[index] = (short) stream.readUnsignedByte();
                frameD[index] = (short) stream.readUnsignedByte();
            }
        } catch (Throwable error) {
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
        return blendU;
    }

    protected final int getHeight() {
        return blendV;
    }

    public final void refreshFrom(int time) {
        super.refreshFrom(time);
        if (!parent.playing) {
            visible = false;
            return;
        }
        LayoutElement.findSegment(time, keyTimes);
        if (LayoutElement.lowIndex != -1 && frameFlags[LayoutElement.lowIndex]) {
            int fraction = LayoutElement.interpolate(time, keyTimes[LayoutElement.lowIndex], keyTimes[LayoutElement.highIndex]);
            int lowX = scaleWidth(frameIndices[LayoutElement.lowIndex], frameXs[LayoutElement.lowIndex]) << 10;
            int lowY = scaleHeight(frameIndices[LayoutElement.lowIndex], frameYs[LayoutElement.lowIndex]) << 10;
            int highX = scaleWidth(frameIndices[LayoutElement.highIndex], frameXs[LayoutElement.highIndex]) << 10;
            int highY = scaleHeight(frameIndices[LayoutElement.highIndex], frameYs[LayoutElement.highIndex]) << 10;
            int lowResolvedX = resolveX(frameIndices[LayoutElement.lowIndex], frameStarts[LayoutElement.lowIndex], lowX >> 10) << 10;
            int lowResolvedY = resolveY(frameIndices[LayoutElement.lowIndex], frameEnds[LayoutElement.lowIndex], lowY >> 10) << 10;
            int highResolvedX = resolveX(frameIndices[LayoutElement.highIndex], frameStarts[LayoutElement.highIndex], highX >> 10) << 10;
            int highResolvedY = resolveY(frameIndices[LayoutElement.highIndex], frameEnds[LayoutElement.highIndex], highY >> 10) << 10;
            blendU = GameScreen.lerpFixed(lowX, highX, fraction) >> 10;
            blendV = GameScreen.lerpFixed(lowY, highY, fraction) >> 10;
            drawX = GameScreen.lerpFixed(lowResolvedX, highResolvedX, fraction) >> 10;
            drawY = GameScreen.lerpFixed(lowResolvedY, highResolvedY, fraction) >> 10;
            colorR = (1024 - fraction) * frameR[LayoutElement.lowIndex] + fraction * frameR[LayoutElement.highIndex] >> 10;
            colorG = (1024 - fraction) * frameG[LayoutElement.lowIndex] + fraction * frameG[LayoutElement.highIndex] >> 10;
            colorB = (1024 - fraction) * frameB[LayoutElement.lowIndex] + fraction * frameB[LayoutElement.highIndex] >> 10;
            colorA = (1024 - fraction) * frameA[LayoutElement.lowIndex] + fraction * frameA[LayoutElement.highIndex] >> 10;
            colorC = (1024 - fraction) * frameC[LayoutElement.lowIndex] + fraction * frameC[LayoutElement.highIndex] >> 10;
            colorD = (1024 - fraction) * frameD[LayoutElement.lowIndex] + fraction * frameD[LayoutElement.highIndex] >> 10;
            visible = true;
            return;
        }
        visible = false;
    }

    public final void refresh() {
        if (!visible) {
            return;
        }
        GameScreen.fillGradientRect(drawX + parent.posX, drawY + parent.posY, blendU, blendV, colorR, colorG, colorB, colorA, colorC, colorD);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
