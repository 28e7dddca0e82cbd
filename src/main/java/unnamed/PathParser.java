package unnamed;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * Parses path data strings into command nodes and turns elliptical arcs into cubic Bezier
 * segments.
 */
final class PathParser {

    /**
     * Copies a float[] into a new float[] with a different length. The contents of values are copied
     * up to either newLength or values.length, whichever comes first.
     *
     * @param values The input array to copy from.
     * @param newLength The length of the new output array.
     * @return The new array with newLength length.
     */
    static float[] resize(final float[] values, final int newLength) {
        // A negative length is rejected before allocation; slots beyond values.length stay 0.
        if (newLength < 0) {
            throw new IllegalArgumentException();
        }
        final int originalLength = values.length;
        if (originalLength < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }

        final float[] result = new float[newLength];
        // Copy the shared length.
        final int copyLength = Math.min(newLength, originalLength);

        System.arraycopy(values, 0, result, 0, copyLength);
        return result;
    }

    public static final class PathDataNode {
        /**
         * The command character of this node.
         */
        char type;

        /**
         * The numeric arguments of the command, in reading order.
         */
        float[] params;

        PathDataNode(char type, float[] params) {
            this.type = type;
            this.params = params;
        }

        PathDataNode(PathDataNode n) {
            this.type = n.type;
            // The numbers go into a new array, so changing one node's params leaves the other node
            // unchanged.
            this.params = resize(n.params, n.params.length);
        }

