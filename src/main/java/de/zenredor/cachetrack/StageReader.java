/*
 * Turns a solver file into Stage objects in file order. The whole stream is read into memory,
 * decoded as UTF-8 and split at '\n'. Each trimmed line either opens a new Stage or sets a value
 * on the latest one through setValue. The caller gets a plain array, which is empty when no header
 * line occurs.
 */
package de.zenredor.cachetrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a solver file: UTF-8 text where a line "[name]" starts a stage, followed by "key=value"
 * lines (lat, lon, corrlat, corrlon, status, url, var). Blank lines and lines starting with '#'
 * are skipped.
 */
public final class StageReader {

    public final Stage[] read(final InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int r;
        // Reading stops at the first read that returns 0 or -1.
        while ((r = in.read(buffer, 0, buffer.length)) > 0) {
            bytes.write(buffer, 0, r);
        }
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector stages = new Vector();
        Stage stage = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Trimming also drops a trailing '\r', so files with CRLF line ends give the same
            // lines.
            String line = text.substring(start, end).trim();
            start = end + 1;
            int p = line.indexOf('=');
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            } else if (line.startsWith("[") && line.endsWith("]")) {
                stage = new Stage();
                stage.setName(line.substring(1, line.length() - 1));
                stages.addElement(stage);
            } else if (stage != null && p > 0) {
                setValue(stage, line.substring(0, p).trim(), line.substring(p + 1).trim());
            }
        }
        Stage[] result = new Stage[stages.size()];
        stages.copyInto(result);
        return result;
    }

    private static void setValue(final Stage stage, final String key, final String value) {
        if ("lat".equals(key)) {
            stage.setLatitude(value);
        } else if ("lon".equals(key)) {
            stage.setLongitude(value);
        } else if ("corrlat".equals(key)) {
            stage.setCorrectedLatitude(value);
        } else if ("corrlon".equals(key)) {
            stage.setCorrectedLongitude(value);
        } else if ("status".equals(key)) {
            stage.setStatus(value);
        } else if ("url".equals(key)) {
            stage.setUrl(value);
        } else if ("var".equals(key)) {
            // "A=?|question": the name with its formula, then the question
            int bar = value.indexOf('|');
            // For "A=?|How many steps" the name is "A=?" and the question is "How many steps";
            // without a bar the question is empty.
            if (bar < 0) {
                stage.addVariable(value, "");
            } else {
                stage.addVariable(value.substring(0, bar), value.substring(bar + 1));
            }
        }
    }
}
