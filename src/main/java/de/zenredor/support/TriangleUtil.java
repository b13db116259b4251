package de.zenredor.support;

/**
 * <p>
 * Helper class that provides utility functions for dealing with triangles such as point-in-triangle tests.
 * </p>
 */
public abstract class TriangleUtil {


    static boolean isInsideTriangle(int x, int y, int aX, int aY, int bX, int bY,
            int cX, int cY) {

        // Cheap bounding-box rejection before the cross-product tests.
        if (x < min3(aX, bX, cX) || x > max3(aX, bX, cX)) {
            return false;
        }
        if (y < min3(aY, bY, cY) || y > max3(aY, bY, cY)) {
            return false;
        }

        // A point is inside when it lies on the same side of each edge as the opposite vertex.
        // Points on an edge count as inside because of the >= 0 test.
        boolean ab = sameSide(x, y, aX, aY, bX, bY, cX, cY);
        boolean ac = sameSide(x, y, bX, bY, aX, aY, cX, cY);
        boolean bc = sameSide(x, y, cX, cY, aX, aY, bX, bY);

        if (ab && ac && bc) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean sameSide(int pX, int pY, int aX, int aY, int bX, int bY, int cX,
            int cY) {
        
        // Each cross product is computed in long and their product in double, so neither overflows
        // for coordinates in the tens of thousands.
        return (double)((long)(pX-bX)*(cY-bY)-(long)(cX-bX)*(pY-bY)) * ((long)(aX-bX)*(cY-bY)-(long)(cX-bX)*(aY-bY)) >= 0;
    }
    
    private static int min3(int a, int b, int c) {
        return Math.min(Math.min(a,b), c);
    }

    private static int max3(int a, int b, int c) {
        return Math.max(Math.max(a,b), c);
    }

}