        /**
         * Appends an elliptical arc from (x0, y0) to (x1, y1) to the path as a series of
         * cubic Bezier segments.
         */
        static void arcToBezier(Path p,
                                float x0,
                                float y0,
                                float x1,
                                float y1,
                                float a,
                                float b,
                                float theta,
                                boolean isMoreThanHalf,
                                boolean isPositiveArc) {
            double thetaD;
            double cosTheta;
            double sinTheta;
            double x0p;
            double y0p;
            double x1p;
            double y1p;
            double dx;
            double dy;
            double xm;
            double ym;
            double disc;
            // Scale the radii up until the ellipse can pass through both end points
            while (true) {
                thetaD = Math.toRadians(theta);
                cosTheta = Math.cos(thetaD);
                sinTheta = Math.sin(thetaD);
                // End points in the unit-circle space of the ellipse
                x0p = (x0 * cosTheta + y0 * sinTheta) / a;
                y0p = (-x0 * sinTheta + y0 * cosTheta) / b;
                x1p = (x1 * cosTheta + y1 * sinTheta) / a;
                y1p = (-x1 * sinTheta + y1 * cosTheta) / b;
                dx = x0p - x1p;
                dy = y0p - y1p;
                xm = (x0p + x1p) / 2.0;
                ym = (y0p + y1p) / 2.0;
                double dsq = dx * dx + dy * dy;
                // Coincident end points give no arc, and nothing is added to the path.
                if (dsq == 0.0) {
                    return;
                }
                // A negative disc means the chord in unit space is longer than 2, the diameter, so
                // no ellipse of these radii fits.
                disc = 1.0 / dsq - 0.25;
                if (!(disc < 0.0)) {
                    break;
                }
                // Scaling brings the chord to just under 2. For dsq = 16 the radii grow by about
                // 2.00001 and the chord becomes about 1.99999.
                float adjust = (float) (Math.sqrt(dsq) / 1.99999);
                a *= adjust;
                b *= adjust;
            }

            // The center sits on the perpendicular through the chord's midpoint, |d|·s away, which
            // equals sqrt(1 - dsq/4) on the unit circle.
            double s = Math.sqrt(disc);
            double sdx = dx * s;
            double sdy = dy * s;
            double cx;
            double cy;
            // The two flags choose between the two possible centers on either side of the chord.
            if (isMoreThanHalf == isPositiveArc) {
                cx = xm - sdy;
                cy = sdx + ym;
            } else {
                cx = sdy + xm;
                cy = ym - sdx;
            }

            double eta0 = Math.atan2(y0p - cy, x0p - cx);
            double sweep = Math.atan2(y1p - cy, x1p - cx) - eta0;
            if (isPositiveArc != (sweep >= 0.0)) { // Make sure that both are true or false...
                // Moving by 2π flips the sweep's sign so the arc runs in the direction
                // isPositiveArc asks for.
                if (sweep > 0.0) {
                    sweep -= 2.0 * Math.PI;
                } else {
                    sweep += 2.0 * Math.PI;
                }
            }

            // Map the center back to path coordinates
            double scaledCx = cx * a;
            double scaledCy = cy * b;
            double centerX = scaledCx * cosTheta - scaledCy * sinTheta;
            double centerY = scaledCx * sinTheta + scaledCy * cosTheta;

            double e1x = x0;
            double e1y = y0;
            // Split the arc into segments of at most PI/4
            int numSegments = (int) Math.ceil(Math.abs(4.0 * sweep / Math.PI));
            double eta1 = eta0;
            double cosEta1 = Math.cos(eta1);
            double sinEta1 = Math.sin(eta1);
            // (ep1x, ep1y) is the ellipse's derivative at eta1, the tangent that sets the first
            // control point.
            double ep1x = -a * cosTheta * sinEta1 - b * sinTheta * cosEta1;
            double ep1y = cosEta1 * (b * cosTheta) + sinEta1 * (-a * sinTheta);
            // A sweep of 3π/2 gives 6 segments of π/4 each. A zero sweep gives none, and the loop
            // adds nothing.
            double anglePerSegment = sweep / numSegments;
            for (int i = 0; i < numSegments; i++) {
                double eta2 = eta1 + anglePerSegment;
                double sinEta2 = Math.sin(eta2);
                double cosEta2 = Math.cos(eta2);
                double e2x = a * cosTheta * cosEta2 + centerX - b * sinTheta * sinEta2;
                double e2y = b * cosTheta * sinEta2 + (a * sinTheta * cosEta2 + centerY);
                double ep2x = -a * cosTheta * sinEta2 - b * sinTheta * cosEta2;
                double ep2y = sinEta2 * (-a * sinTheta) + cosEta2 * (b * cosTheta);
                double tanDiff2 = Math.tan((eta2 - eta1) / 2.0);
                // For a π/4 segment, tan(π/8) ≈ 0.4142, sqrt(3·0.1716 + 4) - 1 ≈ 1.1248, times
                // sin(π/4) / 3 gives alpha ≈ 0.2651.
                double alpha = Math.sin(eta2 - eta1) * (Math.sqrt(tanDiff2 * (3.0 * tanDiff2) + 4.0) - 1.0) / 3.0;

                p.rLineTo(0.0F, 0.0F);
                p.cubicTo((float) (ep1x * alpha + e1x),
                        (float) (ep1y * alpha + e1y),
                        (float) (e2x - alpha * ep2x),
                        (float) (e2y - alpha * ep2y), (float) e2x,
                        (float) e2y);
                // The end point and tangent carry over, so consecutive segments join without a gap
                // or kink.
                ep1y = ep2y;
                ep1x = ep2x;
                eta1 = eta2;
                e1y = e2y;
                e1x = e2x;
            }
        }
    }

    /**
     * Holds where one number's scan stopped and whether the stop character belongs to the next
     * number.
     */
    static final class ParseState {
        int endIndex;
        boolean startsNewNumber;
    }

    /**
     * Each node holds one command letter and the numbers after it. Null input gives null, and an
     * empty string gives an empty array.
     */
    public static PathDataNode[] parsePathData(String pathData) {
        if (pathData == null) {
            return null;
        }
        int start = 0;
        // end starts at 1 so the letter at index 0 is not taken as the next command boundary.
        int end = 1;

        ArrayList<PathDataNode> list = new ArrayList<PathDataNode>();
        while (end < pathData.length()) {
            end = nextCommandIndex(pathData, end);
            String s = pathData.substring(start, end).trim();
            if (s.length() > 0) {
                float[] val = parseNumbers(s);
                addNode(list, s.charAt(0), val);
            }

            start = end;
            // Stepping past the letter just found makes the next search find the following
            // command.
            end++;
        }
        // A lone command letter at the very end, as the z in "M1 1z", is left over by the loop and
        // added here with no numbers.
        if ((end - start) == 1 && start < pathData.length()) {
            addNode(list, pathData.charAt(start), new float[0]);
        }
        return list.toArray(new PathDataNode[list.size()]);
    }

