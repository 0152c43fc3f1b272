/*
 * Stand-in (stubs/) for the FTP client of the old Eclipse FTP plug-in, which no registry serves. Written from what
 * the update-site wizards call; it hands the work on to commons-net's FTPClient (passive mode, binary transfers).
 */
package org.eclipse.ftp.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ftp.FtpException;
import org.eclipse.ftp.IDirectoryEntry;

/**
 * A connection to an FTP server. The progress monitors may be null.
 */
public class FTPClient {

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

	public FTPClient(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/** Connects and logs in; a refused login is an FtpException. */
	public void open(IProgressMonitor monitor) throws FtpException {
		try {
			client.connect(host, port);
			if (!client.login(user, password)) {
				String reply = client.getReplyString();
				client.disconnect();
				throw new FtpException("Login refused: " + reply);
			}
			client.enterLocalPassiveMode();
			client.setFileType(FTP.BINARY_FILE_TYPE);
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	public void close(IProgressMonitor monitor) throws FtpException {
		if (!client.isConnected())
			return;
		try {
			client.logout();
		} catch (IOException e) {
			// the connection is closed below anyway
		}
		try {
			client.disconnect();
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	/** Changes the current folder; a missing folder is an FtpException. */
	public void changeDirectory(String path, IProgressMonitor monitor) throws FtpException {
		checkConnected();
		try {
			if (!client.changeWorkingDirectory(path))
				throw new FtpException(path + ": " + client.getReplyString().trim());
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	/** Makes a folder in the current folder; a folder that already exists is no error. */
	public void createDirectory(String name, IProgressMonitor monitor) throws FtpException {
		checkConnected();
		try {
			if (client.makeDirectory(name))
				return;
			String current = client.printWorkingDirectory();
			if (client.changeWorkingDirectory(name) && client.changeWorkingDirectory(current))
				return;
			throw new FtpException(name + ": " + client.getReplyString().trim());
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	/** The entries of a folder, without "." and ".."; empty for a missing folder. */
	public IDirectoryEntry[] listFiles(String dirPath, boolean includeParents, IProgressMonitor monitor)
			throws FtpException {
		checkConnected();
		try {
			List<IDirectoryEntry> entries = new ArrayList<IDirectoryEntry>();
			for (final FTPFile file : client.listFiles(dirPath)) {
				if (file == null || file.getName().equals(".") || file.getName().equals(".."))
					continue;
				final String name = file.getName().substring(file.getName().lastIndexOf('/') + 1);
				entries.add(new IDirectoryEntry() {
					public String getName() {
						return name;
					}

					public boolean isDirectory() {
						return file.isDirectory();
					}
				});
			}
			return entries.toArray(new IDirectoryEntry[entries.size()]);
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	/** Downloads a remote file into the stream. */
	public void getFile(String remote, OutputStream out, IProgressMonitor monitor) throws FtpException {
		checkConnected();
		try {
			if (!client.retrieveFile(remote, out))
				throw new FtpException(remote + ": " + client.getReplyString().trim());
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	/** Uploads the stream into a remote file, replacing it. */
	public void putFile(String remote, InputStream in, IProgressMonitor monitor) throws FtpException {
		checkConnected();
		try {
			if (!client.storeFile(remote, in))
				throw new FtpException(remote + ": " + client.getReplyString().trim());
		} catch (IOException e) {
			throw new FtpException(e.getMessage(), e);
		}
	}

	private void checkConnected() throws FtpException {
		if (!client.isConnected())
			throw new FtpException("Not connected to " + host + ":" + port);
	}
}
