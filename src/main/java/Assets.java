import java.io.DataInputStream;

/**
 * Sprite tables that SequenceWalker walks, filled group by group by GameScreen.loadFrameSet.
 * A group holds layers (lists of parts placed at offsets) and animations (lists of segments,
 * each showing one layer for a duration). A part is a global sprite id: ids below FIRST_FILL
 * are images, the others plain rectangles of a type (4 anchor, 3 body, 2 hit box, 16 marker),
 * a size and a colour (-1 draws nothing).
 */
public final class Assets {
    static final int GROUPS = 64;
    static final int VARIANTS = 8;
    static final int FIRST_FILL = 0x72;
    static final int SPRITE_TABLE = 67109119;

    static int[][][] segmentDurations = new int[GROUPS][][];
    static int[][][] layerRefs = new int[GROUPS][][];
    static int[][] partCounts = new int[GROUPS][];
    static int[][][] frameIndices = new int[GROUPS][][];
    static int[][][] partOffsets = new int[GROUPS][][];
    static int[][] remapIndex = new int[GROUPS][];
    static short[][] pairFirst = new short[GROUPS * VARIANTS][];
    static short[][] pairSecond = new short[GROUPS * VARIANTS][];

    static int[] fillColors;
    private static byte[] spriteTypes;
    private static int[] spriteSizes;
    private static GameScreen[] images = new GameScreen[FIRST_FILL];

    private static void loadSpriteTable() throws java.io.IOException {
        DataInputStream in = GameScreen.openStream(SPRITE_TABLE);
        int count = in.readShort();
        spriteTypes = new byte[count];
        spriteSizes = new int[count];
        fillColors = new int[count];
        for (int i = 0; i < count; i++) {
            spriteTypes[i] = in.readByte();
            spriteSizes[i] = in.readUnsignedByte() << 16 | in.readUnsignedByte();
            fillColors[i] = in.readInt();
        }
        in.close();
    }

    /** Reads group data from its resource; variant 0 shows the parts as they are, the others remap some. */
    static void load(int group, DataInputStream in) throws java.io.IOException {
        if (spriteTypes == null) {
            loadSpriteTable();
        }
        int variants = in.readByte();
        remapIndex[group] = new int[variants];
        for (int v = 0; v < variants; v++) {
            int pairs = in.readShort();
            remapIndex[group][v] = pairs == 0 ? -1 : group * VARIANTS + v;
            short[] from = new short[pairs];
            short[] to = new short[pairs];
            for (int p = 0; p < pairs; p++) {
                from[p] = in.readShort();
                to[p] = in.readShort();
            }
            pairFirst[group * VARIANTS + v] = from;
            pairSecond[group * VARIANTS + v] = to;
        }
        int layers = in.readShort();
        partCounts[group] = new int[layers];
        frameIndices[group] = new int[layers][];
        partOffsets[group] = new int[layers][];
        for (int l = 0; l < layers; l++) {
            int parts = in.readByte();
            partCounts[group][l] = parts;
            frameIndices[group][l] = new int[parts];
            partOffsets[group][l] = new int[parts];
            for (int p = 0; p < parts; p++) {
                frameIndices[group][l][p] = in.readShort();
                partOffsets[group][l][p] = in.readShort() << 16 | in.readShort() & 0xffff;
            }
        }
        int anims = in.readByte();
        segmentDurations[group] = new int[anims][];
        layerRefs[group] = new int[anims][];
        for (int a = 0; a < anims; a++) {
            int segments = in.readByte();
            segmentDurations[group][a] = new int[segments];
            layerRefs[group][a] = new int[segments];
            for (int s = 0; s < segments; s++) {
                layerRefs[group][a][s] = in.readByte();
                segmentDurations[group][a][s] = in.readShort();
            }
        }
    }

    static void unload(int group) {
        segmentDurations[group] = null;
        layerRefs[group] = null;
        partCounts[group] = null;
        frameIndices[group] = null;
        partOffsets[group] = null;
        remapIndex[group] = null;
    }

    static boolean isPrimary(short sprite) {
        return sprite < FIRST_FILL;
    }

    static int getPriority(short sprite) {
        return isPrimary(sprite) ? 0 : spriteTypes[sprite - FIRST_FILL];
    }

    static int getKind(short sprite) {
        return 0;
    }

    static int getSize(short sprite) {
        if (isPrimary(sprite)) {
            GameScreen image = getEntry(sprite, false);
            return image.getWidth() << 16 | image.getHeight();
        }
        return spriteSizes[sprite - FIRST_FILL];
    }

    /** The image of an image sprite, loaded on first use unless only a look-up is asked for. */
    static GameScreen getEntry(short sprite, boolean cachedOnly) {
        if (images[sprite] == null && !cachedOnly) {
            images[sprite] = new GameScreen(GameScreen.loadResource(33554432 + sprite));
        }
        return images[sprite];
    }

    /** Combines the walker's mirror/flip/transpose bits with the sprite's own into a Sprite transform. */
    static int rotateBits(int flags, int kind) {
        return (flags ^ kind) & 7;
    }

    static void setColor(int rgb) {
        GameScreen.graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h) {
        GameScreen.graphics.fillRect(x, y, w, h);
    }
}
