/**
 * Steps through the timed segments of one frame of an asset group and, for the segment now
 * reached, draws, measures or collects the rectangles of its parts. applyFrame or
 * applyFrameAndReset loads a frame's segment durations from Assets and sums them. advance then
 * moves position by a step count in the current direction, crossing segment limits and either
 * wrapping or stopping at the end. walk is the shared pass behind drawFrame, measureBounds,
 * collectByType and the record methods; it remaps, flips and offsets each part, then acts by mode.
 * Results go to static arrays and counters shared by every instance, so read them right after the
 * call that fills them.
 */
public final class SequenceWalker {
    private static final int SCRATCH_SLOTS = 1;
    private static final int INFO_FIELDS = 3;

    /**
     * Indexes 0 to 3 hold min x, min y, max x and max y, and 4 and 5 hold width and height, filled
     * by measureBounds and measureAll.
     */
    public static int[] bounds = new int[6];
    /**
     * Holds x, y, width and height of the part found by collectByType, or four Integer.MAX_VALUE
     * when no part matched.
     */
    public static int[] rectOut = new int[4];
    /**
     * Rows 0 to recordedACount-1 are filled by recordRects; with six rows a segment may hold at
     * most six type-16 parts.
     */
    public static int[][] recordedRectsA = new int[6][4];
    /**
     * Filled by recordRectsAlt up to recordedBCount; only two rows, so at most two type-16 parts
     * fit.
     */
    public static int[][] recordedRectsB = new int[2][4];

    int group;
    int subIndex;
    /**
     * -1 means no frame is loaded; advance, drawFrame, drawAt, measureBounds and collectByType
     * then return at once.
     */
    int frame;
    /**
     * In walk, bit 0x1 mirrors y, bit 0x2 mirrors x and bit 0x4 swaps the axes.
     */
    int flags;
    int offsetX;
    int offsetY;
    boolean autoDraw;

    private static int recordedACount;
    private static int recordedBCount;
    private static int typeFilter;

    private int opacity;
    private boolean wrap;
    private int direction;
    /**
     * Runs from 0 to totalLength; prevPosition and limit are the start and end of the current
     * segment in the direction of travel.
     */
    private int position;
    private int prevPosition;
    private int limit;
    private int segmentCount;
    private int segmentIndex;
    private int totalLength;
    int[] segments;

    /**
     * Static one-row buffer of sprite id plus x and y adjustments; walk rewrites it for each part,
     * so the adjustments are always zero.
     */
    private static short[][] scratchGlyph = new short[SCRATCH_SLOTS][INFO_FIELDS];

    public SequenceWalker() {
        this(0, 0);
    }

    public SequenceWalker(int group, int subIndex) {
        setGroup(group, subIndex);
        this.opacity = 100;
        this.frame = -1;
        this.autoDraw = true;
    }

    public final void setGroup(int group, int subIndex) {
        this.group = group;
        this.subIndex = subIndex;
    }

    public final void setSubIndex(int subIndex) {
        this.subIndex = subIndex;
    }

    public final void setOffset(int ox, int oy) {
        offsetX = ox;
        offsetY = oy;
    }

    /**
     * Reloads the frame and rewinds to its start going forward, keeping the current wrap and
     * flags.
     */
    public final void resetToFrame(int frame) {
        applyFrameAndReset(frame, wrap, flags);
    }

    public final void setFrame(int frame, boolean wrap) {
        applyFrameAndReset(frame, wrap, flags);
    }

    public final void changeFrame(int frame) {
        applyFrame(frame, wrap, flags);
    }

    private static void setScratch(short[] scratch, short glyph) {
        scratch[0] = glyph;
        scratch[1] = 0;
        scratch[2] = 0;
    }

    /**
     * Leaves position, segmentIndex, limit and direction untouched, so segmentIndex must still be
     * a valid index into the new frame's segments.
     */
    public final void applyFrame(int frame, boolean wrap, int flags) {
        this.frame = frame;
        segments = Assets.segmentDurations[group][this.frame];
        segmentCount = segments.length;
        totalLength = 0;

        // For durations {3, 5, 2} totalLength is 10, which advance uses to wrap or clamp.
        for (int i = 0; i < segmentCount; i++) {
            totalLength += segments[i];
        }

        this.wrap = wrap;
        this.flags = flags;
    }

