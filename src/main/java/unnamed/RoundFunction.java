/*
 * A single-method contract: permute writes one round's result for input into output.
 */
package unnamed;

/**
 * One round over a block; implementations may keep their working state elsewhere.
 */
interface RoundFunction {
    void permute(byte[] input, byte[] output);
}
