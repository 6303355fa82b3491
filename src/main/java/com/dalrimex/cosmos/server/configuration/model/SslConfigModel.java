/*
 * Holds SSL listener settings as strings: a port, a keystore, its password, a key alias and a
 * password for that alias, each read and written through its own getter and setter without parsing
 * or checks.
 */
package com.dalrimex.cosmos.server.configuration.model;

public class SslConfigModel {
	/**
	 * The port is kept as text and is neither parsed nor range-checked here.
	 */
	private String sslPort;
	private String sslKeystore;
	private String sslKeystorePwd;
	private String sslKeystoreAlias;
	private String sshKeystoreAliasPwd;
	
	public SslConfigModel() {
		
	}

	public String getSslPort() {
		return sslPort;
	}

	public void setSslPort(String sslPort) {
		this.sslPort = sslPort;
	}

	public String getSslKeystore() {
		return sslKeystore;
	}

	public void setSslKeystore(String sslKeystore) {
		this.sslKeystore = sslKeystore;
	}

	public String getSslKeystorePwd() {
		return sslKeystorePwd;
	}

	public void setSslKeystorePwd(String sslKeystorePwd) {
		this.sslKeystorePwd = sslKeystorePwd;
	}

	public String getSslKeystoreAlias() {
		return sslKeystoreAlias;
	}

	public void setSslKeystoreAlias(String sslKeystoreAlias) {
		this.sslKeystoreAlias = sslKeystoreAlias;
	}

	public String getSshKeystoreAliasPwd() {
		return sshKeystoreAliasPwd;
	}

	public void setSshKeystoreAliasPwd(String sshKeystoreAliasPwd) {
		this.sshKeystoreAliasPwd = sshKeystoreAliasPwd;
	}
}
