package com.pelvaro.sdk.security.exceptions;

/**
 * This exception is thrown when a connection attempt fails because of a
 * socks-level redirection error.
 *
 */
public class  Socks5RedirectionException extends Socks5Exception {

    /** This string describes the host that the SOCKS connection
      tried to redirect to.*/
    private String destinationUrl;

    /** This field describes the port that the SOCKS connection
      tried to redirect to.*/
    private int destinationPort;

    /** This constructor allows the caller to provide the SOCKS
        error code that the proxy returned, as well as a
        description of the host.
        @param theDestinationUrl the destination host string that was being
      connected to when this exception occurred.
        @param theDestinationPort the destination port that was being connected
      to when this exception occurred.
        @param error the SOCKS error code received. */
    public Socks5RedirectionException(String theDestinationUrl,
                                         int theDestinationPort, int error) {
        // The error code stays available through getError, but the message inserts below do not
        // use it.
        super(error);
        destinationUrl= theDestinationUrl;
        destinationPort = theDestinationPort;
    }

    /** This method tells the caller the destination host string that was being
        connected to when the exception occurred.
      @return the destination host that was being connected to when this exception
      occurred. */
    public String getDestinationUrl() {
        return destinationUrl;
    }

    /** This method tells the caller the destination port that was being
        connected to when the exception occurred.
      @return the destination port that was being connected to when this exception
      occurred. */
    public int getDestinationPort() {
        return destinationPort;
    }

    /** This method returns "true" if the connection was refused because
      of the proxy's ruleset, and false if it was not. */
    public boolean isPolicyViolation() {
        // True also when the proxy dropped the connection before choosing a method, because
        // Socks5Socket reports that case as RULESET_PROHIBITS.
        return getError() == Socks5Exception.RULESET_PROHIBITS;
    }

    /** This method returns the resource-bundle key corresponding to this
        exception.
      @return this exception's resource-bundle key*/
    public String getErrorMessageCode() {
        // Only two texts exist. Every other redirection error, such as HOST_UNREACHABLE or
        // PREMATURE_EOF, shares the generic redirection message.
        return (isPolicyViolation()) ?
                "socks5Exception.redirectionPolicy" :
                "socks5Exception.redirection";
    }

    /** This method just returns a context object to find the error corresponding
        to this exception. */
    public Object[] getErrorMessageInserts() {
        // The inserts are host then port, so the templates use {0} for the host and {1} for the
        // port.
        return new Object[] { getDestinationUrl(),
                getDestinationPort() };
    }
}