    public final void applyFrameAndReset(int frame, boolean wrap, int flags) {
        this.frame = frame;
        segments = Assets.segmentDurations[group][this.frame];
        segmentCount = segments.length;
        totalLength = 0;

        for (int i = 0; i < segmentCount; i++) {
            totalLength += segments[i];
        }

        this.wrap = wrap;
        // Rewinds to segment 0 at position 0 with limit segments[0]; this reads segments[0], so
        // the frame needs at least one segment.
        setDirection(1);
        this.flags = flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final boolean advance(int steps) {
        if (frame == -1) {
            return false;
        }

        // Once at the end this returns false, so true comes back only from the call that reaches
        // the end.
        if (isAtEnd() || steps == 0) {
            return false;
        }

        position += direction * steps;

        // A loop, because one call may cross several segments, including zero-length ones. With
        // durations {3, 5} from position 0, advance(4) moves to segment 1 with limit 8 and returns
        // false.
        while ((direction > 0 && position >= limit) || (direction < 0 && position <= limit)) {
            if (segmentIndex == (direction > 0 ? segmentCount - 1 : 0)) {
                if (wrap) {
                    // Carries the overshoot into the next cycle: with total 8, position 9 becomes
                    // 1 and resetPosition puts it back in segment 0.
                    position -= direction * totalLength;
                    resetPosition(direction);
                } else {
                    // Without wrap the position is clamped to the end, which makes isAtEnd true.
                    position = direction > 0 ? totalLength : 0;
                    return true;
                }
            } else {
                segmentIndex += direction;
                prevPosition = limit;
                limit += direction * segments[segmentIndex];
            }
        }

        return false;
    }

    public final void drawFrame() {
        if (!autoDraw || frame == -1) {
            return;
        }

        walk(0);
    }

    public final void drawAt(int ox, int oy) {
        if (frame == -1) {
            return;
        }

        // Shifts the offset only for this draw and restores it afterwards; if autoDraw is false
        // nothing is drawn.
        offsetX += ox;
        offsetY += oy;
        drawFrame();
        offsetX -= ox;
        offsetY -= oy;
    }

    public final void measureBounds() {
        if (frame == -1) {
            return;
        }

        // Sentinels that the first part replaces; if the segment has no parts they stay in place.
        bounds[0] = Integer.MAX_VALUE;
        bounds[1] = Integer.MAX_VALUE;
        bounds[2] = Integer.MIN_VALUE;
        bounds[3] = Integer.MIN_VALUE;

        walk(2);

        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
    }

    public final void measureAll() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // measureBounds reads the current segment, so the playing index is saved here and restored
        // after the loop.
        int playing = segmentIndex;

        for (int s = 0; s < segmentCount; s++) {
            segmentIndex = s;
            measureBounds();
            minX = Math.min(minX, bounds[0]);
            minY = Math.min(minY, bounds[1]);
            maxX = Math.max(maxX, bounds[2]);
            maxY = Math.max(maxY, bounds[3]);
        }
        segmentIndex = playing;

        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
    }

    public final void collectByType(int type) {
        if (frame == -1) {
            return;
        }

        // With several matches the last one visited wins; walk visits parts from the highest index
        // down, so that is the lowest-indexed match.
        rectOut[0] = Integer.MAX_VALUE;
        rectOut[1] = Integer.MAX_VALUE;
        rectOut[2] = Integer.MAX_VALUE;
        rectOut[3] = Integer.MAX_VALUE;
        typeFilter = type;
        walk(4);
    }

    public final void recordRects() {
        // Resetting the count makes each call overwrite from row 0.
        recordedACount = 0;
        walk(7);
    }

    public final void recordRectsAlt() {
        recordedBCount = 0;
        walk(8);
    }

    public final void skipTo(int target) {
        // Rewinds to the first segment in the current direction before summing.
        setDirection(direction);
        int start = direction > 0 ? 0 : segmentCount - 1;
        int length = 0;
        // Counts the segments lying before the target: forward target 2 gives 2, backward with 3
        // segments and target 0 gives 2.
        int steps = direction * (target - start);

        for (int i = 0; i < steps; i++) {
            // Reads segments[i] going forward and segments[count-1-i] going backward.
            length += segments[direction * (i - start)];
        }

        // With durations {3, 5, 2} going forward and target 2, length is 8 and advance lands at
        // the start of segment 2.
        advance(length);
    }

    public final boolean isAtEnd() {
        // Only a non-wrapping walker can be at its end: on the last segment in its direction, with
        // position on that segment's limit.
        return !wrap && segmentIndex == (direction > 0 ? segmentCount - 1 : 0) && position == limit;
    }

    public final int getSegmentCount() {
        return segmentCount;
    }

