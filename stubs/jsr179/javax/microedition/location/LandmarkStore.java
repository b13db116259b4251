/*
 * Stand-in for the JSR-179 Location API of a device, for running in MicroEmulator.
 */
package javax.microedition.location;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The device's default landmark store, kept in memory: landmarks listed by category.
 */
public class LandmarkStore {

    private static final LandmarkStore DEFAULT = new LandmarkStore();

    /** Category name to the Vector of its landmarks. */
    private final Hashtable categories = new Hashtable();

    public static synchronized LandmarkStore getInstance(String storeName) {
        return storeName == null ? DEFAULT : null;
    }

    public synchronized void addCategory(String categoryName) throws LandmarkException, IOException {
        if (categories.containsKey(categoryName)) {
            throw new IllegalArgumentException("Category exists: " + categoryName);
        }
        categories.put(categoryName, new Vector());
    }

    /**
     * Deleting a category drops its landmarks here; JSR-179 keeps them in the store.
     */
    public synchronized void deleteCategory(String categoryName) throws LandmarkException, IOException {
        categories.remove(categoryName);
    }

    public synchronized void addLandmark(Landmark landmark, String category) throws IOException {
        Vector landmarks = (Vector) categories.get(category);
        if (landmarks == null) {
            throw new IllegalArgumentException("No category " + category);
        }
        landmarks.addElement(landmark);
    }

    public synchronized void deleteLandmark(Landmark landmark) throws IOException, LandmarkException {
        boolean found = false;
        for (Enumeration e = categories.elements(); e.hasMoreElements();) {
            found |= ((Vector) e.nextElement()).removeElement(landmark);
        }
        if (!found) {
            throw new LandmarkException("Landmark not in store");
        }
    }

    /**
     * The landmarks of the category with the name (null for any name), or null when there are
     * none.
     */
    public synchronized Enumeration getLandmarks(String category, String name) throws IOException {
        Vector landmarks = (Vector) categories.get(category);
        Vector result = new Vector();
        for (int i = 0; landmarks != null && i < landmarks.size(); i++) {
            Landmark lm = (Landmark) landmarks.elementAt(i);
            if (name == null || name.equals(lm.getName())) {
                result.addElement(lm);
            }
        }
        return result.isEmpty() ? null : result.elements();
    }
}
