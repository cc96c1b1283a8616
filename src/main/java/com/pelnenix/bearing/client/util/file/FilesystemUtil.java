package com.pelnenix.bearing.client.util.file;

import android.content.res.AssetManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that map remote or relative names onto files under the asset directory and read
 * or write them.
 */
public abstract class FilesystemUtil {

	public static final String TAG = FilesystemUtil.class.getSimpleName();
	
	/** 
	 * Gets the fully qualified local path for the specified relative filename, assuming 
	 * 	bucket prefix, etc. 
	 * @param fullOrRelativeFileName
	 * @return String that represents the full local assets path for the specified
	 * 	file name
	 */
	public static String getFullLocalPathFor(String fullOrRelativeFileName) {
		return getFullLocalPathFor(fullOrRelativeFileName, true);
	}
	
	
	
	/** 
	 * Gets the fully qualified local path for the specified relative filename, allowing
	 * 	bucket prefix append to be optional. 
	 * @param fullOrRelativeFileName
	 * @param appendBucketPrefix flag - true if the bucket prefix
	 * 	should be appended to the full path, false otherwise
	 * @return String that represents the full local assets path for the specified
	 * 	file name
	 */
	public static String getFullLocalPathFor(String fullOrRelativeFileName, boolean appendBucketPrefix) {
		// ------- translate the file name to a "local" form
		String fileToOpen = fullOrRelativeFileName;
		// leave full urls and paths already inside the asset directory untouched
		if ((null != fullOrRelativeFileName)
				&&  (false == fullOrRelativeFileName.contains("://"))
				&& (false == fullOrRelativeFileName.contains(FileManager.getAssetAbsolutePath()))) {
			String truncatedPath = FilesystemUtil.stripIllegalCharacters(fullOrRelativeFileName);
			// The query string is cut before joining. For example, "img/a.png?v=2" becomes
			// "img/a.png" under the asset directory.
			truncatedPath = FilesystemUtil.stringByTruncatingQueryStringSuffix(truncatedPath);
			
			if(appendBucketPrefix) {
				truncatedPath = BucketUtil.addBucketPrefixIfNeeded(truncatedPath);	
			}
			
			
			
			fileToOpen = StringUtility.stringByAddingPathComponent(FileManager.getAssetAbsolutePath(), truncatedPath);
		}
		// Null input, full URLs and paths already under the asset directory come back unchanged.
		return fileToOpen;		
	}
	
	
	/**
	 * Does the file exist on the filesystem?  
	 * Resolves the local path without applying the bucket prefix.
	 * @param fullOrRelativeFileName The full url, or relative url from the mampd
	 * @return Whether the file exists on the filesystem.
	 */
	public static boolean fileExists(String fullOrRelativeFileName) {
		// Defaults to no bucket prefix, unlike getFullLocalPathFor(String), which adds one.
		return FilesystemUtil.fileExists(fullOrRelativeFileName, false);
	}
	

	
	/**
	 * Does the file exist on the filesystem?  Tries to open, will append bucket prefix, etc if needed.
	 * @param fullOrRelativeFileName The full url, or relative url from the mampd
	 * @param applyBucket true if the bucket prefix should be applied to a relative path
	 * @return Whether the file exists on the filesystem.
	 */
	public static boolean fileExists(String fullOrRelativeFileName, boolean applyBucket) {
		boolean fileExists = false;
		final String pathToOpen = getFullLocalPathFor(fullOrRelativeFileName, applyBucket);

		if (DebugConstants.DEBUG) CCLogger.log(TAG, "fileExists", String.format("fullOrRelativeFileName = %s, applyBucket = %s, pathToOpen = %s", fullOrRelativeFileName, applyBucket, pathToOpen));
		if (pathToOpen != null) {
			File file = new File(pathToOpen);
			fileExists = file.exists();
		}
		return fileExists;
	}
	
	public static String sanitizeWebPath(String webPath){
		if (webPath == null)
			return null;
		
		return stringByTruncatingQueryStringSuffix(stripIllegalCharacters(stripWebIdentifier(webPath)));
	}
	

	/** 
	 * Strips everything up to and including the first web protocol separator found in the
	 * string.  This should be something of the form "http://", "file://", etc
	 * @param aPath String path to strip
	 * @return the stripped version
	 */
	public static String stripWebIdentifier(String aPath) {
		String strippedPath = null;
		
		if (null == aPath) {
			strippedPath = null;
		} else if (aPath.contains("://")) {
			strippedPath = aPath.substring(aPath.indexOf("://") + "://".length() );
		} else {
			strippedPath = aPath;
		}
			
		
		return strippedPath;
	}
	
