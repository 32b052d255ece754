/*
 * The constructor reads the whole resource one character at a time, splitting lines on '\n' and
 * dropping '\r', so both line endings work. Each line goes to add, and later lookups only read the
 * table.
 */
package com.telvivel.screen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's texts: key=value lines of a UTF-8 resource, read once.
 */
public class TextResources {

    private Hashtable texts = new Hashtable();

    public TextResources(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // -1 also flushes the line in progress, so a last line without a newline is still
                // added.
                if (c == '\n' || c == -1) {
                    add(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void add(String line) {
        int equals = line.indexOf('=');
        // equals > 0 skips lines with no '=' or starting with '='. Keys and values are trimmed, so
        // "a = b" maps "a" to "b", and a repeated key keeps its last value.
        if (equals > 0 && !line.startsWith("#"))
            texts.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
    }

    /**
     * The text of the key, or the key itself when the resource has none.
     */
    public String getText(String key) {
        String text = (String) texts.get(key);
        // A missing text shows as its key, so a caller always gets a string.
        return text == null ? key : text;
    }
}