    /**
     * @param source The array of PathDataNode to be duplicated.
     * @return A deep copy of the <code>source</code>.
     */
    public static PathDataNode[] deepCopy(PathDataNode[] source) {
        if (source == null) {
            return null;
        }
        PathDataNode [] copy= new PathDataNode[source.length] ;
        for (int i = 0; i < source.length; i++) {
            copy[i] = new PathDataNode(source[i]);
        }
        return copy;
    }

    private static int nextCommandIndex(
            String pathData, int end) {
        for (; end < pathData.length(); end++) {
            int c = pathData.charAt(end);
            // Note that 'e' or 'E' are not valid path commands, but could be
            // used for floating point numbers' scientific notation.
            // Therefore, the code assumes that 'e' or 'E' immediately after a
            // number is a part of that number, not a part of the next command.
            if (((c - 'A') * (c - 'Z') <= 0 || (c - 'a') * (c - 'z') <= 0)
                    && c != 'e' && c != 'E') {
                break;
            }
        }
        return end;
    }

    private static void addNode(ArrayList<PathDataNode> list, char cmd, float[] val) {
        list.add(new PathDataNode(cmd, val));
    }


    private static float[] parseNumbers(String s) {
        // Close commands take no numbers, so anything after the letter is ignored.
        if (s.charAt(0) == 'z' | s.charAt(0) == 'Z') {
            return new float[0];
        }
        try {
            // Each number takes at least one character, so s.length() slots are always enough.
            // resize trims the array to count at the end.
            float[] results = new float[s.length()];
            int count = 0;
            // Index 0 is the command letter.
            int startPosition = 1;
            int endPosition = 0;

            ParseState ps = new ParseState();
            final int len = s.length();

            while (startPosition < len) {
                ps.startsNewNumber = false;

                boolean shouldStop = false;
                boolean hasSeenDot = false;
                boolean hasSeenE = false;
                for (endPosition = startPosition; endPosition < s.length(); endPosition++) {
                    char currentChar = s.charAt(endPosition);
                    switch (currentChar) {
                        case ' ':
                        case ',':
                            shouldStop = true;
                            hasSeenE = false;
                            break;

                        case '-':
                            // A minus inside a token starts a new number unless it follows an
                            // exponent. "1-2" gives 1 and -2, while "1e-2" gives 0.01.
                            if (endPosition != startPosition && !hasSeenE) {
                                ps.startsNewNumber = true;
                                shouldStop = true;
                            }
                            hasSeenE = false;
                            break;

                        // "0.5.5" gives 0.5 and .5.
                        case '.':
                            if (!hasSeenDot) {
                                hasSeenDot = true;
                            } else {
                                // We've seen a dot in this token already; create
                                // a new one.
                                ps.startsNewNumber = true;
                                shouldStop = true;
                            }
                            hasSeenE = false;
                            break;

                        case 'e':
                        case 'E':
                            hasSeenE = true;
                            break;

                        default:
                            hasSeenE = false;
                            break;
                    }

                    if (shouldStop) {
                        break;
                    }
                }
                ps.endIndex = endPosition;

                // If we have a valid state, advance the parsing state
                if (startPosition < ps.endIndex) {
                    // Two separators in a row leave an empty token, which is skipped.
                    results[count++] = Float.parseFloat(s.substring(startPosition,
                            ps.endIndex));
                }

                if (ps.startsNewNumber) {
                    // The character that ended this number begins the next one.
                    startPosition = ps.endIndex;
                } else {
                    // Otherwise the stop character is a separator and is consumed.
                    startPosition = ps.endIndex + 1;
                }
            }

            return resize(results, count);
        } catch (NumberFormatException e) {
            throw new RuntimeException("error in parsing \"" + s + "\"", e);
        }
    }
}