    // Visits every part of the current segment: mode 0 draws, 2 grows bounds,
    // 4 stores the part matching typeFilter, 7 and 8 record type-16 rects.
    private void walk(int mode) {
        for (int s = 0; s >= 0; s--) {
            // The current segment chooses the layer whose parts are visited.
            int layer = Assets.layerRefs[group][frame][segmentIndex];
            int count = Assets.partCounts[group][layer];

            for (int i = count - 1; i >= 0; i--) {
                int spriteRef = Assets.frameIndices[group][layer][i];
                short[][] sprites;
                // -1 means the subIndex has no remap table, and sprite references are used
                // unchanged.
                int info = Assets.remapIndex[group][subIndex];
                int match;

                if (info != -1) {
                    short[] keys = Assets.pairFirst[info];
                    short key = (short) spriteRef;
                    int lo = 0;
                    int hi = keys.length - 1;
                    int found = -1;

                    // Binary search, so pairFirst[info] must be sorted ascending; the key is the
                    // reference cut to a short.
                    while (lo <= hi) {
                        int mid = (lo + hi) >> 1;
                        if (keys[mid] == key) {
                            found = mid;
                            break;
                        }
                        if (key < keys[mid]) {
                            hi = mid - 1;
                        } else if (key > keys[mid]) {
                            lo = mid + 1;
                        }
                    }

                    match = found;

                    if (match == -1) {
                        setScratch(scratchGlyph[0], (short) spriteRef);
                        sprites = scratchGlyph;
                    } else {
                        short replacement = Assets.pairSecond[info][match];
                        setScratch(scratchGlyph[0], replacement);
                        sprites = scratchGlyph;
                    }
                } else {
                    setScratch(scratchGlyph[0], (short) spriteRef);
                    sprites = scratchGlyph;
                }

                // sprites always has one row here, so this body runs once per part.
                for (int j = 0; j < sprites.length; j++) {
                    short sprite = sprites[j][0];
                    int type = Assets.getPriority(sprite);

                    // x in the high 16 bits, y in the low 16 bits
                    int packed = Assets.partOffsets[group][layer][i];
                    int itemX = 0;
                    int itemY = 0;
                    // The arithmetic shift and short cast keep signs: packed 0x0003FFFE gives x 3
                    // and y -2.
                    itemX += packed >> 16;
                    itemX += sprites[j][1];
                    itemY += (short) packed;
                    itemY += sprites[j][2];

                    int size = Assets.getSize(sprite);
                    // Width is the unsigned high half and height the low half.
                    int itemW = size >>> 16;
                    int itemH = size & 0xffff;

                    if ((flags & 0x2) != 0) {
                        // Mirrors the span across zero: x 4 with width 10 covers 4 to 14 and
                        // becomes -14, covering -14 to -4.
                        itemX = -itemX - itemW;
                    }
                    if ((flags & 0x1) != 0) {
                        itemY = -itemY - itemH;
                    }
                    if ((flags & 0x4) != 0) {
                        // The swap runs after both mirrors, so it exchanges the already mirrored
                        // values.
                        int tmpPos = itemX;
                        itemX = itemY;
                        itemY = tmpPos;
                        int tmpSize = itemW;
                        itemW = itemH;
                        itemH = tmpSize;
                    }

                    int drawX = itemX + offsetX;
                    int drawY = itemY + offsetY;

                    if (mode == 0) {
                        if (Assets.isPrimary(sprite)) {
                            // The entry draws with the flags combined with the sprite's kind by
                            // rotateBits; opacity 100 picks the overload without an opacity
                            // argument.
                            int rotated = Assets.rotateBits(flags, Assets.getKind(sprite));
                            if (opacity == 100) {
                                Assets.getEntry(sprite, false).draw(drawX, drawY, rotated);
                            } else {
                                Assets.getEntry(sprite, false).draw(drawX, drawY, rotated, opacity);
                            }
                        } else {
                            // Non-primary sprites index fillColors from 0x72; -1 there means
                            // nothing is filled.
                            int paletteKind = Assets.fillColors[sprite - 0x72];
                            if (paletteKind != -1) {
                                Assets.setColor(paletteKind);
                                Assets.fillRect(drawX, drawY, itemW, itemH);
                            }
                        }
                    } else if (mode != 1 && mode != 3) {
                        if (mode == 4) {
                            if (type == typeFilter) {
                                rectOut[0] = drawX;
                                rectOut[1] = drawY;
                                rectOut[2] = itemW;
                                rectOut[3] = itemH;
                            }
                        } else if (mode == 7) {
                            if (type == 16) {
                                recordedRectsA[recordedACount][0] = drawX;
                                recordedRectsA[recordedACount][1] = drawY;
                                recordedRectsA[recordedACount][2] = itemW;
                                recordedRectsA[recordedACount][3] = itemH;
                                recordedACount++;
                            }
                        } else if (mode == 8) {
                            if (type == 16) {
                                recordedRectsB[recordedBCount][0] = drawX;
                                recordedRectsB[recordedBCount][1] = drawY;
                                recordedRectsB[recordedBCount][2] = itemW;
                                recordedRectsB[recordedBCount][3] = itemH;
                                recordedBCount++;
                            }
                        } else {
                            bounds[0] = drawX < bounds[0] ? drawX : bounds[0];
                            // The right and bottom edges include the part's size, so max x is
                            // drawX plus itemW.
                            bounds[2] = drawX + itemW < bounds[2] ? bounds[2] : drawX + itemW;
                            bounds[1] = drawY < bounds[1] ? drawY : bounds[1];
                            bounds[3] = drawY + itemH < bounds[3] ? bounds[3] : drawY + itemH;
                        }
                    }
                }
            }
        }
    }

    /**
     * Places position at the start of the first segment in the new direction: 0 forward,
     * totalLength backward.
     */
    private void setDirection(int direction) {
        resetPosition(direction);
        position = prevPosition;
        this.direction = direction;
    }

    /**
     * Leaves position alone, because advance has already wrapped it before calling this.
     */
    private void resetPosition(int direction) {
        if (direction == 1) {
            segmentIndex = 0;
            prevPosition = 0;
            limit = segments[0];
        } else {
            segmentIndex = segmentCount - 1;
            prevPosition = totalLength;
            limit = totalLength - segments[segmentCount - 1];
        }
    }
}
