/*
 * Writes the alphabet position of a single typed letter into the given text field and returns
 * null.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

final class LetterIndexConverter
implements Transformer {
    private final Item item;

    LetterIndexConverter(SolveForm form, Item item) {
        this.item = item;
    }

    public final Object transform(Object input) {
        TextField solveInput = (TextField) this.item;
        String letterInput = (String) input;
        String indexString = "";
        if (letterInput.length() == 1) {
            // Subtracting 64 from the upper-case character maps A to 1, so input c gives 3; empty
            // or longer input leaves the field blank.
            indexString = indexString + (letterInput.toUpperCase().charAt(0) - 64);
        }
        solveInput.setString(indexString);
        return null;
    }
}
