package de.zenredor.cachetrack;

/**
 * The plain text of a parsed HTML description and the image links found in it, each a pair of
 * source and label.
 */
public final class ParsedText {

    /**
     * Both fields are null until set.
     */
    private String text;
    /**
     * Each pair holds an image source as key and its label as value.
     */
    private KeyValuePair[] links;

    public final String getText() {
        return text;
    }

    public final void setText(final String text) {
        this.text = text;
    }

    public final KeyValuePair[] getLinks() {
        return links;
    }

    public final void setLinks(final KeyValuePair[] links) {
        this.links = links;
    }
}
