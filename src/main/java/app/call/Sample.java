/*
 * Plain immutable record of a timestamp, a count and a ratio, with no behaviour of its own.
 */
package app.call;

public final class Sample {
    public final long timestamp;
    public final int count;
    public final float ratio;

    public Sample(long timestamp, int count, float ratio) {
        this.timestamp = timestamp;
        this.count = count;
        this.ratio = ratio;
    }
}
