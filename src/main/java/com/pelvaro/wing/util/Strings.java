package com.pelvaro.wing.util;

/**
 * This class holds string utilities that java.lang.String lacks.
 */
public class Strings {

    /**
     * There is no need to construct an instance of this class, since it is
     * stateless.
     */
    private Strings() {}

    /**
     * Replaces every occurrence of a pattern in a string.  The pattern is
     * taken literally, not as a regular expression.
     *
     * @param source The string to search.
     * @param pattern The text to replace.
     * @param replacement The text that takes the place of each occurrence.
     * @return source with every occurrence of pattern replaced.
     */
    public static String replace(String source, String pattern,
                                 String replacement) {
        return source.replace(pattern, replacement);
    }
}