	/** 
	 * Strips web/file identifiers that shouldn't be present in a local file reference.
	 * @param aPath String path to strip
	 * @return the stripped version
	 */
	static String stripIllegalCharacters(String aPath) {
		String strippedPath = null;
		
		if (null == aPath) {
			strippedPath = null;
		} else if (aPath.contains("://")) {
			// scrub ://, %20, %, etc
			strippedPath = aPath.replace("://", "/");
			// "%20" must become "_" before lone "%" signs are removed. In the other order "%20"
			// would turn into "20". None of this runs unless the path contains "://".
			strippedPath = strippedPath.replace("%20", "_");
			strippedPath = strippedPath.replace("%", "");
		} else {
			strippedPath = aPath;
		}
				
		return strippedPath;
	}

	
	
	/** 
	 * Truncates  a query string suffix from the url.  For example, turns 
	 * http://example.com/file.js?query=something&somethingelse&third=value
	 *  into
	 * http://example.com/file.js
	 */
	public static String stringByTruncatingQueryStringSuffix(String aPath) {
		String strippedPath = null;
		
		if (null == aPath) {
			strippedPath = null;
		} else {
			strippedPath = aPath;
			// Everything from the first "?" is dropped. A path starting with "?" becomes an empty
			// string.
			String[] strings = aPath.split("\\?");
			if (null != strings && strings.length > 0) {
				strippedPath = strings[0];
			}				
		}
		
		return strippedPath;
	}
	
