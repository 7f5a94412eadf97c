package com.pelvaro.sdk.jsse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * This class holds what the JSSE layer needs to set up an SSL connection: the
 * cipher suites to offer, the protocols to allow, the certificate revocation
 * policy and the common name that the server certificate must carry.
 */
public class ConnectionModel {

    /**
     * The JSSE names of the cipher suites that this SDK allows: two for
     * TLSv1.3, then four for TLSv1.2 with a server certificate with an RSA key.
     */
    public static final String[] ALLOWED_CIPHERSUITES = {
        "TLS_AES_128_GCM_SHA256",
        "TLS_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA"
    };

    /** The cipher suites to offer, in order of preference. */
    private String[] cipherSuites = new String[0];

    /** The certificate revocation policy; 0 means no revocation check. */
    private int revocationPolicy;

    /** The protocols that the connection may use. */
    private final List<String> allowedProtocols = new ArrayList<>();

    /** The common name that the server certificate must carry, or null. */
    private String commonName;

    /**
     * Sets the cipher suites to offer.
     * @param suites The JSSE names of the cipher suites.
     */
    public void setCipherSuites(String[] suites) {
        cipherSuites = suites.clone();
    }

    /**
     * Returns the cipher suites to offer.
     * @return The JSSE names of the cipher suites.
     */
    public String[] getCipherSuites() {
        return cipherSuites.clone();
    }

    /**
     * Sets the certificate revocation policy.
     * @param policy The policy; 0 means no revocation check.
     */
    public void setRevocationPolicy(int policy) {
        revocationPolicy = policy;
    }

    /**
     * Adds a protocol that the connection may use.
     * @param protocol The JSSE name of the protocol, such as "TLSv1.2".
     */
    public void addAllowedProtocol(String protocol) {
        allowedProtocols.add(protocol);
    }

    /**
     * Returns the protocols that the connection may use.
     * @return The JSSE names of the protocols.
     */
    public String[] getAllowedProtocols() {
        return allowedProtocols.toArray(new String[0]);
    }

    /**
     * Sets the common name that the server certificate must carry.
     * @param name The expected common name, or null for no check.
     */
    public void setCommonName(String name) {
        commonName = name;
    }

    /**
     * Returns the common name that the server certificate must carry.
     * @return The expected common name, or null.
     */
    public String getCommonName() {
        return commonName;
    }

    /**
     * Determines whether another model holds the same values as this one.
     * @param obj The object to compare with.
     * @return true if obj is a ConnectionModel, or an SDK model wrapping one,
     *         with the same values.
     */
    public boolean equals(Object obj) {
        // The SDK's model equals the model it wraps, so the reverse holds too.
        if (obj instanceof com.pelvaro.sdk.security.ssl.ConnectionModel) {
            obj = ((com.pelvaro.sdk.security.ssl.ConnectionModel) obj).getInnerConnectionModel();
        }
        if (!(obj instanceof ConnectionModel)) {
            return false;
        }
        ConnectionModel other = (ConnectionModel) obj;
        return Arrays.equals(cipherSuites, other.cipherSuites)
                && revocationPolicy == other.revocationPolicy
                && allowedProtocols.equals(other.allowedProtocols)
                && Objects.equals(commonName, other.commonName);
    }

    /**
     * Returns a hash code computed from the model's values.
     * @return The hash code.
     */
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(cipherSuites), revocationPolicy,
                allowedProtocols, commonName);
    }
}
