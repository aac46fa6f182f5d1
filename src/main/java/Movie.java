import java.io.DataInputStream;
import java.io.IOException;

/** A movie loaded from a resource and composed of layout tracks. */
public final class Movie
{
    public int baseWidth, baseHeight;   

    /** All layout elements composing this movie. */
    LayoutElement[] tracks;
    /** The number of frames in this movie. */
    int frameCount;
    /** The number of the frame currently being/to be displayed. */
    int currentFrame = 0;
    /** Horizontal offset of this movie. */
    public int posX = 0;
    /** Vertical offset of this movie. */
    public int posY = 0;
    /** Whether the movie should loop. */
    private boolean looping = true;
    /** The layout element that controls looping. */
    int index = -1;
    /** Determines whether this movie should be played. */
	boolean playing = true;
	/** <code>true</code> if the movie hits a frame at the end of the layout. Otherwise <code>false</code>. */
	private boolean wrapped = false;

	/**
	 * The resource id this movie was loaded from.
	 */
	public int resourceId;

    public Movie(int resourceId)
    {
        try
        {
			this.resourceId = resourceId;
			DataInputStream dis = null;
			try
			{
                dis = GameScreen.openStream(resourceId);
                baseWidth = dis.readShort();
                baseHeight = dis.readShort();
                frameCount = dis.readInt();
                tracks = new LayoutElement[dis.readShort()];
                for (int i = 0; i < tracks.length; i++)
                {
                    switch (dis.readByte())
                    {
                    case 0:
                        tracks[i] = new PlaneTrack(this, dis);
                        break;
                    case 1:
                        tracks[i] = new ScriptTrack(this, dis);
                        break;
                    case 2:
                        tracks[i] = new ClipTrack(this, dis);
                        break;
                    case 5:
                        tracks[i] = new IntArrayTable(this, dis);
                        break;
                    case 6:
                        tracks[i] = new ActionTrack(this, dis , i);
                        break;
                    case 8:
                        tracks[i] = new AnimatedSprite(this, dis);
                        break;
                    }
                }
				updateTracks();
			}
			catch (IOException e)
			{
                throw e;
			}
			finally
			{
				if (dis != null)
				{
					try
					{
						dis.close();
		    		}
		    		catch (IOException e)
		    		{
		    			throw new RuntimeException("Movie() ctor error\n\n" + e);
		    		}
				}
			}
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }


    /** Retrieves the length of the <i>i</i>-th repeat track. */
	public final int getTrackLength(int i)
	{
		for (int t = 0; t < tracks.length; t++)
            if (tracks[t] instanceof IntArrayTable)
                return ((IntArrayTable)tracks[t]).getValue(i);
		return frameCount;
	}
    /** Retrieves the start frame number of the <i>i</i>-th repeat track. */
	public final int getTrackStart(int i)
	{
		for (int t = 0; t < tracks.length; t++)
            if (tracks[t] instanceof IntArrayTable)
                return i > 0 ? ((IntArrayTable)tracks[t]).getValue(i - 1) : 0;
		return 0;
	}
	/** Returns the track at index <i>repeatId</i> if it is an action track, otherwise <code>null</code>. */
	public final ActionTrack getRepeatTrack(int repeatId)
	{
		if (tracks[repeatId] instanceof ActionTrack)
			return (ActionTrack)tracks[repeatId];
		return null;
	}
	/** Updates all the tracks. */
    public final void updateTracks()
    {
		for (int t = 0; t < tracks.length; t++)
			tracks[t].updating = false;
        for (int t = 0; t < tracks.length; t++)
			tracks[t].refreshFrom(currentFrame);
    }

	/** @see #playing */
	public final void setPlaying(boolean playing)
	{
		if (this.playing != playing)
		{
			this.playing = playing;
			updateTracks();
		}
	}

    /** Seeks to the <i>frame</i>-th frame of the configured layout track. */
    public final void setFrame(int frame)
    {
        currentFrame = Math.min(frameCount - 1, frame);
        updateTracks();
    }

    /** Goes <i>frame</i> frames further from the currently displayed frame. */
    public final boolean advance(int frame)
    {
		wrapped = false;
        currentFrame += frame;
		if (index < 0) // no repeat track
		{
	        if (currentFrame >= frameCount)
	        {
				if (looping)
                    currentFrame %= frameCount;
	            else
	            	currentFrame = frameCount - 1;
				wrapped = true;
	        }
		}
		else // repeat track present (index being stored in this.index)
		{
			int len = getTrackLength(index);
			if (currentFrame >= len)
			{
				if (looping)
				{
					int start = getTrackStart(index);
					len -= start;
					currentFrame = start + (len == 0 ? 0 : (currentFrame - start) % len);
				}
				else
					currentFrame = len - 1;
				wrapped = true;
			}
		}
        updateTracks();
		return wrapped;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