	/**
	 * Given a byte array of data and a path, serialize the data to the path
	 */
	public static String saveDataToFile(byte[] data, String filePath) {		
		// Returns filePath on success and null on null input or an IO or security failure. The
		// stream is not opened in append mode, so existing contents are replaced.
		String savedPath = null;
		
		FileOutputStream os = null;		
		if ((null == filePath) || (null == data)) {
			savedPath = null;
		} else {
			
			try {
				// make sure directory structure exists
				FileManager.getInstance().ensureDirectoryExistsForFile(filePath);
				
				File aFile = new File(filePath);
								
				if (false == aFile.exists()) {
					// A failed create is only logged and the write is still attempted.
					boolean wasCreated = aFile.createNewFile();
					if (false == wasCreated) {
						CCLogger.error("failed to create file " + aFile.toString());
					}
				}
				
				os = new FileOutputStream(aFile);				
				os.write(data);
				
				savedPath = filePath;
				
			} catch (IOException e) {				
				if (null != e) {
					CCLogger.warn(FilesystemUtil.class, "saveDataToFile", String.format("encountered %s for file %s: %s", e.getClass().getSimpleName(), filePath, e.getMessage()));					
				}
				savedPath = null;
				
			} catch (SecurityException e) {				
				if (null != e) {
					CCLogger.warn(FilesystemUtil.class, "saveDataToFile", String.format("encountered %s for file %s: %s", e.getClass().getSimpleName(), filePath, e.getMessage()));					
				}
				savedPath = null;
				
			} finally{
				// Close errors are ignored so they cannot override the returned path.
				if (null != os) {
					try {
						os.close();
					} catch (Throwable e) {
						// swallow
					}
				}
			}
		}
		
		return savedPath;
	}
	
	
	/**
	 * Predicate to tell if a file exists in the application bundle
	 */
	public static boolean bundledFileExists(String bundledFilePath) {		
		InputStream inputStream = null;
		boolean result = false;
		
		if (null == bundledFilePath) {
			result = false;
		} else {
			AssetManager assetManager = ApplicationDelegate.getContext().getAssets();
			
			try {
				// Opening the asset is the existence test, and any IOException means it is absent.
				// If close throws, result stays true because the open already succeeded.
				inputStream = assetManager.open(bundledFilePath);
				result = true;
				inputStream.close();
			} catch (IOException e) {
				// not in the bundle
			}
		}
		return result;					
	}
	

	
	/**
	 * Convenience method that tries to read the entire contents of a file from the bundle
	 * into memory, and return the byte array.  Return null if there was a problem.
	 */
	public static byte[] readDataFromBundle(String aPath) {
		byte[] dataArray = null;

		if (null == aPath) {
			dataArray = null;
		} else {
			InputStream fis = null;
			ByteArrayOutputStream baos = null;
			
			try {
				AssetManager assetManager = ApplicationDelegate.getContext().getAssets();
				fis = assetManager.open(aPath);
				
				if (null != fis) { 
					baos = new ByteArrayOutputStream();
					
					// Reads in 256-byte chunks until -1, so the asset size need not be known in
					// advance.
					byte[] buffer = new byte[256];
					int count;
				    while (-1 != (count = fis.read(buffer)))
				    {
				        baos.write(buffer, 0, count);
				    }
				    baos.flush();
					dataArray = baos.toByteArray();
				}
				
			} catch (IOException e) {
				// could catch specific file not found & security exceptions
				if (null != e) {
					CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", "encountered " + e.getClass().getSimpleName() + " with message " + e.getMessage());					
				}
				dataArray = null;
				
			} catch (SecurityException e) {
				if (null != e) {
					CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", "encountered " + e.getClass().getSimpleName() + " with message " + e.getMessage());					
				}
				dataArray = null;
				
			} catch (OutOfMemoryError e) {
				if (null != e) {
					CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", "encountered " + e.getClass().getSimpleName() + " with message " + e.getMessage());					
				}
				dataArray = null;				
			} 
			finally{
				if (null != fis) {
					try {
						fis.close();
					} catch (Throwable t) {
						//swallow
					}
				}
				
				if (null != baos) {
					try {
						baos.close();
					} catch (Throwable t) {
						//swallow
					}
				}
			}
		}
		
		
		return dataArray;
	}
	
	
	/**
	 * Convenience method that tries to read the entire contents of a file specified by the
	 * provided full path name into memory, and return the byte array.  Return null if the
	 * file doesn't exist.
	 */
	public static byte[] readDataFromFile(String aPath) {
		byte[] dataArray = null;

		if (null == aPath) {
			dataArray = null;
		} else {
			FileInputStream fis = null;
			
			try {
				final File fconn = new File(aPath);
				// A missing file returns null. An existing one is read into an array sized from
				// its length.
				if(fconn.exists()) {
					final int fileSize = (int)fconn.length();
					if(fileSize == -1) {
						return null;
					}
					fis = new FileInputStream(fconn);
					final byte[] fileData = new byte[fileSize];
					int offset = 0;
					while (offset < fileSize) {
						final int count = fis.read(fileData, offset, fileSize - offset);
						if (count == -1) {
							throw new IOException("end of file before " + fileSize + " bytes");
						}
						offset += count;
					}
					dataArray = fileData;
				}

			} catch (IOException e) {
				// could catch specific file not found & security exceptions
				if (null != e) {
					CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", "encountered " + e.getClass().getSimpleName() + " with message " + e.getMessage());					
				}

			} catch (SecurityException e) {
				if (null != e) {
					CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", "encountered " + e.getClass().getSimpleName() + " with message " + e.getMessage());					
				}

			} catch (Throwable e) {
				if (null != e) {
					CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", "encountered " + e.getClass().getSimpleName() + " with message " + e.getMessage());					
				}

			}
			finally{
				if (null != fis) {
					try {
						fis.close();
					} catch (Throwable t) {
						//swallow
					}
				}
			}
		}
		
		
		return dataArray;
	}

	/**
	 * Recursive sum of file lengths. Null gives 0, a plain file gives its own length, and a
	 * directory that cannot be listed counts as 0.
	 */
	public static long getFolderSize(File f) {
		long size = 0;
		if(f != null) {

			if(f.isDirectory()) {
				final File[] files = f.listFiles();
				if(files != null) {
					for(File file : files) {
						size += getFolderSize(file);
					}
				}
			} else {
				size = f.length();
			}
		}
		return size;
	}

	/**
	 * Deletes the one entry with the smallest lastModified, keeping the first listed on ties.
	 * Directories are candidates too. Returns false when d is not a directory, is empty, or the
	 * delete fails.
	 */
	public static boolean deleteOldest(File d) {
		boolean result = false;
		if(d.isDirectory()) {
			File result2 = null;
			for(File f : d.listFiles()) {
				if(result2 == null || f.lastModified() < result2.lastModified()) {
					result2 = f;
				}
			}
			if(result2 != null) {
				result = result2.delete();
			}
		}
		return result;
	}

}
