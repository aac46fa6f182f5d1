/**
 * Map object that, on screen 31 only, holds four SequenceWalker slots drawn by their owner;
 * release clears them after the superclass release.
 */
public final class GroupEvent extends MapObject {

	boolean enabled;
	SequenceWalker[] slots;

	public GroupEvent(int screenId, int eventId, int x, int dirIndex) {
		super(screenId, 0, x, dirIndex, 0, eventId);
		// On other screens slots stays null.
		if (screenId == 31) {
			slots = new SequenceWalker[4];
			for (int t = 0; t < slots.length; t++) {
				slots[t] = new SequenceWalker(41, 0);
				slots[t].autoDraw = false;
			}
		}
	}

	public final void release() {
		super.release();
		slots = null;
	}
}
