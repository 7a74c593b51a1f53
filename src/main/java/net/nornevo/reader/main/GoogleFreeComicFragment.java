/*
 * Variant of FreeComicFragment that always shows cached page 1 and fetches fresh data right away,
 * using the stored host name, only after an earlier "Google Play" page-1 success set
 * loadGoogleSuccess; otherwise it shows an input dialog and loads once that is confirmed.
 */
package net.nornevo.reader.main;

import android.content.Intent;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.net.HttpUtils;
import net.nornevo.reader.utils.ComicDialog;
import net.nornevo.reader.utils.NetworkManager;
import net.nornevo.view.R;

public class GoogleFreeComicFragment extends FreeComicFragment {

	@Override
	protected  void getFirstPage() {
		
		mAdapter.getCacheData();
		Boolean loadGoogleSuccess = ComicKongApp.getApp().getBoolean("loadGoogleSuccess", false);
		if(loadGoogleSuccess){
			String host_name = ComicKongApp.getApp().getString("host_name", "");
			HttpUtils.setHostName(host_name);
			mAdapter.refreshPage();
			if (NetworkManager.isWifi(getActivity())) {
				getActivity().sendBroadcast(new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD"));
			}
			
		} else {
			// Without the flag nothing is requested until the dialog is confirmed; cancelling
			// leaves only the cached data.
			showInputDialog();
		}
	}
	
	private void showInputDialog() {
		ComicDialog.showInputDialog(getActivity(), getString(R.string.googlefree_title), new ComicDialog.CommDialogListener() {
			
			@Override
			public void onConfirmClick() {
				mAdapter.refreshPage();
				if (NetworkManager.isWifi(getActivity())) {
					getActivity().sendBroadcast(new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD"));
				}
			}
			
			@Override
			public void onCancelClick() {
			}
		});
	}
}
