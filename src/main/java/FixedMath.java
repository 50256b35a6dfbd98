/**
 * Whole-degree trigonometry for MatchScene in fixed point with 14 fractional bits (1.0 is
 * 16384). Angles are in screen coordinates: 0 is right, 90 down, 180 left, 270 up. CLDC 1.1 has
 * no atan, so angleTo picks the table heading that points most along the offset.
 */
public final class FixedMath {

    private static final int SIN[] = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 16384 + 0.5);
        }
    }

    public static final int sin(int angle) {
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        return SIN[angle];
    }

    public static final int cos(int angle) {
        return sin(angle + 90);
    }

    // Heading from (x1, y1) to (x2, y2) in degrees 0..359. The same point gives 0.
    public static final int angleTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            long dot = (long) dx * SIN[(a + 90) % 360] + (long) dy * SIN[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }
}
