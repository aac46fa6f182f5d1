/*
 * Reads a short count and then that many ints after the base element's data, and serves them by
 * index, returning the parent's frameCount for out-of-range indices.
 */
import java.io.DataInputStream;

public final class IntArrayTable extends LayoutElement {
    // Integer-array property; lookups outside the array fall back to the parent's default value.
    int[] values;

    public IntArrayTable(Movie movie, DataInputStream stream) {
        super(movie, stream);
        try {
            short count = stream.readShort();
            values = new int[count];
            for (int index = 0; index < count; index++) {
                values[index] = stream.readInt();
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final int getValue(int index) {
        if (index >= 0 && index < values.length) {
            return values[index];
        }
        return parent.frameCount;
    }

    /**
     * The unchecked cast lets any caught Throwable, including a checked IOException, propagate
     * unchanged without wrapping or a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
