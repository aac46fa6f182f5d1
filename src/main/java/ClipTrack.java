import java.io.DataInputStream;
import java.io.IOException;

/** A track that plays a nested {@link Movie} during selected frames of its parent movie. */
final class ClipTrack extends LayoutElement
{
    /** The nested movie controlled by this track. */
    private Movie movie;

    /** The frame numbers at which the nested movie's state changes. */
    private int[] frameIds;
    /**
     * The resource id of the nested movie for each entry of {@link #frameIds}.
     */
    private byte[] frameLayers;
    /**
     * Whether the nested movie plays from each entry of {@link #frameIds} on.
     * <code>true</code> means "playing", and <code>false</code> means "stopped".
     */
    private boolean[] frameFlags;

    public ClipTrack(Movie movieInternal, DataInputStream dis)
    {
        super(movieInternal, dis);
        try
        {
            int fc = dis.readShort();
            frameIds = new int[fc];
            frameLayers = new byte[fc];
            frameFlags = new boolean[fc];
            for (int i = 0; i < fc; i++)
            {
                frameIds[i] = dis.readInt();
                frameLayers[i] = dis.readByte();
                frameFlags[i] = dis.readByte() != 0;

                // Create the movie object
                if (movie == null)
                {
                    movie = new Movie(frameLayers[i]);
                    movie.setPlaying(false); // the movie is always controlled from a ClipTrack
                }
            }
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    public final void refreshFrom(int value)
    {
        super.refreshFrom(value);
        if (movie == null)
            return;
        // Stop "movie" if "this.parent" has stopped it
        if (!parent.playing)
        {
            movie.setPlaying(false);
            return;
        }
        // Update "movie"'s playing state and frame accordingly
        findSegment(value, frameIds);
        if (lowIndex == -1 || !frameFlags[lowIndex])
        {
            movie.setPlaying(false);
            return;
        }

        movie.setPlaying(true);
        // Change the frame to the respective value
        int diff = (value - frameIds[lowIndex]) % parent.frameCount;
        movie.posX = parent.posX;
        movie.posY = parent.posY;
        movie.setFrame(diff % movie.frameCount);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
