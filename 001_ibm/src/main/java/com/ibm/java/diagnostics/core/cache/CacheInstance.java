/*
 * Stores cache entries as files under a root directory, one file per entry named by its ETag
 * inside a directory given by a relative path, and reads them back into the entry object. Writes
 * go through an optional cipher stream and then optional zip compression, and reads undo these in
 * reverse order, unzipping first and decrypting second. A running byte total starts from the files
 * already on disk and grows on each store. After the compressed or encrypted flag changes,
 * updateCompression or updateEncryption rewrites every existing file to match the new flag. One
 * lock serialises store, load and both update passes.
 */
package com.ibm.java.diagnostics.core.cache;

import com.ibm.java.diagnostics.core.LoggerFactory;
import com.ibm.java.diagnostics.core.messages.MessageTypeCache;
import com.ibm.java.diagnostics.core.security.IDDESecurityManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CacheInstance implements ICacheInstance {

	/**
	 * Suffix for temporary files made beside an entry while it is unzipped, encrypted or
	 * decrypted; each is then renamed over the entry.
	 */
	private static final String TMP = ".tmp";

	private static final Logger logger = LoggerFactory
			.getLoggerFor(LoggerFactory.loggers.CACHE);

	private static final String ZIP_EXT = ".zip";

	private final File location;
	private final String id;
	private long maxStorage = -1;
	/**
	 * Byte total of stored files: set from disk by the constructor, raised by store and reset to
	 * zero by purge.
	 */
	private long currentSize = 0;
	private boolean compressed = false;
	private boolean enabled = true;
	private boolean encrypted = false;
	/**
	 * Copy buffer shared by compress and uncompress; both are reached only from methods holding
	 * accessLock, so one buffer serves every call.
	 */
	private byte[] buffer = new byte[4096];

	private final Lock accessLock = new ReentrantLock();

	public CacheInstance(String id, File location) {
		this.location = location;
		this.id = id;
		// Sums the lengths of all files below the location; a missing directory makes listFiles
		// return null and leaves the size at 0.
		this.calculateInitialSizeOfCache(getLocation());
	}

	public File getLocation() {
		return this.location;
	}

	public String getId() {
		return this.id;
	}

	public long getMaxStorage() {
		return this.maxStorage;
	}

	public void setMaxStorage(long maxStorage) {
		this.maxStorage = maxStorage;
	}

	public void purge() {
		deleteAllEntries(location);
		setSize(0);
	}

	private void deleteAllEntries(File path) {

		// Removes everything beneath path but keeps path itself; a file that cannot be deleted is
		// logged and left in place.
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteAllEntries(file);
					file.delete();
				} else if (file.isFile() && !file.delete()) {
					logger.log(
							Level.FINE,
							MessageTypeCache.CACHE_FILE_CORRUPTED
									.getMessage(getRelativePath((file))));
				}
			}
			return;
		}

	}

	private void calculateInitialSizeOfCache(File path) {

		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					calculateInitialSizeOfCache(file);
				} else {
					addToSize(file.length());
				}
			}
			return;
		}

	}

	public void store(String relativePath, ICacheEntry entry) {
		accessLock.lock();
		try {
			
			File path = new File(location, relativePath);
			if (!path.exists())
				path.mkdirs();

			// The ETag names the file, so storing the same ETag again under the same path replaces
			// the earlier file.
			File file = new File(path, entry.getETag());
			OutputStream out = null;

			try {
				out = new FileOutputStream(file);

				// With no encryption object available the bytes are written in plain form even
				// when the flag is set.
				if (isEncrypted()
						&& IDDESecurityManager.getEncrytionObject() != null) {
					OutputStream encryptedOut = IDDESecurityManager.getEncrytionObject().getCipherOutputStream(out);
					out = encryptedOut;
				}
				
				entry.write(out);
				out.close();
				// The length added is taken before compression.
				addToSize(file.length());

				// Compression wraps bytes that are already encrypted, which is why load unzips
				// before it decrypts.
				if(compressed)
					compress(file);

			} catch (Exception e) {
				closeQuietly(out);
				// A partly written file is removed so a later load finds no file rather than a
				// broken one.
				file.delete();
				logger.log(
						Level.FINE,
						MessageTypeCache.CACHE_FILE_CORRUPTED.getMessage(e
								.getMessage()));
			}
		} finally {
			accessLock.unlock();
		}
	}

	public void load(String relativePath, ICacheEntry entry) {
		accessLock.lock();

		try {
			File path = new File(location, relativePath);

			InputStream in = null;

			// With no directory or no file the entry is left untouched.
			if (!path.exists())
				return;

			File file = null;
			ZipFile zipFile = null;

			try {
				zipFile = null;
				
				file = new File(path, entry.getETag());

				if (file.exists()) {

					in = new FileInputStream(file);
					
					if(compressed){
						// The ZipInputStream is used only to find the first entry; its data is
						// then read through the ZipFile for that entry.
						zipFile = new ZipFile(file);
						in = new ZipInputStream(in);
						ZipEntry zipEntry = ((ZipInputStream) in).getNextEntry();
						in.close();
						in = zipFile.getInputStream(zipEntry);
					}

					if (isEncrypted()
							&& IDDESecurityManager.getEncrytionObject() != null) {
						InputStream encryptedIn = IDDESecurityManager.getEncrytionObject().getCipherInputStream(in);
						in = encryptedIn;
					}

					entry.read(in);
					
					in.close();
					if(compressed && zipFile != null)
						zipFile.close();
				}
			} catch (Exception e) {
				closeQuietly(in);
				closeQuietly(zipFile);
				logger.log(Level.FINE, MessageTypeCache.CACHE_FILE_ERROR
						.getMessage(e.getMessage()));

				// Any read failure deletes the file so the same bad entry is not read again.
				if (file != null)
					file.delete();
			}
		} finally {
			accessLock.unlock();
		}
	}

	public void setCompressed(boolean value) {
		compressed = value;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEncrypted(boolean value) {
		encrypted = value;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	private void processAllEntries(File path, boolean compress) {

		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					processAllEntries(file, compress);
				} else if (file.isFile()) {
					try {
						if(compress) 
							compress(file);
						else
							uncompress(file);							
					} catch (IOException e) {
						file.delete();
						logger.log(Level.FINE, MessageTypeCache.CACHE_COMPRESS_FAILURE.getMessage(getRelativePath(file)));
					}
				}
			}
			return;
		}

	}

	private void processAllEntriesForEncyption(File path, boolean encrpyted)
			throws IOException {
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {

					processAllEntriesForEncyption(file, encrpyted);

				} else if (file.isFile()) {
					// A compressed file is unzipped first so the cipher works on the stored bytes,
					// then zipped again at the end.
					if(isCompressed()) uncompress(file);
					
					try {
						// true encrypts each file and false decrypts it; with no encryption object
						// neither branch runs and the file stays as it is.
						if (encrpyted
								&& IDDESecurityManager.getEncrytionObject() != null) {
							try {
								// The result goes to a temp file in the same directory, which is
								// then renamed over the original.
								File temp = File.createTempFile(
										file.getName(), TMP, file.getParentFile());
								IDDESecurityManager.getEncrytionObject()
										.encrypt(file, temp);
								file.delete();
								temp.renameTo(file);
							} catch (IOException e) {
								file.delete();
								logger.log(
										Level.FINE,
										MessageTypeCache.CACHE_ENCRYPTION_FAILURE
												.getMessage(getRelativePath(file)));
							}

						} else if (IDDESecurityManager.getEncrytionObject() != null) {
							try {
								File temp = File.createTempFile(
										file.getName(), TMP, file.getParentFile());
								IDDESecurityManager.getEncrytionObject()
										.decrypt(file, temp);
								file.delete();
								temp.renameTo(file);
							} catch (IOException e) {
								file.delete();
								logger.log(
										Level.FINE,
										MessageTypeCache.CACHE_ENCRYPTION_FAILURE
												.getMessage(getRelativePath(file)));
							}

						}
					} catch (com.ibm.java.diagnostics.core.security.SecurityException e) {
						// A security failure is only logged, so the file keeps its previous
						// content.
						logger.log(
								Level.FINE,
								MessageTypeCache.CACHE_ENCRYPTION_FAILURE
										.getMessage(getRelativePath(file)));
					}
					
					if(isCompressed()) compress(file);
				}
			}
			return;
		}
		
	}
	
	private String getRelativePath(File file){
		// Strips the root's absolute path; for root /c and file /c/a/x the result is /a/x.
		return file.getAbsolutePath().substring(location.getAbsolutePath().length());
	}

	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			logger.log(Level.FINE, e.getMessage());
		}
	}
	



	private void compress(File file) throws IOException {
		
		// The zip is built at name.zip beside the file with one entry named after it; once the
		// original is deleted the zip takes the original name, so the ETag file name is kept.
		File temp = new File(file.getParentFile(), (file.getName()).concat(ZIP_EXT));
		File backupName = new File(file.getParentFile(), file.getName());

		FileInputStream in = new FileInputStream(file);
		FileOutputStream out = null;
		ZipOutputStream zip = null;
		try {
		out = new FileOutputStream(temp);
		
		zip = new ZipOutputStream(out);

		ZipEntry entry = new ZipEntry(file.getName());

		zip.putNextEntry(entry);
		
		int read = 0;
		while ((read = in.read(buffer)) != -1) {
			zip.write(buffer, 0, read);
		}

		zip.close();
		in.close();
		out.close();
		} finally {
			closeQuietly(zip);
			closeQuietly(in);
			closeQuietly(out);
		}
		
		if(file.delete())temp.renameTo(backupName);
	}

	private void uncompress(File file) throws IOException {

		FileInputStream in = new FileInputStream(file);
		ZipInputStream zip = new ZipInputStream(in);
		FileOutputStream out = null;
		File temp;
		try {
		ZipEntry entry = zip.getNextEntry();
		
		// An empty archive leaves the file unchanged.
		if(entry == null) {
			zip.close();
			in.close();
			return;
		}
		
		temp = File.createTempFile(entry.getName(), TMP, file.getParentFile());
		out = new FileOutputStream(temp);
		
		int read = 0;
		while ((read = zip.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}

		zip.close();
		in.close();
		out.close();
		} finally {
			closeQuietly(zip);
			closeQuietly(in);
			closeQuietly(out);
		}
		
		if(file.delete())temp.renameTo(file);
	}

	public void updateEncryption() {
		try {
			accessLock.lock();

			try {
				processAllEntriesForEncyption(location, isEncrypted());
			} catch (IOException e) {
				logger.log(Level.FINE, e.getMessage());
			}
		} finally {
			accessLock.unlock();
		}

	}

	public void updateCompression() {
		try {
			accessLock.lock();
			processAllEntries(location, isCompressed());
		} finally {
			accessLock.unlock();
		}
	}

	public long getSize() {
		return this.currentSize;
	}

	private void setSize(long size) {
		this.currentSize = size;
	}

	private void addToSize(long size) {
		setSize(getSize() + size);
	}

	public void deleteEntry(String cacheEntryID) {
		
		// The ID is joined to the root with a slash and may name a directory, whose contents are
		// removed before it; any exception is ignored.
		String filename = this.location.getAbsolutePath() + "/" + cacheEntryID;
		File entry = new File(filename);
		try {
			if(entry.exists()){
				this.deleteAllEntries(entry);
				entry.delete();
			}
		} catch (Exception e) {
		}

	}
}
