import java.io.DataInputStream;

/** A movie's slot (track type 6): a keyframed rectangle that shows the text or image the menus set. */
public final class ActionTrack extends PlaneTrack {
    /** The track's index in its movie. */
    final int index;
    Font2 font = GameScreen.plainFont;
    private String text;
    private int anchor;

    public ActionTrack(Movie movie, DataInputStream stream, int index) {
        super(movie, stream);
        this.index = index;
    }

    public final void setImage(GameScreen image) {
        this.image = image;
    }

    public final void setText(String text, int anchor) {
        this.text = text;
        this.anchor = anchor;
    }

    public final void refresh() {
        super.refresh();
        if (visible && text != null) {
            // The anchor decides where the text starts: HCENTER (1) measures from the rectangle's
            // middle, RIGHT (8) from its right edge, and anything else from its left edge.
            int textX = (anchor & 1) != 0 ? getX() + (width >> 1) : (anchor & 8) != 0 ? getX() + width : getX();
            font.drawString(GameScreen.graphics, text, textX, getY(), anchor);
        }
    }
}
