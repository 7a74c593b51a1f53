/*
 * Placeholder fragment with empty list-reload and archive-context hooks.
 */
package com.seldarex.arcfilemanager;

public class FileManagerFragment {
	public void reloadList() {
		
	}

	public void openContextForArchive(String ipArchive, boolean ipDoAuto) {
		
	}

}
