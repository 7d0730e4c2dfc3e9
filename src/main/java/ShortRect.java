/**
 * Holds four 16-bit edges, each limited to -32768 through 32767.
 */
public class ShortRect {
	short left;
	short top;
	short right;
	short bottom;
}
