/*
 * Stand-in (stubs/) for the directory entry of the old Eclipse FTP plug-in, which no registry serves. Written from
 * what the update-site wizards call.
 */
package org.eclipse.ftp;

/**
 * An entry of a remote folder listing.
 */
public interface IDirectoryEntry {

	/** The name of the entry, without its folder. */
	String getName();

	boolean isDirectory();
}
