package com.pelvaro.sdk.security.exceptions;

import com.pelvaro.sdk.jsse.CitrixSSLException;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * This class is a high-level wrapper around a CitrixSSLException.  It
 * delegates its messages and stack traces to the wrapped exception.
 *
 */
public class SslException extends IOException {

    /**
     * The original exception.
     */
    private CitrixSSLException innerException = null;

    /**
     * Stub default constructor; this is currently not legal
     */
    private SslException() {
    }

    /**
     * Standard constructor assigning the inner exception
     */
    public SslException(CitrixSSLException ex) {
        // Rejecting null here lets every delegating method below dereference innerException
        // without a check.
        if (ex != null) {
            this.innerException = ex;
        }
        else {
            throw new IllegalArgumentException("Argument cannot be null");
        }
    }

    /** This method returns the resource-bundle key corresponding to this
        exception.
        @return the error message code for this exception
     */
    public String getErrorMessageCode() {
        return innerException.getErrorMessageCode();
    }

    /**
     * Retrieves additional data for the error message.
     * This data is used with java.text.MessageFormat.format.
     *
     * @return the inserts used in the error message for this exception
     */
    public Object[] getErrorMessageInserts() {
        return this.innerException.getErrorMessageInserts();
    }

    /** This method returns the locale-specific description for
      * this exception.
      @param locale The Locale describing which translation to use.
      @return the localized error message
      */
    public String getLocalizedMessage(Locale locale) {
        // All message text comes from the wrapped exception. This class adds no wording of its
        // own.
        return this.innerException.getLocalizedMessage(locale);
    }

    /**
     * Converts this exception to a string indicating its type and detail.
     * @return This exception's localized message
     */
    public String toString() {
        return getLocalizedMessage();
    }

    /**
     * This method returns the locale-specific description for this exception.
     * @return The message localised for the current Locale
     */
    public String getLocalizedMessage() {
        return getLocalizedMessage (Locale.getDefault ());
    }

    /**
     * Provided for consistency with Throwable class
     * @return a string indicating the exception type and description
     */
    public String getMessage() {
        return getLocalizedMessage();
    }

    /**
     * This overridable method formats the output of printStackTrace.
     */
    public void printStackTrace() {
        // Only the inner exception's trace is printed. The frames where this wrapper was created
        // do not appear.
        this.innerException.printStackTrace();
    }

    /**
     * This overridable method formats the output of printStackTrace.
     * @param s the print stream
     */
    public void printStackTrace(PrintStream s) {
        this.innerException.printStackTrace(s);
    }

    /**
     * This overridable method formats the output of printStackTrace.
     * @param s the print writer
     */
    public void printStackTrace(PrintWriter s) {
        this.innerException.printStackTrace(s);
    }

}
