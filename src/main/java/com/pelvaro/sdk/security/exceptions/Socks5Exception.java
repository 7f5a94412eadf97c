package com.pelvaro.sdk.security.exceptions;

import com.pelvaro.wing.util.Strings;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This is the root class for exceptions for this package.  It provides access
 * to a locale-specific error message.
 */
public class Socks5Exception extends IOException {

    /** The name of the resource from which to load messages. */
    protected final static String LOCALIZED_STRINGS = "ssl_strings";

    /** The prefix printed before the stack trace of the wrapped exception. */
    private static final String CAUSE_PREFIX = "Caused by: ";

    /** The original exception from which this exception was created. */
    private Throwable wrappedException = null;

    /** Assigns this exception to another exception.
      @param th An exception to wrap. */
    public void setWrappedException(Throwable th) {
        // This also changes the message. Once set, the wrapped message replaces the numeric code
        // as the single insert, and printStackTrace appends the wrapped trace.
        wrappedException = th;
    }

    /* Error codes for each type of socks exception that this
       package defines.*/

    /** This error is for when a Socks exception doesn't map to any
      * known exceptions. */
    public static final int UNKNOWN_ERROR = 0;

    /** This error is thrown when a connection to the proxy fails. */
    public static final int GENERAL_SERVER_FAILURE = 1;

    /** This error is thrown when the proxy aborts a connection because
        it violates the server's specified network policy. */
    public static final int RULESET_PROHIBITS = 2;

    /** This error is thrown when the network is unreachable. */
    public static final int NETWORK_UNREACHABLE = 3;

    /** This error is thrown when the destination host is unreachable. */
    public static final int HOST_UNREACHABLE = 4;

    /** This error is thrown when a connection attempt to the destination host
        is refused by the destination host. */
    public static final int CONNECTION_REFUSED = 5;

    /** This error is thrown when the proxy reports that the TTL expired. */
    public static final int TTL_EXPIRED = 6;

    /** This error is thrown when the proxy does not support a particular
        command. */
    public static final int UNSUPPORTED_COMMAND = 7;

    /** This error is thrown when the proxy does not support a particular
        address type. */
    public static final int UNSUPPORTED_ADDRESS_TYPE = 8;

    /** This error is thrown when an unsuitable socket was supplied. */
    public static final int BAD_SOCKET_SUPPLIED = 9;

    /** This error is for when the proxy cannot conform to the client.  The
        best example would be when there is no intersection between the
        client's authentication ability and the proxy. */
    public static final int PROXY_UNABLE_TO_COMPLY = 10;

    /** This error is thrown when the proxy closes the connection without
        attempting to forward data. */
    public static final int PREMATURE_EOF = 11;

    /** This field stores the specific SOCKS error that was received. */
    private int error;

    /** This method returns the resource-bundle key corresponding to this
        exception.
      @return this exception's resource-bundle key */
    public String getErrorMessageCode() {
        // Every SOCKS error code shares this key. Codes are told apart only through the inserts.
        return "socks5Exception.failed";
    }

    /** This method just returns a context object to find the error corresponding
        to this exception. */
    public Object[] getErrorMessageInserts() {
        // With nothing wrapped, the only insert is the numeric error, so the template's {0} shows
        // the code number.
        if (wrappedException == null) {
            return new Object[] { error };
        } else {
            return new Object[] { wrappedException.getLocalizedMessage() };
        }

    }

    /** This method returns the locale-specific description for
      * this exception.
      @param locale The Locale describing which translation to use.*/
    public String getLocalizedMessage(Locale locale) {
        MessageFormat formatter;
        String result;
        String template;
        ResourceBundle messages = null;

        try {
            // A missing bundle for the locale throws MissingResourceException, which skips to the
            // outer catch.
            messages = ResourceBundle.getBundle(Socks5Exception.LOCALIZED_STRINGS,
                    locale);

            try {
                // MessageFormat treats a single quote as a quoting character. Doubling every quote
                // makes apostrophes print literally, and stops text such as "can't {0}" from
                // hiding the placeholder. Templates therefore cannot use quotes to escape braces.
                template = Strings.replace(messages.getString(getErrorMessageCode()), "'", "''");
                formatter=new MessageFormat (template);
                result= formatter.format(getErrorMessageInserts ());
            } catch (MissingResourceException ex) {
                // If the key is missing, the bundle's generic message is shown with the key as its
                // {0}. If that key is missing too, the outer catch handles it.
                result = messages.getString ("internal.noLocalisedMessage");
                template = Strings.replace(result, "'", "''");
                formatter = new MessageFormat (template);
                result = formatter.format (new Object[] { getErrorMessageCode() });
            }
        } catch (MissingResourceException ex) {
            // Give up if neither the bundle nor its fallback message can be loaded.
            result =
                    "Could not load localized error message for \"" +
                            getErrorMessageCode() +
                            "\"";
        }
        return result;

    }

    /** Converts this exception to a string indicating its type and
        detail.
     @return a string indicating the exception type and description */
    public String toString() {
        // Returns only the localized message, without the class name that Throwable.toString would
        // add.
        return getLocalizedMessage();
    }

    /** This method returns the locale-specific description for this
      * exception.*/
    public String getLocalizedMessage() {
        // Uses the JVM default locale at call time, so the text can change if the default locale
        // changes.
        return getLocalizedMessage(Locale.getDefault());
    }

    /** Provided for consistency with Throwable class.
     @return a string indicating the exception type and description */
    public String getMessage() {
        return getLocalizedMessage ();
    }

    /** This overridable method formats the output of printStackTrace.*/
    public void printStackTrace() {
        // The wrapped exception is kept in its own field, not set as the Throwable cause. Its
        // trace is printed here after the CAUSE_PREFIX label.
        super.printStackTrace();
        if (wrappedException != null) {
            System.err.print(CAUSE_PREFIX);
            wrappedException.printStackTrace();
        }
    }

    /** This overridable method formats the output of printStackTrace.*/
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (wrappedException != null) {
            s.print(CAUSE_PREFIX);
            wrappedException.printStackTrace(s);
        }
    }

    /** This overridable method formats the output of printStackTrace.*/
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (wrappedException != null) {
            s.print(CAUSE_PREFIX);
            wrappedException.printStackTrace(s);
        }
    }

    /** This method tells the caller the SOCKS error that was thrown.
      @return the SOCKS error code received*/
    public int getError() {
        return error;
    }

    /** Creates an error with a known type.
      @param err this exception's SOCKS error code*/
    public Socks5Exception(int err) {
        // No message is passed to super. getMessage is overridden to build the text from the
        // bundle.
        error = err;
    }
}
