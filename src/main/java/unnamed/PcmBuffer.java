/*
 * A fixed 65534-byte queue. append adds at the end only if everything fits, peek and snapshot copy
 * from the front, and consume shifts the remainder down. The methods are synchronized, and size is
 * volatile and package-visible so AudioPlayerThread polls and resets it directly.
 */
package unnamed;

public final class PcmBuffer {

    private byte[] data;
    volatile int size;
    private boolean finished;

    public PcmBuffer() {
        this.data = new byte[65534];
        this.size = 0;
        this.finished = false;
    }

    public final synchronized boolean append(byte[] src, int length) {
        // With 65000 bytes held, a 600-byte append would end at 65600, so it returns false and
        // changes nothing.
        int end = this.size + length;
        if (end > 65534) {
            return false;
        }
        int srcIdx = 0;
        for (int dstIdx = this.size; dstIdx < end; dstIdx++, srcIdx++) {
            this.data[dstIdx] = src[srcIdx];
        }
        this.size += length;
        return true;
    }

    public final synchronized byte[] snapshot() {
        byte[] result = new byte[this.size];
        for (int i = 0; i < this.size; i++) {
            result[i] = this.data[i];
        }
        return result;
    }

    public final synchronized byte[] peek(int count) {
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            result[i] = this.data[i];
        }
        return result;
    }

    public final synchronized void consume(int count) {
        // With 3000 bytes held, consuming 2048 moves the last 952 to the front; a count of size or
        // more empties the buffer.
        if (this.size > count) {
            for (int i = 0; i < this.size - count; i++) {
                this.data[i] = this.data[i + count];
            }
            this.size -= count;
            if (this.size < 0) this.size = 0;
        } else {
            this.size = 0;
        }
    }
}
