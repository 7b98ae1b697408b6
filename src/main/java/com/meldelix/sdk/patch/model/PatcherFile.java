package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;

/**
 * Maps a server path to a local path. TOC files list other files; entry files may be ".zfp"
 * fingerprints of another file.
 */
public class PatcherFile extends SerializableObject {

	public static final String SCRATCH_EXT = "._zfp";
	
	private static final String FOLDER_DILIMETER = "/";
	
	private static final String ZFP_EXT = ".zfp";
	private static final String TOC_EXT = ".toc";
	private static final long serialVersionUID = -2923297270653889920L;
	
	private String mUrl;
	private String mFilename;
	private String mFolderPath;
	private boolean mIsToc;
	private boolean mIsFingerprint;
	private String mZfpFile;
	
	/**
	 * Constructor for a top-level TOC. A folderPath of "data" becomes "/data/", with a leading and
	 * trailing slash added if missing.
	 */
	public PatcherFile(String serverPath, String folderPath) {
		mUrl = getRoot(serverPath);
		mFilename = getFile(serverPath);
		if (folderPath == null) {
			mFolderPath = validateFolder(mFilename);
		} else {
			mFolderPath = (folderPath.startsWith(FOLDER_DILIMETER)) ? validateFolder(folderPath) : validateFolder(FOLDER_DILIMETER + folderPath);
		}
		mZfpFile = mFilename;
		mIsToc = true;
		mIsFingerprint = false;
	}
	
	/**
	 * Constructor for a file listed in a TOC. If either argument is null, every field stays null
	 * or false.
	 */
	public PatcherFile(PatcherFile toc, String filename) {
		if (filename != null && toc != null) {
			//Toc filename handling
			if (isFileType(filename, TOC_EXT)) {
				//<url>/<something.toc>
				//containedRootUrl == <something> as an increased path from original Toc
				String containedRootUrl = getRoot(filename);
				
				mUrl = toc.getURL() + containedRootUrl;
				mFilename = getFile(filename);
				mFolderPath = toc.getFolder() + containedRootUrl;
				mIsToc = true;
				mIsFingerprint = false;
				mZfpFile = mFilename;
			} else {
				//filename file handling
				mUrl = toc.getURL();
				mFilename = filename;
				mFolderPath = toc.getFolder();
				mIsToc = false;
				mIsFingerprint = isFileType(filename, ZFP_EXT);
				// For "img.png.zfp", mZfpFile is "img.png", and the scratch path is the folder +
				// "img.png._zfp". The extension match ignores case.
				if (mIsFingerprint) {
					//This file is a zfp file and the original file (without zfp at the end) still is used.
					mZfpFile = mFilename.substring(0, filename.length() - ZFP_EXT.length());
				} else {
					mZfpFile = mFilename;
				}
			}
		}
	}
	
	/**
	 * Adds a trailing "/" when it is missing; null stays null.
	 */
	private String validateFolder(String folder) {
		return (folder == null) ? null : (folder.endsWith(FOLDER_DILIMETER)) ? folder : folder + FOLDER_DILIMETER;
	}
	
	private boolean isFileType(String filename, String ext) {
		return (filename == null || ext == null) ? false :  filename.toLowerCase().endsWith(ext);
	}
	
	private String getURL() { return mUrl; }
	
	/**
	 * Gets the local storage folder where this file will reside
	 * @return   folder path of the file, with a trailing '/'
	 */
	public String getFolder() { return mFolderPath;    }
	
	/**
	 * Keeps the trailing slash: "a/b/c.txt" gives "a/b/", and a path with no slash gives "".
	 */
	private String getRoot(String serverPath){
		if (serverPath == null) {
			return null;
		} else {
			int index = serverPath.lastIndexOf(FOLDER_DILIMETER);
			return (index == -1) ? "" : serverPath.substring(0, index + 1);	
		}	
	}
	
	/**
	 * "a/b/c.txt" gives "c.txt", and "a/" gives "".
	 */
	private String getFile(String serverPath) {
		if (serverPath == null) {
			return null;
		} else {
			int index = serverPath.lastIndexOf(FOLDER_DILIMETER);
			return (index == -1) ? serverPath : (index == serverPath.length()) ? "" : serverPath.substring(index + 1, serverPath.length());
		}
	}
	/** @return Whether this patcherFile is a TOC file */
	public boolean isToc() {
		return mIsToc;
	}
	
	/** @return Whether this patcherFile is a Fingerprint file */
	public boolean isFingerprint() {
		return mIsFingerprint;
	}
	
	/** @return File path to this file on the server */
	public String getServerPath() {
		return mUrl + mFilename;
	}
	
	/** @return Base url excluding filename to file */
	public String getServerBaseUrl() {
		return mUrl;
	}
	
	/**
	 * Gets the extension of the file including the beginning
	 * '.' char.
	 * @return the file extension or "" if no file extension
	 *         exists
	 *         <br><br>
	 *         
	 *         e.g. if the file name is blah.txt, the file
	 *         extension will be ".txt" (inclusive of the '.'
	 *         char)
	 */
	public String getFileExtension() {
		// Only the last dot counts: "x.tar.gz" gives ".gz", and a name without a dot gives "".
		String fileExtension = "";
		
		// start without a file name extension
		int extIndex = mFilename.lastIndexOf(".");
		
		if (extIndex >= 0) {
			// we detected the existence of a file name extension
			fileExtension = this.mFilename.substring(extIndex);
		}
		
		return fileExtension;
	}
	
	/**
	 * @return  relative path of local storage folder and filename
	 *          i.e. <mFolderPath><mFilename>
	 */
	public String getLocalPath() { 
		return mFolderPath + mFilename;
	}
	
	/** This will return the scratch file path
	 * 
	 * @return File path to the scratch file in local storage 
	 *         i.e. <mFolderPath><mZfpFile><SCRATCH_EXT> for fingerprint files,
	 *         otherwise <mFolderPath><mFilename><SCRATCH_EXT>
	 */
	public String getLocalScratchPath() {
		//Local.zfp scratch = Local without zfp + "._zfp"
		return (mIsFingerprint) ? getLocalPathWithoutZFP() + SCRATCH_EXT : getLocalPath() + SCRATCH_EXT;
	}
	
	/**
	 * @return  filename excluding directory components
	 */
	public String getFileName() {
		return mFilename;
	}
	
	/**
	 * This will return the local file path without zfp if the file is zfp file
	 * 
	 * @return File path without zfp extension
	 *         i.e. <mFolderPath><mZfpFile>
	 */
	public String getLocalPathWithoutZFP() {
		return mFolderPath + mZfpFile;
	}
	
	/**
	 * This will return the server file path to the zfp file
	 * 
	 * @return File path to the server zfp file
	 *         i.e. <mUrl><mZfpFile>
	 */
	public String getServerZFPSource() {
		return mUrl + mZfpFile;
	}

    /**
     * These serialization hooks are empty because there is no derived state to rebuild.
     */
    @Override
    public void preSerialize() {}

    @Override
    public void postInflation() {}
}
