/*
 * Places and sizes the elements of a Movie. Each instance reads an optional parent index from a
 * stream. It then resolves coordinates either against that parent track's offset and size, or by
 * scaling the movie's base dimensions to the screen. Flag bits pick the behaviour: 1 and 2 centre
 * or bottom-align, 4 and 8 centre or right-align, 16 and 32 add the parent's size or scale to the
 * screen, and 64 and 128 scale sizes to the screen. Subclasses supply the offset and size hooks,
 * and findSegment and interpolate share the static lowIndex and highIndex.
 */
import java.io.DataInputStream;

class LayoutElement {

	protected Movie parent;
	protected short parentIndex;
	public boolean updating;
	protected static int lowIndex;
	protected static int highIndex;

	public LayoutElement(Movie movie, DataInputStream stream) {
		try {
			parent = movie;
			parentIndex = (short) stream.readUnsignedByte();
			// A byte of 255 means no parent; it is stored as -1, which each resolver checks.
			if (parentIndex == 255) {
				parentIndex = -1;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public void refresh() {
	}

	/**
	 * With a parent, this adds the parent's width (flag 32) and its x offset, then right-aligns
	 * before centring. Without one, flag 32 scales x to the screen. E.g. x 100, base width 240,
	 * screen 480 and flags 32|4 with width 20 give 200-10=190.
	 */
	protected final int resolveX(int flags, int x, int width) {
		if (parentIndex != -1) {
			LayoutElement linked = parent.tracks[parentIndex];
			if ((flags & 32) != 0) {
				x += linked.getWidth();
			}
			x += linked.getOffsetX();
			if ((flags & 8) != 0) {
				x -= width;
			} else if ((flags & 4) != 0) {
				x -= width >> 1;
			}
		} else {
			if ((flags & 32) != 0) {
				x = GameScreen.screenWidth * x / parent.baseWidth;
			}
			if ((flags & 4) != 0) {
				x -= width >> 1;
			} else if ((flags & 8) != 0) {
				x -= width;
			}
		}
		return x;
	}

	protected final int resolveY(int flags, int y, int height) {
		if (parentIndex != -1) {
			LayoutElement linked = parent.tracks[parentIndex];
			if ((flags & 16) != 0) {
				y += linked.getHeight();
			}
			y += linked.getOffsetY();
			if ((flags & 2) != 0) {
				y -= height;
			} else if ((flags & 1) != 0) {
				y -= height >> 1;
			}
		} else {
			if ((flags & 16) != 0) {
				y = GameScreen.screenHeight * y / parent.baseHeight;
			}
			if ((flags & 1) != 0) {
				y -= height >> 1;
			} else if ((flags & 2) != 0) {
				y -= height;
			}
		}
		return y;
	}

	protected final int scaleWidth(int flags, int width) {
		return scaleWidthWith(flags, width, 1024);
	}

	protected final int scaleWidthWith(int flags, int width, int scale) {
		if ((flags & 128) != 0) {
			width = GameScreen.screenWidth * width / parent.baseWidth;
		} else {
			// 1024 stands for 1.0, so width 50 at scale 512 gives 25.
			width = width * scale >> 10;
		}
		return width;
	}

	protected final int scaleHeight(int flags, int height) {
		return scaleHeightWith(flags, height, 1024);
	}

	protected final int scaleHeightWith(int flags, int height, int vscale) {
		if ((flags & 64) != 0) {
			height = GameScreen.screenHeight * height / parent.baseHeight;
		} else {
			height = height * vscale >> 10;
		}
		return height;
	}

	protected int getOffsetX() {
		return 0;
	}

	protected int getOffsetY() {
		return 0;
	}

	protected int getWidth() {
		return 0;
	}

	protected int getHeight() {
		return 0;
	}

	/**
	 * An element already marked updating is skipped, which stops the walk up the parent chain from
	 * recursing through it again.
	 */
	public void refreshFrom(int tick) {
		if (!updating) {
			updating = true;
			if (parentIndex != -1) {
				parent.tracks[parentIndex].refreshFrom(tick);
			}
		}
	}

	// Finds the keys around value; past the last key both indices point to it
	protected static void findSegment(int value, int[] keys) {
		// Keys are assumed ascending. A value below the first key leaves lowIndex at -1 with
		// highIndex 0, and empty keys leave both at -1.
		lowIndex = -1;
		highIndex = -1;
		for (int t = 0; t < keys.length; t++) {
			if (keys[t] > value) {
				if (t > 0) {
					lowIndex = t - 1;
				}
				highIndex = t;
				return;
			}
		}
		lowIndex = highIndex = keys.length - 1;
	}

	/**
	 * Clamps value into lower..upper and returns its fixed-point fraction of the span; an empty
	 * span returns 0 rather than dividing.
	 */
	protected static int interpolate(int value, int lower, int upper) {
		if (value < lower) {
			value = lower;
		} else if (value > upper) {
			value = upper;
		}
		int valueFixed = GameScreen.toFixedPoint(value);
		int lowerFixed = GameScreen.toFixedPoint(lower);
		int span = GameScreen.toFixedPoint(upper) - lowerFixed;
		return span == 0 ? 0 : GameScreen.divToFixed(valueFixed - lowerFixed, span);
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
