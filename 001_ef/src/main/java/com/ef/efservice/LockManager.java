/*
 * Coordinates exclusive use of a service between editors through lock files kept in one root
 * folder. Each check lists the ".lock" files, wraps each in a Lock, and treats only valid locks as
 * held, deleting invalid ones on the way. lockService writes a new lock only when no other editor
 * holds one, and unlockService removes all lock files.
 */
package com.ef.efservice;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

class LockManager {

	final static String LOCK_NAME_SEPARATOR = "-";
	final static String LOCK_FILE_EXT = ".lock";
	final static int LOCK_EXPIRATION_TIME = 60; // seconds
	
	/**
	 * Matches regular files whose name ends in ".lock", ignoring case, so "A.LOCK" counts but a
	 * directory named "x.lock" does not.
	 */
	private class LockFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			if (file.isFile() && file.getName().toLowerCase().endsWith(LockManager.LOCK_FILE_EXT)) {
				return true;
			}
			return false;
		}
	}
	
	private final String rootFolder;
	private final Log log;
	private final LockFileFilter lockFileFilter;
	
	LockManager(String rootFolder, Log log) {
		this.rootFolder = rootFolder;
		this.log = log;
		this.lockFileFilter = new LockFileFilter();
	}

	/**
	 * Returns true on the first valid lock owned by another editor or editorId; locks held by the
	 * same pair are skipped, and an invalid lock is deleted, with a failed delete only logged.
	 */
	boolean isServiceLocked(String editor, String editorId) {
		boolean isLocked = false;
		File[] lockFiles = getLockFiles();
		if (lockFiles == null) {
			return isLocked;
		}		
		for(File lockFile: lockFiles) {
			Lock lock = new Lock(lockFile);
			if (lock.isValid()) {
				// With no editorId, any valid lock counts as held, even one held by the same
				// editor.
				if (EfUtils.isVoid(editorId)) {
					isLocked = true;
					break;					
				}
				if (!lock.getEditor().equals(editor) || !lock.getEditorId().equals(editorId)) {
					isLocked = true;
					break;
				}	
			} else {
				// Delete lock file because its too old
				try {
					lock.delete();
				} catch (IOException e) {
					this.log.error(
						String.format("Unable to delete lock file (%s)", lock.getFileName()));
				}
			}
		}
		return isLocked;				
	}
	
	boolean lockService(String editor, String editorId) throws EFErrorException {
		boolean res = false;
		// one editor at a time checks the locks and takes one
		synchronized (LockManager.class) {
			if (!isServiceLocked(editor, editorId)) {
				Lock lock;
				lock = new Lock(editor, editorId, this.rootFolder);
				try {
					lock.write();
					res = true;			
				} catch (IOException e) {
					this.log.error(
						String.format("Unable to create lock file (%s).", lock.getFileName()));
					throw new EFErrorException(
						String.format("Unable to create lock file (%s).", lock.getFileName()),
						e.getMessage());
				}
			}
		}
		return res;
	}
	
	/**
	 * Returns false if another editor holds a valid lock or the folder cannot be listed; the first
	 * failed delete throws and leaves the remaining files.
	 */
	boolean unlockService(String editor, String editorId) throws EFErrorException {
		boolean res = false;
		if (!isServiceLocked(editor, editorId)) {
			File[] lockFiles = getLockFiles();
			if (lockFiles != null) {
				for (File lockFile: lockFiles) {
					Lock lock = new Lock(lockFile);
					try {
						lock.delete();
					} catch (IOException e) {
						this.log.error(
							String.format("Unable to delete lock file (%s).", lock.getFileName()));
						throw new EFErrorException(
								String.format("Unable to delete lock file (%s).", lock.getFileName()),
								e.getMessage());
					}
				}
				res = true;
			}
			
		}
		return res;
	}
	
	/**
	 * Returns the editor of the first valid lock found, or "" when there is none.
	 */
	String getLockEditor() {
		String lockEditor = "";
		File[] lockFiles = getLockFiles();
		if (lockFiles == null) {
			return lockEditor;
		}		
		for(File lockFile: lockFiles) {
			Lock lock = new Lock(lockFile);
			if (lock.isValid()) {
				lockEditor = lock.getEditor();
				break;					
			} else {
				// Delete lock file because its too old
				try {
					lock.delete();
				} catch (IOException e) {
					this.log.error(
						String.format("Unable to delete lock file (%s)", lock.getFileName()));
				}
			}
		}
		return lockEditor;				
	}
	
	private File[] getLockFiles() {
		// listFiles gives null when the folder is missing or cannot be read, which callers treat
		// as "no locks".
		return new File(this.rootFolder).listFiles(this.lockFileFilter);
	}
	
}
