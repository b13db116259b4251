/*
 * Holds one stage of a geocache: its name, coordinate strings that may contain variable letters
 * and bracketed expressions, optional corrected coordinates, and per-variable formulas.
 * addVariable records a value, a formula and the insertion order of each name. resolveVariables
 * walks that order, asks a SolveForm for variables whose formula contains '?', and stores each
 * result in a shared Variables object. The resolve methods then substitute those values into a
 * coordinate string and evaluate each [..] part with ExpressionParser. write and read handle every
 * field in one fixed order that must stay matched.
 */
package de.zenredor.cachetrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import de.zenredor.cachetrack.ui.SolveForm;
import de.zenredor.support.DataUtil;
import de.zenredor.support.ExpressionParser;

/**
 * Geocache Klasse. Enthaelt die Parameter zur Laengen und 
 * Breitenkorrektur und ggf. Variablenverkettungen.
 */
public final class Stage {
    private String name;
    private String latitude;
    private String longitude;
    /**
     * Variable name to the value given to addVariable.
     */
    private Hashtable variables = new Hashtable();
    private String correctedLatitude;
    private String correctedLongitude;
    private String status;
    private String url;
    /**
     * Variable name to formula text, "?" when none was given.
     */
    private Hashtable formulas = new Hashtable();
    /**
     * Names in insertion order, which sets the order of resolveVariables. A name added twice
     * appears twice here but only once in the tables.
     */
    private Vector variableNames = new Vector();
    

    public Stage() {
    }
    
    public final String getName() {
        return name;
    }
    
    public final void setName(final String name) {
        this.name = name;
    }
    
    public final String getLatitude() {
        return latitude;
    }

    public final void setLatitude(final String latitude) {
        this.latitude = latitude;
    }

    public final String getLongitude() {
        return longitude;
    }

    public final void setLongitude(final String longitude) {
        this.longitude = longitude;
    }   
    
    public final Hashtable getVariables() {
        return variables;
    }
    
    /**
     * A name of the form "key=formula" is split at the first '=', e.g. "A=?+3" gives key "A" and
     * formula "?+3". A plain name, or one starting with '=', is kept whole and gets the formula
     * "?".
     */
    public final void addVariable(final String name, final String value) {
        String key = name;
        String formel = "?";
        int p = name.indexOf("=");
        if (p > 0) {
            formel = name.substring(p + 1);
            key = name.substring(0, p);
        }
        variables.put(key, value);
        formulas.put(key, formel);
        variableNames.addElement(key);
    }

    public final void write(final OutputStream out) {
        DataUtil.writeString(name, out);
        DataUtil.writeString(latitude, out);
        DataUtil.writeString(longitude, out);
        DataUtil.writeString(correctedLatitude, out);
        DataUtil.writeString(correctedLongitude, out);
        DataUtil.writeString(status, out);
        DataUtil.writeString(url, out);
        // Both tables are written in enumeration order, which read does not rely on because it
        // rebuilds them by key. Only variableNames keeps a meaningful order.
        DataUtil.writeInt(variables.size(), out);
        String s;
        for (Enumeration e = variables.keys(); e.hasMoreElements();) {
            s = (String) e.nextElement();
            DataUtil.writeString(s, out);
            DataUtil.writeString((String) variables.get(s), out);
        }
        DataUtil.writeInt(formulas.size(), out);
        for (Enumeration e = formulas.keys(); e.hasMoreElements();) {
            s = (String) e.nextElement();
            DataUtil.writeString(s, out);
            DataUtil.writeString((String) formulas.get(s), out);
        }
        final int nitems = variableNames.size();
        DataUtil.writeInt(nitems, out);
        for (int i = 0; i < nitems; i++) {
            s = (String) variableNames.elementAt(i);
            DataUtil.writeString(s, out);
        }        
    }

    /**
     * Reads fields in exactly the order write emits them. Any change to one needs the same change
     * in the other.
     */
    public static Stage read(final InputStream in) throws IOException {
        Stage g = new Stage();
        g.name = DataUtil.readString(in);
        g.latitude = DataUtil.readString(in);
        g.longitude = DataUtil.readString(in);
        g.correctedLatitude = DataUtil.readString(in);
        g.correctedLongitude = DataUtil.readString(in);
        g.status = DataUtil.readString(in);
        g.url = DataUtil.readString(in);
        String name;
        String val;
        for (int n = DataUtil.readInt(in), i = 0; i < n; i++) {
            name = DataUtil.readString(in);
            val = DataUtil.readString(in);
            g.variables.put(name, val);
        }
        for (int n = DataUtil.readInt(in), i = 0; i < n; i++) {
            name = DataUtil.readString(in);
            val = DataUtil.readString(in);
            g.formulas.put(name, val);
        }
        for (int n = DataUtil.readInt(in), i = 0; i < n; i++) {
            name = DataUtil.readString(in);
            g.variableNames.addElement(name);
        }
        return g;        
    }

