/*
 * Picks a random index with probability proportional to its weight in an array, optionally mapping
 * that index into a results array.
 */
package beldetia.enumeration.util;

import java.util.Random;

/**
 * This class generates random numbers with arbitrary distribution.
 */
public class RandomGenerator {
	private Random random = null;

	public RandomGenerator() {
		random = new Random();
	}

	public RandomGenerator(long seed) {
		this();
		random.setSeed(seed);
	}

	public void setRandomSeed(long seed) {
		random.setSeed(seed);
	}

	public int generate(double[] relatives) {
		double sum = 0;
		for (double relative : relatives) {
			sum += relative;
		}
		double u = random.nextDouble() * sum;
		double nextSum = relatives[0];
		int i = 0;
		// Example: weights {1,3} and u=2.5; the running sum 1 is below u, so i becomes 1, and the
		// sum 4 stops the loop.
		while (nextSum < u) {
			++i;
			nextSum += relatives[i];
		}

		return i;
	}

	public int generate(double[] distribution, int[] results) {
		return results[generate(distribution)];
	}
}
