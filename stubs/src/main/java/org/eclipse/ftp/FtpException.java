/*
 * Stand-in (stubs/) for the FTP exception of the old Eclipse FTP plug-in, which no registry serves. Written from
 * what the update-site wizards call; the work is done by commons-net (see internal/FTPClient).
 */
package org.eclipse.ftp;

/**
 * An FTP command that failed, or a connection or transfer error.
 */
public class FtpException extends Exception {

	private static final long serialVersionUID = 1L;

	public FtpException(String message) {
		super(message);
	}

	public FtpException(String message, Throwable cause) {
		super(message, cause);
	}
}