    public final String getCorrectedLatitude() {
        return correctedLatitude;
    }

    public final void setCorrectedLatitude(String correctedLatitude) {
        this.correctedLatitude = correctedLatitude;
    }

    public final String getCorrectedLongitude() {
        return correctedLongitude;
    }

    public final void setCorrectedLongitude(String correctedLongitude) {
        this.correctedLongitude = correctedLongitude;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(final String status) {
        this.status = status;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(final String url) {
        this.url = url;
    }

    public final String resolveLatitude(final Variables variables) {
        return resolveFormula(latitude, variables);
    }

    public final String resolveLongitude(final Variables variables) {
        return resolveFormula(longitude, variables);
    }

    public final String resolveCorrectedLatitude(final Variables variables) {
        return resolveFormula(correctedLatitude, variables);
    }

    public final String resolveCorrectedLongitude(final Variables variables) {
        return resolveFormula(correctedLongitude, variables);
    }
        
    /**
     * A '?' in the formula marks a value the user must supply. A name without a formula is never
     * unresolved.
     */
    public final boolean isUnresolved(final String key) {
        String v = (String) formulas.get(key); 
        if (v == null) {
            return false; 
        } else if (v.indexOf("?") >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Each result is stored in variables before the next formula is evaluated, so a later formula
     * can use variables resolved earlier in the same stage.
     */
    public final void resolveVariables(final Variables variables, final SolveForm form) {
        int nitems = variableNames.size();
        for (int i = 0; i < nitems; i++) {
            String key = (String) variableNames.elementAt(i);
            // Variables without '?' still bind '?' to 0.
            String face = "0";
            if (isUnresolved(key)) {
                // The entry is passed to Double.valueOf, so non-numeric text makes it throw
                // NumberFormatException.
                face = form.getLetter(key);
            }
            resolveVariable(key, face, variables);
        }
    }    
    
    public final Vector getVariableNames() {
        return variableNames;
    }
    
    /**
     * True only when both coordinates consist solely of digits, ':' and '.', so they hold no
     * letters or brackets, and both corrected coordinates are blank. Each flag builds on the
     * previous one. E.g. "52:31.123" and "13:22.456" without corrections give true, and an empty
     * coordinate also passes.
     */
    public final boolean needsAutoWaypoint() {
        boolean exactLatitude = containsOnly(latitude, "0123456789:.");
        boolean exactLongitude = exactLatitude && containsOnly(longitude, "0123456789:.");
        boolean changedLatitude = exactLongitude && isBlank(correctedLatitude);
        boolean changedLongitude = changedLatitude && isBlank(correctedLongitude);        
        return changedLongitude;
    }
    
    /**
     * Replaces each single character that names a known variable with its value, so longer names
     * never match. With A=5, "N 52 1A.[A*2]" becomes "N 52 15.[5*2]", and the bracket pass turns
     * it into "N 52 15.10".
     */
    private String resolveFormula(final String formula, final Variables lookupVariables) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < formula.length(); i++) {
            String c = "" + formula.charAt(i);
            if (lookupVariables.getValue(c) != null) {
                sb.append(lookupVariables.getValue(c));
            } else {
                sb.append(c);
            }            
        }
        String result = sb.toString();
        // The loop continues only while there is a '[' and the first ']' comes after the first '['.
        while (result.indexOf("[") > -1 && result.indexOf("]") > result.indexOf("[")) {
            int p = result.indexOf("[");
            int e = result.indexOf("]");            
            String inExpression = result.substring(p + 1, e);
            ExpressionParser parser = new ExpressionParser(inExpression);
            Double val = parser.evaluate();
            // An expression the parser cannot evaluate leaves a '?'. Values are truncated toward
            // zero, e.g. 7.9 gives "7".
            String face = "?";
            if (val != null) {
                face = ((int) val.doubleValue()) + "";
            }
            String left = result.substring(0, p);
            String right = result.substring(e + 1);
            result = left + face + right;
        }
        return result;
    }

    /**
     * Binds '?' to face and every known variable to its numeric value, then evaluates the formula.
     * The result is truncated to int before it is stored. A null result leaves the stored value
     * unchanged.
     */
    private void resolveVariable(final String key, final String face, final Variables lookupVariables) {
        int result = 0;
        String formula = (String) formulas.get(key);
        ExpressionParser parser = new ExpressionParser(formula);
        parser.setVariable("?", Double.valueOf(face));

        KeyValuePair[] variables = lookupVariables.getEntries();
        for (int i = 0; i < variables.length; i++) {
            parser.setVariable(variables[i].getKey(), Double.valueOf(variables[i].getValue()));
        }        

        Double r = parser.evaluate();
        if (r != null) {
            result = (int) r.doubleValue();
            lookupVariables.setValue(key, result + "");
        }
    }   
    
    private static boolean isBlank(final String v) {
        if (v == null || v.trim().length() == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * An empty text returns true.
     */
    private static boolean containsOnly(final String text, final String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }    
}
