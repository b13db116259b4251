/*
 * Turns an HTML fragment into plain text plus a list of image links, packed into a ParsedText.
 * parse walks the input once, hands each finished tag to replaceTag and each finished entity to
 * decodeEntity, then squeezes runs of spaces in a second pass. replaceTag maps paragraph, break,
 * list and table-row tags to line breaks or bullets, and reads src and alt of img tags through
 * parseAttributes and attributeValue. No state survives between calls.
 */
package de.zenredor.cachetrack;

import java.util.Hashtable;
import java.util.Vector;

import de.zenredor.support.Log;
import de.zenredor.support.Tokenizer;

/**
 * Einfacher HTML Parser. Liest alle Textstellen im Dokument ein.
 * P und BR Tags werden als neue Zeile
 * gelesen, bei LI wird ein "-" als Bullet vorn dran geklebt.
 */
public final class HtmlParser {
    /**
     * Names are matched case-sensitively, so "Auml" and "auml" are separate rows. Numeric entities
     * such as "#38" have no row and decode to an empty string.
     */
    private final static String[][] entities = {{"nbsp", " "}, { "amp", "&" }, { "uuml" , "ü" },
        { "Uuml", "Ü" }, { "auml", "ä" }, { "Auml", "Ä" }, { "ouml", "ö" }, { "Ouml", "Ö" },
        { "gt", ">"}, {"lt", "<" } };
    
    private HtmlParser() {
    }
    
    /**
     * Single pass over the text: tag and entity contents are buffered until their closing '>' or
     * ';', and an '&' inside a tag stays part of the tag. Line breaks and repeated spaces outside
     * tags collapse to single spaces, and image tags are collected as links.
     */
    public static ParsedText parse(final String text) {
        StringBuffer sb = new StringBuffer();
        Vector v = new Vector();
        boolean inTag = false;
        StringBuffer tag = new StringBuffer();
        boolean inEntity = false;
        StringBuffer entity = new StringBuffer();
        // Starting true drops leading whitespace of the text instead of turning it into a space.
        boolean lastWasSpace = true;
        for (int i = 0; i < text.length(); i++) {
           char ch = text.charAt(i);
           // An '&' that no entity name follows is plain text.
           if (inEntity && ch != ';' && ch != '#' && !Character.isLowerCase(ch)
                   && !Character.isUpperCase(ch) && !Character.isDigit(ch)) {
               // The buffered name is written back with its '&', and ch itself is then handled by
               // the branches below, so "a & b" comes out as "a & b".
               inEntity = false;
               sb.append('&').append(entity.toString());
               entity = new StringBuffer();
               lastWasSpace = false;
           }
           if (ch == '<') {
               inTag = true;
           } else if (ch == '>') {
               inTag = false;
               // A tag that maps to nothing yields an empty string. An img tag may also add a link
               // to v here.
               String restext = replaceTag(v, tag.toString());
               sb.append(restext);
               // Only a lone newline marks following spaces as redundant. The " \n \n" of a
               // closing table row leaves lastWasSpace as it was.
               if (restext.equals("\n")) {
                   lastWasSpace = true;
               }
               tag = new StringBuffer();
           } else if (ch == '&' && !inTag) {
               inEntity = true;
           } else if (ch == ';' && (inEntity)) {
               inEntity = false;
               // lastWasSpace is left unchanged, so a decoded space may be followed by another
               // space. The second pass removes such doubles.
               sb.append(decodeEntity(entity.toString()));               
               entity = new StringBuffer();
           } else if (inTag) {               
               tag.append(ch);               
           } else if (inEntity) {
               entity.append(ch);
           } else {
               // A newline or carriage return becomes a space but does not set lastWasSpace, so
               // "a\n\nb" first gives "a  b" and the second pass reduces it to "a b".
               if (ch == '\n' || ch == '\r' || (ch == ' ' && lastWasSpace)) {
                   if (!lastWasSpace) {
                       sb.append(' ');
                   }
               } else {
                   sb.append(ch);
                   lastWasSpace = false;
               }
            }
        }
        // An entity still open at the end of the text is kept as literal text.
        if (inEntity) {
            sb.append('&').append(entity.toString());
        }
        // Removes each space that directly follows another space. Newlines do not count, so " \n "
        // keeps both spaces.
        boolean lastSpace = false;
        for (int i = 0; i < sb.length(); i++) {
            final char ch = sb.charAt(i);
            if (ch == ' ' && !lastSpace) { 
                lastSpace = true;
            } else if (ch == ' ') {
               // Stepping i back rechecks the character that moved into the deleted slot.
               sb.deleteCharAt(i);
               i--;
            } else {
                lastSpace = false;
            }
        }
        ParsedText  pt = new ParsedText();
        pt.setText(sb.toString());
        KeyValuePair[] links = new KeyValuePair[v.size()];
        v.copyInto(links);
        pt.setLinks(links);
        return pt;         
    }
    
