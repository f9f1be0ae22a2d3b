/*
 * A mutable pair of int indices, start and end, both zero by default.
 */
package unnamed;

final class Span {
    int start = 0;
    int end = 0;
}
