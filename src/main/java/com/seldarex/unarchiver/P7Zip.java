/*
 * Lists and extracts archives through a native p7zip library, showing a ProgressDialog2 during
 * extraction and asking the user for a password when one is needed. Opening only records the
 * archive path and derives a per-archive extract folder under the temp directory from the SHA-1 of
 * that path. Listing and extraction are native calls, and the entry list is cached after the first
 * call to entries(). getPicsWithSubPackage2 extracts everything, extracts any nested archives
 * beside themselves, then rescans the folder for pictures. Password prompting blocks a worker
 * thread while a dialog runs on the UI thread, and the two share volatile fields.
 */
package com.seldarex.unarchiver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.seldarex.arcfilemanager.FileManagerFragment;
import com.seldarex.arcfilemanager.entity.ArchiveDetails;
import com.seldarex.arcfilemanager.entity.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.DigestUtil;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Log;

public class P7Zip {
	public final static String TAG = P7Zip.class.getSimpleName();
	public final static long THREAD_SLEEP_TIME = 200L;
	/**
	 * Operation codes that are passed to nativeExecute and to ProgressDialog2.
	 */
	public final static int    UPDATE_OPTION_ADD      = 0;
	public final static int    UPDATE_OPTION_UPDATE   = 1;
	public final static int    UPDATE_OPTION_DELETE   = 2;
	public final static int    UPDATE_OPTION_EXTRACT  = 3;
	public final static int    UPDATE_OPTION_EXTRACT2 = 4;	
	private Context context;
	private FileManagerFragment fragment;
	private ProgressDialog2 pd2;
	/**
	 * Set by the dialog's Cancel button on the UI thread and read by getPassword's polling loop,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelExtract = false;
	/**
	 * Written by the dialog's OK handler and polled by getPassword; null or empty means no
	 * password has been entered yet.
	 */
	private volatile String  archivePassword;
	private String  mDestFolder;
	private String  mName;
	/**
	 * Computed as the temp dir plus the SHA-1 of the archive path, so opening the same path again
	 * reuses the same folder.
	 */
	private String mDefaultExtractPath = ""; // use SHA1
	private ArchiveDetails  arcDetails;
	/**
	 * Cache for entries(); null means the archive has not been listed yet.
	 */
	private ArrayList<FileInfo> mEntries;
	/**
	 * Accumulator that listAllFile appends to and never clears; resetListFile must run before each
	 * new scan.
	 */
	private List<File> desFiles = new ArrayList<File>();
	
	/**
	 * True only if the native library loaded; every method that lists or extracts checks it and
	 * does nothing without it.
	 */
	protected static boolean sLoaded = false;
	public OnPasswordCheckListener mOnPasswordCheckListener;
	
