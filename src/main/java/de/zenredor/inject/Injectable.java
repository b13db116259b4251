package de.zenredor.inject;

/**
 * A service that takes its own dependencies from the locator that creates it.
 */
public interface Injectable {

    /**
     * Called once, right after the locator has created this instance.
     * 
     * @param serviceLocator the locator holding the other services
     */
    void bindServices(ServiceLocator serviceLocator);
}
