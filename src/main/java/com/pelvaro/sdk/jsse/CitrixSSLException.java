package com.pelvaro.sdk.jsse;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;

import java.util.Locale;

/**
 * This exception is thrown when the JSSE layer cannot set up an SSL
 * connection.  Its message comes from the same resource bundle as the SOCKS5
 * exceptions' messages, by a key and the inserts for that key's text.
 */
public class CitrixSSLException extends Exception {

    /** The resource-bundle key of this exception's message. */
    private final String errorMessageCode;

    /** The values that the message's placeholders show. */
    private final Object[] errorMessageInserts;

    /**
     * Creates an exception with a message key, its inserts and its cause.
     * @param code The resource-bundle key of the message.
     * @param inserts The values that the message's placeholders show.
     * @param cause The JSSE exception that caused this one, or null.
     */
    public CitrixSSLException(String code, Object[] inserts, Throwable cause) {
        super(code, cause);
        errorMessageCode = code;
        errorMessageInserts = inserts;
    }

    /**
     * Returns the resource-bundle key corresponding to this exception.
     * @return The error message code for this exception.
     */
    public String getErrorMessageCode() {
        return errorMessageCode;
    }

    /**
     * Returns the values that the error message's placeholders show.
     * @return The inserts used in the error message.
     */
    public Object[] getErrorMessageInserts() {
        return errorMessageInserts;
    }

    /**
     * Returns the locale-specific description for this exception.
     * @param locale The Locale describing which translation to use.
     * @return The localized error message.
     */
    public String getLocalizedMessage(Locale locale) {
        // Socks5Exception reads the same bundle, so it formats this message too, with its
        // handling of apostrophes and of a missing key.
        return new Socks5Exception(Socks5Exception.UNKNOWN_ERROR) {
            public String getErrorMessageCode() {
                return errorMessageCode;
            }

            public Object[] getErrorMessageInserts() {
                return errorMessageInserts;
            }
        }.getLocalizedMessage(locale);
    }

    /**
     * Returns the description for this exception in the default locale.
     * @return The localized error message.
     */
    public String getLocalizedMessage() {
        return getLocalizedMessage(Locale.getDefault());
    }

    /**
     * Provided for consistency with the Throwable class.
     * @return The localized error message.
     */
    public String getMessage() {
        return getLocalizedMessage();
    }
}
