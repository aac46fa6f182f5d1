/**
 * Tracks a cursor moving between two points with a countdown, and forwards group, sub-index and
 * frame changes to its SequenceWalker.
 */
public final class CursorState {
    public SequenceWalker state = new SequenceWalker();
    int startX;
    int startY;
    int endX;
    int endY;
    int timeLeft = 0;
    int duration = 0;
    boolean active;

    public CursorState() {
        startX = 0;
        startY = 0;
        active = true;
        endX = 0;
        endY = 0;
    }

    public final void setValue(int value) {
        this.state.group = value;
    }

    public final void reset() {
        state.subIndex = 0;
    }

    public final void setPosition(int x, int y) {
        // The old end point becomes the new start, so successive calls chain segments, and the
        // countdown restarts from duration.
        startX = endX;
        startY = endY;
        endX = x;
        endY = y;
        timeLeft = duration;
    }

    public final void setTarget(int target) {
        state.applyFrameAndReset(target, true, 0);
    }
}
