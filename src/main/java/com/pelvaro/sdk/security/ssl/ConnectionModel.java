package com.pelvaro.sdk.security.ssl;

/**
 * Defines a complete model for a connection between a client and a server. The
 * model wraps one built by the JSSE cryptographic API. Its properties include a
 * certificate revocation policy, suggested cipher suites, and allowed
 * encryption protocols.
 * 
 */
public class ConnectionModel implements Cloneable {
	private com.pelvaro.sdk.jsse.ConnectionModel inner = null;
	
	static final String TLS_V1_2 = "TLSv1.2";
	static final String TLS_V1_3 = "TLSv1.3";

	/**
	 * Constructor
	 */
	public ConnectionModel() {
		inner = new com.pelvaro.sdk.jsse.ConnectionModel();
		inner.setCipherSuites(com.pelvaro.sdk.jsse.ConnectionModel.ALLOWED_CIPHERSUITES);
		inner.setRevocationPolicy(0);
		inner.addAllowedProtocol(TLS_V1_2);
		inner.addAllowedProtocol(TLS_V1_3);
	}

	/**
	 * Constructor
	 * @param commonName the expected common name of the server certificate
	 */
	public ConnectionModel(String commonName) {
		this();
		this.setCommonName(commonName);
	}

	/**
	 * Returns the SDK's backing JSSE connection model
	 * @return the wrapped JSSE connection model
	 */
	public com.pelvaro.sdk.jsse.ConnectionModel getInnerConnectionModel() {
		return inner;
	}

	/**
	 * Sets the <code>commonName</code> of the certificate presented by the
	 * server during the SSL handshake that is validated by the client.
	 * @param commonName the expected common name of the server certificate
	 */
	public void setCommonName(String commonName) {
		inner.setCommonName(commonName);
	}

	/**
	 * Determines whether the specified ConnectionModel is "equal to" this one
	 * @param obj the reference object with which to compare
	 * @return boolean true if this connectionModel is the same as obj, false otherwise
	 */
	public boolean equals(final Object obj) {
		boolean equals;
		if (obj instanceof ConnectionModel) {
			equals = inner.equals(((ConnectionModel)obj).inner);
		} else {
			equals = inner.equals(obj);
		}
		return equals;
	}

	/**
	 * Returns a hash code value for the object
	 */
	public int hashCode() {
		return inner.hashCode();
	}

}