    /**
     * Drops the first and last character of the raw token, expected to be its quotes, e.g.
     * "\"a.png\"" becomes "a.png". A missing or blank value gives null.
     */
    private static String attributeValue(final Hashtable attrs, final String attr) {
        String val = (String) attrs.get(attr);
        if (val != null && val.trim().length() > 0) {
            val = val.substring(1, val.length() - 1);            
        } else {
            val = null;
        }
        return val;
    }
    
    /**
     * Maps each attribute name to its raw value token after skipping the tag name. Delimiters are
     * swapped before each name and each value so that '=' separates them. A name that occurs twice
     * keeps its later value.
     */
    private static Hashtable parseAttributes(final String tag) {
        Hashtable h = new Hashtable();
        Tokenizer st = new Tokenizer(tag, " /\r\n\t");
        st.nextToken(); // tag selbst
        while (st.hasMoreTokens()) {
            st.setDelimiters(" =\r\n\t");
            String attr = st.nextToken();
            st.setDelimiters("= /\r\n\t");            
            String val = st.nextToken();
            h.put(attr, val);
        }
        return h;
    }
    
    /**
     * Tags are matched by prefix and case-sensitively on the trimmed text. "p" also catches tags
     * such as "pre", and "<P>" yields nothing.
     */
    private static String replaceTag(final Vector v, final String tag) {
        String trimmed = tag.trim();
        String r = "";
        if (trimmed.startsWith("p")) {
            r = "\n";
        } else if (trimmed.startsWith("/p")) {
            r = "\n";
        } else if (trimmed.startsWith("br")) {
            r = "\n";
        } else if (trimmed.startsWith("/li")) {
            r = "\n";
        } else if (trimmed.startsWith("li")) {
            r = "- ";
        } else if (trimmed.startsWith("/tr")) {
            r = " \n \n";
        } else if (trimmed.startsWith("img ")) {
            Hashtable attrs = parseAttributes(trimmed);
            String imgsrc = attributeValue(attrs, "src");
            String alt = attributeValue(attrs, "alt");
            if (imgsrc != null) {
                // Without alt text, the source doubles as the link label.
                KeyValuePair kvp = new KeyValuePair(imgsrc, alt);
                if (alt == null) {
                    kvp = new KeyValuePair(imgsrc, imgsrc);
                }
                v.addElement(kvp);
            }
            // Alt text appears inline in parentheses, e.g. alt="Map" gives "(Map)".
            if (alt != null) {
                r = "(" + alt + ")";
            } 
        }
        return r;
    }
    
    /**
     * Linear search of entities. An unknown name is logged and vanishes from the text.
     */
    private static String decodeEntity(final String entity) {
        for (int i = 0; i < entities.length; i++) {
            if (entity.equals(entities[i][0])) {
                return entities[i][1];
            }
        }
        Log.warn("Unknown entity " + entity);
        return "";
    }
    
}