	// **** ------------------ CONSTRUCTOR ---------------- **** 
	static {
	    try {
	    	System.loadLibrary("p7zip-jni");	    	
	    	sLoaded = true;
	    } catch (UnsatisfiedLinkError e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Leaves mName and the extract paths unset because open is never called.
	 */
	public P7Zip(Context ipContext, FileManagerFragment ipFragment) {
		this.context = ipContext;
		this.fragment = ipFragment;
	}
	
	public P7Zip(Context ipContext, FileManagerFragment ipFragment, File filePath) throws IOException {
		this.context = ipContext;
		this.fragment = ipFragment;
		// A null file or a failed open both throw IOException, so a constructed instance always
		// has a path recorded.
		if (filePath != null) {
			if (!open(filePath.getAbsolutePath())) {
				throw new IOException();
			}
		} else {
			throw new IOException();
		}
	}
	
    public P7Zip(Context ipContext, FileManagerFragment ipFragment, String filePath) throws IOException {
        this.context = ipContext;
        this.fragment = ipFragment;
        // The boolean result of open is ignored here, but a null path still throws from open
        // itself.
        open(filePath);
    }
    
    // **** ------------------ FILE OPERATION ---------------- **** 
    /* ---- OPEN ARCHIVE ---- */
    private boolean open(String filePath) throws IOException {
    	Log.e("TTT", TAG + "-" + "open");
		if (filePath != null) {
			// Reset
			mEntries = null;

			mName = filePath;		
			// The path must contain '/'; for example, "/sdcard/comics/a.cbz" gives
			// "/sdcard/comics".
			mDestFolder = filePath.substring(0, filePath.lastIndexOf('/'));
			mDefaultExtractPath = 
					FileUtil.getTempDir().getAbsolutePath() +File.separator + DigestUtil.getSHA1(filePath);
			return true;
		} else {
			throw new IOException();
		}
    }
    
	/* ---- EXTRACT ---- */
	private void extractAll(String[] ipEntries, String[] ipOptions) {
		Log.e("TTT", TAG + "-" + "extractAll");
		if (sLoaded) {
	        // Each run gets a fresh dialog, and cancelExtract is reset so that a cancel from an
	        // earlier prompt does not end a later password wait.
	        pd2 = new ProgressDialog2(context, fragment, UPDATE_OPTION_EXTRACT, false);
	        if (mOnPasswordCheckListener != null) {
	        	pd2.entryPasswordCheckMode(mOnPasswordCheckListener);
	        }
	        cancelExtract = false;
	        pd2.setAutoClose(true);
	        nativeExecute(pd2, mName, UPDATE_OPTION_EXTRACT, ipOptions, ipEntries);
		}
	}
	
	private void extractSingle(String[] ipEntries, String[] ipOptions) {
		Log.e("TTT", TAG + "-" + "extractSingle");
		if (sLoaded) {
	        pd2 = new ProgressDialog2(context, fragment, UPDATE_OPTION_EXTRACT, false);
	        if (mOnPasswordCheckListener != null) {
	        	pd2.entryPasswordCheckMode(mOnPasswordCheckListener);
	        }
	        cancelExtract = false;
	        pd2.setAutoClose(true);
	        // ipEntries must hold at least one name; the first one is handed to the dialog.
	        pd2.setOpenFileName(ipEntries[0]);
	        nativeExecute(pd2, mName, UPDATE_OPTION_EXTRACT, ipOptions, ipEntries);
		}
	}
	
    /**
     * With "p1.jpg", the options become "-o<extract dir>" and "-aoa", and the returned path is
     * "<extract dir>/p1.jpg".
     */
    public String extractSingle(String filename) {
    	ArrayList<String> params = new ArrayList<String>();
    	params.add("-o" + mDefaultExtractPath);
    	// This is a 7-Zip style switch that overwrites existing files without asking, so repeated
    	// extractions into the same folder never prompt.
    	params.add("-aoa");
    	extractSingle(new String[]{filename}, params.toArray(new String[params.size()]));
    	return mDefaultExtractPath + File.separator + filename;
    }
    
    public String extractSingle(String filename, String extractParentPath) {
    	ArrayList<String> params = new ArrayList<String>();
    	params.add("-o" + extractParentPath);
    	params.add("-aoa");
    	extractSingle(new String[]{filename}, params.toArray(new String[params.size()]));
    	return extractParentPath + File.separator + filename;
    }
    
    public String extractAll() {
    	ArrayList<String> params = new ArrayList<String>();
    	params.add("-o" + mDefaultExtractPath);
    	params.add("-aoa");
    	extractAll(null, params.toArray(new String[params.size()]));
    	return mDefaultExtractPath;
    }
    
	public String extractAll(String extractParentPath) {
        ArrayList<String> params = new ArrayList<String>();
        params.add("-o" + extractParentPath);
        params.add("-aoa");
        extractAll(null, params.toArray(new String[params.size()]));
        return extractParentPath;
	}
    
    // **** ------------------ GETTER FILE INFO ---------------- **** 
    public String getExtractPath() {
    	return this.mDefaultExtractPath;
    }
    
	public String getArchiveInfo() {
		Log.e("TTT", TAG + "-" + "getArchiveInfo");
		// arcDetails is only assigned in arcInfoCallback, so calling this earlier throws
		// NullPointerException.
		return this.arcDetails.toString();
	}


	public String getDestFolder() {
		Log.e("TTT", TAG + "-" + "getDestFolder");
		return mDestFolder;
	}
	
	public String getName() {
		Log.e("TTT", TAG + "-" + "getName");
		return mName;
	}

	
	public String getOnlyName() {
		Log.e("TTT", TAG + "-" + "getOnlyName");
		// For example, "/sdcard/comics/a.cbz" gives "a.cbz".
		return mName.substring(mName.lastIndexOf('/') + 1);
	}
	
    public String getPassword() {
    	Log.e("TTT", TAG + "-" + "getPassword");
    	// In password-check mode no prompt is shown: the listener is told that names are
    	// encrypted, and null is returned.
    	if (mOnPasswordCheckListener != null) {
    		mOnPasswordCheckListener.onFileNameEncrypt();
    		return null;
    	} else {
	        // The password is cleared before the dialog is posted so that a value from an earlier
	        // prompt cannot end the wait at once.
	        archivePassword = null;
	        // Wait for User Input      
	        ((Activity)context).runOnUiThread(new Runnable() {
	  	          public void run() {        	  	        	 
	  	        	  showGetPasswordDialog();  	        	          	  	        	  
	  	          }
	        });
	        // Polls once a second until the dialog supplies a non-empty password or Cancel sets
	        // cancelExtract. It must not run on the UI thread, because the posted dialog could
	        // then never appear.
	        do {
	        	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }  while (ComicUtil.isEmpty(archivePassword) && !cancelExtract);        
	        // Returns null on cancel even if a password was typed.
	        return cancelExtract ? null : archivePassword;
	    }
    }

	// **** ------------------ CALLBACK OPERATION ---------------- **** 
	public void arcInfoCallback(long ipTotalSize, long ipCompressedSize, int ipNumberOfFiles, int ipNumberOfFolders, String ipType) {	
	Log.e("TTT", TAG + "-" + "arcInfoCallback()");		
	// Stores the sizes reported for the archive, then checks whether the uncompressed total fits
	// in the temp directory.
	this.arcDetails = new ArchiveDetails(ipTotalSize, ipCompressedSize, ipNumberOfFiles, ipNumberOfFolders, ipType);
	File savePath = FileUtil.getTempDir();
	// A result of 0 is treated as unknown and skips the check. For example, 50 MB free against a
	// 80 MB total shows the toast and finishes the activity.
	long freeSize = savePath.getUsableSpace();
	if (freeSize != 0 && freeSize < ipTotalSize) {
		// Warning
        ((Activity)context).runOnUiThread(new Runnable() {
	          public void run() {        	  	        	 
	        	Toast.makeText(context, "SDCard is full", Toast.LENGTH_LONG).show();
	        	((Activity) context).finish();   	  	        	          	  	        	  
	          }
       });	        	
	}
	}
	
    public void listErrorCallback(final String message) {
    	Log.e("TTT", TAG + "-" + "listErrorCallback");
        ((Activity)context).runOnUiThread(new Runnable() {
	          public void run() {        	  	        	 
	        	Toast.makeText(context, message, Toast.LENGTH_LONG).show();   	  	        	          	  	        	  
	          }
        });	        	
    }
         
	// **** ------------------ LISTS UP ARCHIVE ---------------- **** 		
    public ArrayList<FileInfo> entries() {
    	Log.e("TTT", TAG + "-" + "entries");
    	// Later calls return the same list object, so the archive is listed at most once per
    	// instance.
    	if (mEntries != null) {
    		return mEntries;
    	}
		// The list is assigned before the native call, so an empty or failed listing is cached as
		// empty too.
		mEntries = new ArrayList<FileInfo>();
		if (sLoaded) {
			List <FileInfo> fileList = nativeGetEntries(mName);
			if (fileList != null) {
			    for (int i = 0; i < fileList.size(); i++){
			    	FileInfo ent = fileList.get(i);
			    	// Drops entries with empty names, hidden names such as "._cover.jpg", and
			    	// names starting with "__MACOSX".
			    	if (!ComicUtil.isEmpty(ent.fileName) && !ent.fileName.startsWith(".") && !ent.fileName.startsWith("__MACOSX")) {
			    		mEntries.add(ent);
			    	}
			    }
			}
		}
		return mEntries;
    }
    
	/**
	 * Must run on the UI thread, which is why getPassword posts it through runOnUiThread.
	 */
	public void showGetPasswordDialog() {
		Log.e("TTT", TAG + "-" + "showGetPasswordDialog");
		final Dialog dialog = new Dialog(context,android.R.style.Theme_Holo_Light_Dialog);
	    dialog.setTitle(R.string.enter_password);
	    dialog.setContentView(R.layout.password_dialog_layout);
	    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    // Not cancelable, so the dialog can only close through OK with text or through Cancel,
	    // each of which sets a field that getPassword watches.
	    dialog.setCancelable(false);
				
	    final EditText passwordText = (EditText) dialog.findViewById(R.id.password_text);

	    CheckBox show = (CheckBox) dialog.findViewById(R.id.show_password);
	    show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The plain text class shows the password; adding the password variation masks
					// it again.
					passwordText.setInputType(InputType.TYPE_CLASS_TEXT); 
				} else {
					passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
	    	
	    });
	    Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
	    dialogButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	archivePassword = passwordText.getText().toString();
		    	// An empty entry keeps the dialog open and shows a hint, so getPassword continues
		    	// to wait.
		    	if (archivePassword == null || archivePassword.length() == 0) {
		    		Toast.makeText(context, R.string.enter_password, Toast.LENGTH_LONG).show();
		    	} else {
		            dialog.dismiss();				    		
		    	}
	        }
	    });
	    Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
	    dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag is set before the activity finishes so that the polling loop in
				// getPassword exits.
				cancelExtract = true;
		    	dialog.dismiss();
		    	((Activity)context).finish();
	        }
	    });
	    
	    dialog.show();
	}
	
	/**
	 * Returns null when the archive lists no entries or the extracted folder cannot be scanned;
	 * otherwise it returns the absolute paths of the pictures found.
	 */
	public List<String> getPicsWithSubPackage2() {
		List<FileInfo> filesInPack = entries();
		if (filesInPack.size() == 0) return null;
			
		// Extract archive.
		extractAll();

		/*
		 * Scanning files from extracted archive.
		 */
		resetListFile();
		List<File> fileInsideComic = listAllFile(new File(mDefaultExtractPath));
		if (fileInsideComic == null) return null;

		// Process sub archive
		for (int i = 0; i < fileInsideComic.size(); i++) {
			File tempFile = fileInsideComic.get(i);

			if (Consts.supportPackage(tempFile.getAbsolutePath())) {
				P7Zip p7ZipSubPack;
				try {
					// The nested archive gets its own instance with no fragment, and the same
					// context is used for any dialogs it shows.
					p7ZipSubPack = new P7Zip(context, null, tempFile);
					List<FileInfo> subPackEntries = p7ZipSubPack.entries();
					if (subPackEntries.size() != 0) {
						int lastIdx = tempFile.getAbsolutePath().lastIndexOf(".");
						// The folder is named after the nested archive without its extension; for
						// example, "<dir>/inner.zip" extracts to "<dir>/inner".
						String extractPath = tempFile.getAbsolutePath().substring(0, lastIdx);
						p7ZipSubPack.extractAll(extractPath);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Return the file from extracted archive and all sub archive.			
		resetListFile();
		// The second scan also picks up the nested contents, because they were extracted inside
		// mDefaultExtractPath.
		fileInsideComic = listAllFile(new File(mDefaultExtractPath));
		if (fileInsideComic == null) return null;

		List<String> result = new ArrayList<String>();
		// Collect pictures, ignoring __MACOSX and hidden files
		for (int i = 0; i < fileInsideComic.size(); i++) {
			File tmpFile = fileInsideComic.get(i);
			// Keeps supported picture files, but skips anything under a "__MACOSX" folder and any
			// file whose own name starts with ".".
			if (Consts.supportPicWithNornevo(tmpFile.getAbsolutePath()) && 
					!tmpFile.getAbsolutePath().contains(File.separator+"__MACOSX")&&
					!tmpFile.getAbsolutePath().substring(tmpFile.getAbsolutePath().lastIndexOf(File.separator) + 1).startsWith(".")) {
				result.add(tmpFile.getAbsolutePath());
			}
		}	
		return result;
	}
	
	/**
	 * Walks the tree depth-first and appends every non-directory to the shared desFiles, then
	 * returns that same list rather than a copy.
	 */
	private List<File> listAllFile(File source) {
		File[] s = source.listFiles();
		if (s != null) {
			for (int i = 0; i < s.length; i++) {
				File file = s[i];
				if (file.isDirectory()) {
					// The recursive result is ignored because it is the same list that is already
					// being filled.
					listAllFile(file);
				} else {
					desFiles.add(file);
				}
			}
		}
		return desFiles;
	}

	private void resetListFile() {
		desFiles.clear();
	}
	
	/**
	 * Extracts only the first listed entry, so that the password listener receives its callbacks
	 * without the whole archive being unpacked.
	 */
	public void entryPasswordCheckMode() {
		ArrayList<FileInfo> entryList = entries();
		if (entryList != null && entryList.size() != 0) {
			P7Zip.this.extractSingle(entryList.get(0).fileName);
		}
	}
	
	public void setOnPasswordCheckListener(OnPasswordCheckListener l) {
		mOnPasswordCheckListener = l;
	}
	
	public void quitPasswordCheckMode() {
		mOnPasswordCheckListener = null;
	}
	
	 public boolean containSubPack() {
		// Only entry names are checked against Consts.supportPackage; nothing is extracted.
		ArrayList<FileInfo> entryList = entries();
		if (entryList != null) {
			for (int i=0; i<entryList.size(); i++) {
				FileInfo entry = entryList.get(i);
				if (Consts.supportPackage(entry.fileName)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	 }
	 
    // **** ------------------ NATIVE OPERATION ---------------- **** 
    public static native String nativeGetVersion();
    public static native String nativeSayHello();   

    private native void nativeExecute(ProgressDialog2 progress, String archiveName,  int updateOption, String[] options, String [] ipEntries);

    public native ArrayList<FileInfo> nativeGetEntries(String archiveName);

    private static native byte[] nativeGetData(String archiveName, String entryName);

    private static native void nativeExtractFile(String archiveName, String entryName);

    private native void nativeExtractAll(ProgressDialog2 progress, String archiveName, String dstPath, String[] options);

	/**
	 * In this class only getPassword calls onFileNameEncrypt; the other two callbacks are not
	 * called here.
	 */
	public interface OnPasswordCheckListener {
		void onNoEncrypt();
		void onFileNameEncrypt();
		void onFileEncrypt();
	}
}
