/*
 * Collects outgoing audio bytes in a PcmBuffer and sends them in 8192-byte blocks, each encoded by
 * Scrambler and written after a '#'-separated text header and ZantrioZ.audioFrameTag. The run loop
 * polls every 25 ms until a full block is buffered, a flush is requested or the writer is
 * finished. A flush sends everything left, padded with zero bytes to whole blocks, then writes
 * ZantrioZ.endOfStreamTag and clears flushRequested.
 */
package unnamed;

import ayo.ngebrik.ZantrioZ;

import java.io.IOException;
import java.io.OutputStream;

public final class OutputWriter extends Thread {
    /**
     * Created when run starts, so producers must wait until it is non-null before appending.
     */
    public volatile PcmBuffer buffer;
    private final OutputStream output;
    public volatile boolean flushRequested;
    /**
     * Set on each failed write and cleared on each successful one, so it reflects only the latest
     * write.
     */
    public boolean writeFailed = false;
    public volatile boolean finished = false;
    private final int chunkSize;

    public OutputWriter(OutputStream output) {
        this.chunkSize = 8192;
        this.output = output;

    }

    /**
     * The header is rebuilt for each block, so changes to the ZantrioZ fields show from the next
     * block on; an IOException stops the remaining blocks.
     */
    private void sendChunks(byte[] buf) {
        String mode = "um";
        if (ZantrioZ.ncMode) mode = "nc";
        else if (ZantrioZ.shareMode) mode = "ns";
        // Only whole blocks are sent; a trailing part shorter than 8192 bytes is ignored, which is
        // why a flush pads first.
        for (int i = 0; i < (buf.length / 8192); i++) {
            try {
                byte[] complete;
                String head = "#O#" + ZantrioZ.clientTag + "#" + ZantrioZ.sessionId + "#" + ZantrioZ.displayName + "#" + ZantrioZ.senderCallsign + "#" + ZantrioZ.senderGroup + "#" + mode + "#H#";
                byte[] headBytes = toBytes(head);
                byte[] slice = copyBlock(buf, i * 2048 * 4);
                byte[] encoded = Scrambler.encode(slice);
                byte[] payload = concat(ZantrioZ.audioFrameTag, encoded);
                complete = concat(headBytes, payload);
                output.write(complete, 0, complete.length);
                writeFailed = false;
            } catch (IOException e) {
                writeFailed = true;
                break;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    /**
     * Each char keeps only its low 8 bits.
     */
    private static byte[] toBytes(String s) {
        byte[] data = new byte[s.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) s.charAt(i);
        }
        return data;
    }

    private static byte[] copyBlock(byte[] source, int offset) {
        byte[] block = new byte[8192];
        System.arraycopy(source, offset, block, 0, 8192);
        return block;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        for (int i = 0; i < a.length; i++) result[i] = a[i];
        for (int i = 0; i < b.length; i++) result[a.length + i] = b[i];
        return result;
    }

    @Override
    public final void run() {

        buffer = new PcmBuffer();
        while (!finished) {
            while (buffer.size < 8192 && !flushRequested && !finished) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (flushRequested) {

                byte[] remaining = buffer.snapshot();
                buffer.consume(remaining.length);
                // pad the last partial block with silence
                while (remaining.length % 8192 > 0) {
                    // Example: 10000 bytes get 6384 zero bytes, making 16384 bytes and two blocks;
                    // an empty buffer gets no padding, so only the end tag is sent.
                    remaining = concat(remaining, new byte[8192 - remaining.length % 8192]);
                }
                sendChunks(remaining);


                try {
                    byte[] ending = ZantrioZ.endOfStreamTag;
                    output.write(ending, 0, ending.length);
                    writeFailed = false;
                } catch (IOException ex) {
                    writeFailed = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                flushRequested = false;
            } else if (!finished) {

                // Reached only with at least 8192 bytes buffered, so this takes exactly one block.
                byte[] block = buffer.peek(8192);

                buffer.consume(block.length);
                sendChunks(block);
            }


        }
    }

}
