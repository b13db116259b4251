package de.zenredor.cachetrack.ui;

/**
 * To transform an object into another object.
 */
public interface Transformer {

	/**
	 * Transforms the given object.
	 * 
	 * @param o
	 *            the object to transform
	 * @return the transformed object
	 */
	Object transform(Object o);

}
