package de.zenredor.support;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Class for filling polygons by splitting them into triangles.
 * 
 */
public final class PolygonFiller {

	/**
	 * Fills a polygon into the graphics context that may be composed of not
	 * only triangles but also using shapes that have four or more vertices.
	 */
	public static void fillPolygon(Graphics g, int[] x, int[] y) {
		Stack polygonStack = new Stack();
		triangulate(g, x, y, polygonStack);
		// Each split pushes two sub-polygons as four arrays. They are popped x first, then y, the
		// reverse of the push order.
		while (!polygonStack.isEmpty()) {
			triangulate(g, (int[]) polygonStack.pop(),
					(int[]) polygonStack.pop(), polygonStack);
		}
	}

	private static void triangulate(Graphics g, int[] x, int[] y, Stack s) {
		while (x.length > 2) {
			// Finds the vertex with the smallest x. Such a leftmost vertex is convex, so its
			// neighbours form a candidate ear.
			int leftmost = 0;
			int leftmostX = x[0];
			for (int k = 1; k < x.length; k++) {
				if (x[k] < leftmostX) {
					leftmost = k;
					leftmostX = x[k];
				}
			}
			int vertex = leftmost;
			int rightVertex = (leftmost + 1) % x.length;
			int leftVertex = vertex > 0 ? (vertex - 1) : x.length - 1;

			int candidateIndex = -1;
			boolean candidate = false;

			// A triangle has no other vertices, so the containment test applies only to larger
			// polygons.
			if (x.length > 3) {
				for (int k = 0; k < x.length; k++) {
					if (k == vertex || k == rightVertex || k == leftVertex)
						continue;
					if (TriangleUtil.isInsideTriangle(x[k], y[k], x[vertex], y[vertex],
							x[rightVertex], y[rightVertex], x[leftVertex],
							y[leftVertex])) {
						// Among vertices inside the ear, the leftmost one is used as the diagonal
						// end, so the diagonal crosses no edge.
						if (candidate == false || x[k] < x[candidateIndex]) {
							candidate = true;
							candidateIndex = k;
						}
					}
				}
			}

			if (!candidate) {
				g.fillTriangle(x[vertex], y[vertex], x[rightVertex],
						y[rightVertex], x[leftVertex], y[leftVertex]);
				// remove point
				// The ear is drawn and its tip removed, leaving a polygon with one fewer vertex
				// for the next pass.
				int[] xNew = new int[x.length - 1];
				int[] yNew = new int[y.length - 1];
				int j = 0;
				for (int k = 0; k < x.length; k++) {
					if (k != vertex) {
						xNew[j] = x[k];
						yNew[j] = y[k];
						j++;
					}
				}
				x = xNew;
				y = yNew;
				// check again
			} else {
				// split both parts
				int candidateStartIndex = candidateIndex;
				int candidateEndIndex = vertex;
				int[] xFull = x;
				int[] yFull = y;
				// Both parts share the two diagonal end vertices, so their lengths add up to n +
				// 2.
				int firstLength = candidateStartIndex < candidateEndIndex ? xFull.length
						- candidateEndIndex
						+ candidateStartIndex + 1
						: candidateStartIndex - candidateEndIndex + 1;
				int secondLength = xFull.length - firstLength + 2;
				int[][] first = { new int[firstLength], new int[firstLength] };
				int[][] second = { new int[secondLength], new int[secondLength] };
				for (int k = 0; k < first[0].length; k++) {
					int index = (candidateEndIndex + k) % xFull.length;
					first[0][k] = xFull[index];
					first[1][k] = yFull[index];
				}
				for (int k = 0; k < second[0].length; k++) {
					int index = (candidateStartIndex + k) % xFull.length;
					second[0][k] = xFull[index];
					second[1][k] = yFull[index];
				}
				s.push(second[1]);
				s.push(second[0]);
				s.push(first[1]);
				s.push(first[0]);
				// Both halves are on the stack now, so triangulating this polygon stops here.
				break;
			}
		}

	}

}
