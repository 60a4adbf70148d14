/*
 * Copies strided runs of shorts from one array to another, one System.arraycopy per tuple, to
 * interleave or split sample planes.
 */
package DataStructures;

/**
 * Array copies.
 */
public class Arrays {

    private Arrays() {
    }

    /**
     * Copies tupleCount tuples of tupleSize elements each. Tuple k starts at
     * sourceOffset + k * sourceStride in the source and at targetOffset + k * targetStride in the
     * target. For example, source stride 1 and target stride 3 with tuple size 1 spreads one plane
     * of samples into every third place of the target.
     */
    public static void copyTuples(short[] source, int sourceOffset, int sourceStride, short[] target,
            int targetOffset, int targetStride, int tupleCount, int tupleSize) {
        for (int k = 0; k < tupleCount; k++) {
            // Each tuple is a separate copy, so a tuple that runs past either array throws
            // IndexOutOfBoundsException after the earlier tuples are already copied; a tupleCount
            // of zero copies nothing.
            System.arraycopy(source, sourceOffset + k * sourceStride, target, targetOffset + k * targetStride, tupleSize);
        }
    }
}
