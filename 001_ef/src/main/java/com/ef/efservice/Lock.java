/*
 * Models one editor's lock as an empty file whose name carries the editor, the editor id and a
 * creation time in epoch seconds, joined by LockManager's separator and extension. One constructor
 * builds a new lock for writing, and the other parses an existing file back into the same fields.
 * LockManager reads validity from the parsed timestamp and creates or removes the file through
 * write and delete.
 */
package com.ef.efservice;

import com.ef.EfUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

class Lock {

	final String editor;
	final String editorId;
	final Long timestamp;
	final File lockFile;
	
	Lock (String username, String editorId, String lockFolder) {
		this.editor = username;
		this.editorId = editorId;
		// Whole seconds since the epoch, so name and expiry check share one unit.
		this.timestamp = new Date().getTime() / 1000L;
		// For example, user "bob", id "7" and time 1000 give "bob-7-1000.lock".
		this.lockFile = new File(lockFolder, username + LockManager.LOCK_NAME_SEPARATOR + editorId + LockManager.LOCK_NAME_SEPARATOR + 
				timestamp.toString() + LockManager.LOCK_FILE_EXT);
	}
	
	Lock (File lockFile) {
		this.lockFile = lockFile;
		String filenameWithoutExt = FilenameUtils.removeExtension(lockFile.getName());		
		try {
			// Parsing "bob-7-1000.lock" drops the extension and takes the text after the last "-",
			// giving 1000; a name without a numeric tail fails here.
			this.timestamp = Long.valueOf(StringUtils.substringAfterLast(filenameWithoutExt, LockManager.LOCK_NAME_SEPARATOR));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(
					String.format("Lock file (%s) has wrong format", lockFile.getAbsolutePath()));
		}
		String editorAndEditorId = StringUtils.substringBeforeLast(filenameWithoutExt, LockManager.LOCK_NAME_SEPARATOR);
		if (!EfUtils.isVoid(editorAndEditorId)) {
			// The editor takes everything before the last separator, so a dash inside the user
			// name stays with the editor.
			this.editor = StringUtils.substringBeforeLast(editorAndEditorId, LockManager.LOCK_NAME_SEPARATOR);
			this.editorId = StringUtils.substringAfterLast(editorAndEditorId, LockManager.LOCK_NAME_SEPARATOR);
		} else {
			throw new IllegalArgumentException(
					String.format("Lock file (%s) has wrong format", lockFile.getAbsolutePath()));
		}
	}
	
	String getEditor(){
		return this.editor;
	}
	
	String getEditorId() {
		return this.editorId;
	}
	
	String getFileName() {
		return this.lockFile.getAbsolutePath();
	}
	
	boolean isValid() {
		boolean isValid = false;
		long currentTimestamp = new Date().getTime() / 1000L;
		// The limit is inclusive: a lock made at 1000 is still valid at 1060 and expired at 1061.
		if (currentTimestamp - this.timestamp <= LockManager.LOCK_EXPIRATION_TIME) {
			isValid = true;
		}
		return isValid;
	}
	
	void write() throws IOException {
		this.lockFile.createNewFile();
	}
	
	void delete() throws IOException {
		Files.delete(this.lockFile.toPath());
	}
}
