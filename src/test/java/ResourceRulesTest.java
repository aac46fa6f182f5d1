/*
 * Checks asset and helper code. Sprites show a hit box only in attack frames, recoloured variants
 * keep shared data until the last one is released, and movie chapters loop. It also covers a
 * linked plane's position, lookups of strings and int arrays, path blocking by terrain, and the
 * fixed-point and random helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceRulesTest {

    /**
     * Plays from a frame in 50 ms steps until advance reports the end of the segment. rectOut[2]
     * left at Integer.MAX_VALUE means no rectangle of the asked type was found.
     */
    private static boolean hitBoxShows(SequenceWalker walker, int frame) {
        walker.setFrame(frame, false);
        boolean shown = false;
        do {
            walker.collectByType(2);
            shown |= SequenceWalker.rectOut[2] != Integer.MAX_VALUE;
        } while (!walker.advance(50));
        return shown;
    }

    @Test
    public void aSpriteShowsItsHitBoxOnlyInItsAttackFrames() {
        GameScreen.loadFrameSet(GameScreen.toGameKey(1), 0);
        SequenceWalker tower = new SequenceWalker(GameScreen.toGameKey(1), 0);
        assertFalse(hitBoxShows(tower, 0));
        assertFalse(hitBoxShows(tower, 1));
        assertTrue(hitBoxShows(tower, 4));
        tower.setFrame(4, false);
        // Measuring after a partial advance must leave the attack segment's hit box in place.
        tower.advance(200);
        tower.measureAll();
        tower.collectByType(2);
        assertTrue("measuring keeps the segment playing", SequenceWalker.rectOut[2] != Integer.MAX_VALUE);
        tower.setFrame(1, true);
        // Type 4 rectangles are the anchors, which every frame carries.
        tower.collectByType(4);
        assertTrue("every frame has its anchor", SequenceWalker.rectOut[2] != Integer.MAX_VALUE);
    }

    @Test
    public void upgradedVariantsRecolourTheBodyAndReleaseFreesTheGroup() {
        GameScreen.loadFrameSet(3, 0);
        GameScreen.loadFrameSet(3, 2);
        assertEquals(5, GameScreen.frameSetCounts[3]);
        // Variant 0 has no colour remap (-1), while variant 2 has one.
        assertEquals(-1, Assets.remapIndex[3][0]);
        assertTrue(Assets.remapIndex[3][2] >= 0);
        GameScreen.releaseFrameSet(3, 0);
        // The shared durations stay while any variant of set 3 is loaded and are freed with the
        // last one.
        assertTrue(Assets.segmentDurations[3] != null);
        GameScreen.releaseFrameSet(3, 2);
        assertTrue(Assets.segmentDurations[3] == null);
    }

    @Test
    public void aMovieChapterLoopsWithinItself() {
        Movie title = new Movie(50332088);
        title.index = 0;
        // Chapter 0 ends within 1600 ms.
        assertTrue("the intro ends", title.advance(1600));
        title.index = 1;
        title.currentFrame = title.getTrackStart(1);
        // Chapter 1 does not end after 2000 ms but does after a further 1500 ms, leaving
        // currentFrame at 2000.
        assertFalse(title.advance(2000));
        assertTrue(title.advance(1500));
        assertEquals(1500 + 500, title.currentFrame);
    }

    @Test
    public void aLinkedPlaneCentresOnItsOwnXFromItsParent() throws Exception {
        Movie panel = new Movie(50332090);
        panel.setFrame(500);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // The bytes are written in the order PlaneTrack's constructor reads them. With 50 and 20
        // written, x comes out as 40 (50 - 20 / 2), and y comes out as 172 at frame 500.
        out.writeByte(1);
        out.writeShort(1);
        out.writeInt(0);
        out.writeByte(4);
        out.writeShort(50);
        out.writeShort(0);
        out.writeShort(20);
        out.writeShort(10);
        out.writeBoolean(true);
        out.writeInt(0);
        out.writeInt(-1);
        PlaneTrack plane = new PlaneTrack(panel, new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        plane.refreshFrom(500);
        assertEquals(40, plane.getX());
        assertEquals(172, plane.getY());
    }

    @Test
    public void stringsAndIntArraysLoadByTheirIds() {
        assertEquals("Upgrade", GameScreen.loadString(570360479));
        int[] dialogs = GameScreen.loadIntArray(621085130);
        assertTrue(GameScreen.loadString(dialogs[1]).length() > 0);
    }

    @Test
    public void pathIsBlockedByTerrainThreeAndFourOnly() {
        // A 5 × 3 map of tiles 10 units wide: terrain 3 sits at column 2, row 1, and terrain 4 at
        // column 2, row 2.
        GameWorld.mapCols = 5;
        GameWorld.mapRows = 3;
        GameWorld.tileTerrain = new int[] {
            0, 0, 0, 0, 0,
            1, 2, 3, 0, 0,
            0, 0, 4, 0, 0};
        // From (5, 15) to (5, 25) moves from terrain 1 to terrain 0, which is open.
        assertTrue(GameScreen.isPathClear(5, 15, 5, 25, true));
        assertTrue("terrain 1 and 2 are open", GameScreen.isPathClear(5, 15, 18, 15, true));
        // Row 1 up to x 45 crosses terrain 3 at column 2, and row 2 crosses terrain 4.
        assertFalse(GameScreen.isPathClear(5, 15, 45, 15, false));
        assertFalse(GameScreen.isPathClear(5, 25, 45, 25, false));
        assertTrue(GameScreen.isPathClear(5, 5, 45, 5, false));
        // A start at x -10 lies off the map: a line of sight is still clear, but a walk (last
        // argument true) is refused.
        assertTrue("sight reaches past the edge", GameScreen.isPathClear(-10, 5, 45, 5, false));
        assertFalse("a walk does not", GameScreen.isPathClear(-10, 5, 45, 5, true));
    }

    @Test
    public void fixedPointHelpers() {
        // The integer square root rounds down (168 gives 12) and gives 0 for negative input.
        assertEquals(12, GameScreen.sqrt(168));
        assertEquals(13, GameScreen.sqrt(169));
        assertEquals(0, GameScreen.sqrt(-4));
        // Fixed point with 10 fraction bits makes 1024 one, so 1 / 2 is 512, and lerping at 512
        // lands halfway: 150.
        assertEquals(512, GameScreen.divToFixed(GameScreen.toFixedPoint(1), GameScreen.toFixedPoint(2)));
        assertEquals(150 << 10, GameScreen.lerpFixed(100 << 10, 200 << 10, 512));
        for (int i = 0; i < 50; i++) {
            // The upper bound is exclusive.
            int r = GameScreen.randomRange(-5, 5);
            assertTrue(r >= -5 && r < 5);
        }
        // Distance 5 for (3, 4) counts as within radius 5, but √34 for (3, 5) does not.
        assertTrue(GameScreen.isWithinRadius(0, 0, 3, 4, 5));
        assertFalse(GameScreen.isWithinRadius(0, 0, 3, 5, 5));
    }
}
