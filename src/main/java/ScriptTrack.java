import java.io.DataInputStream;

/** A movie's text (track type 1): a string of the string table, centred in a keyframed rectangle. */
final class ScriptTrack extends PlaneTrack {
    /**
     * Index read from the stream, resolved once at construction.
     */
    private final String text;

    public ScriptTrack(Movie movie, DataInputStream stream) {
        super(movie, stream);
        try {
            text = GameScreen.loadString(stream.readInt());
        } catch (java.io.IOException e) {
            // Keeps the constructor free of checked exceptions; only the message text survives.
            throw new RuntimeException(e.toString());
        }
    }

    public final void refresh() {
        super.refresh();
        if (visible) {
            // Half the width is added to the left edge, so width 40 at x 10 gives 30.
            GameScreen.plainFont.drawString(GameScreen.graphics, text, getX() + (width >> 1), getY(), 17);
        }
    }
}
