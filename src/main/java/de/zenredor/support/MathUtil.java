package de.zenredor.support;

/**
 * Static math helpers to provide some basic maths functions that CLDC lacks.
 */
public final class MathUtil {

	/**
	 * Calculates the arc tangent function
	 */
	public static double atan(double x) {
		boolean complement = false;
		boolean negative = false;
		int p = 0;

		// Uses atan(-x) = -atan(x) and atan(x) = pi/2 - atan(1/x) to bring x into 0..1.
		if (x < 0.0) {
			x = -x;
			negative = true;
		}
		if (x > 1.0) {
			x = 1.0 / x;
			complement = true;
		}

		// While x > tan(pi/12), applies atan(x) = pi/6 + atan((x*sqrt3 - 1)/(x + sqrt3)). p counts
		// how many pi/6 terms to add back later.
		while (x > 0.2617993877991494) {
			p++;
			x = (x * 1.7320508075688772 - 1.0)
					* (1.0 / (x + 1.7320508075688772));
		}

		// Rational approximation, valid only for the small range left after the reduction above.
		double x2 = x * x;
		double val = 1.4087812 + x2;
		val = 0.55913709 / val + 0.60310579;
		val -= 0.05160454 * x2;

		double z = val * x;

		while (p > 0) {
			z += 0.5235987755982988;
			p--;
		}
		if (complement)
			z = 1.5707963267948966 - z;
		if (negative)
			z = -z;

		return z;
	}

	/**
	 * Log method for 0 < x < 1 using a series expansion.
	 */
	private static double logSeries(double x) {
		if (!(x > 0.0))
			return Double.NaN;

		double answer = 0;
		int k = 0;
		// Doubles x until it exceeds 1, so x ends in (1, 2] with k steps; then one step is undone.
		while (x > 0.0 && x <= 1.0) {
			x = x * 2;
			k++;
		}
		x = x / 2;
		k--;
		// Uses ln(x) = 2*atanh((x-1)/(x+1)), summing odd terms up to y^49.
		double y = (x - 1.0) / (x + 1.0);
		double z = y;
		double x2 = y * y;
		for (long i = 1; i < 50; i += 2) {
			answer += z / i;
			z = z * x2;
		}
		answer = answer * 2.0;
		// Each doubling of x added ln 2, so k copies of -ln 2 are subtracted back.
		for (int i = 0; i < k; i++) {
			answer += -0.6931471805599453;
		}
		return answer;
	}

	/**
	 * Calculates the natural logarithm.
	 */
	public static double ln(double x) {
		if (!(x > 0.0))
			return Double.NaN;
		if (x == 1.0)
			return 0;
		// Uses ln(x) = -ln(1/x), so logSeries only ever receives values in (0, 1).
		if (x > 1.0)
			return -logSeries(1 / x);
		else
			return logSeries(x);
	}

}
