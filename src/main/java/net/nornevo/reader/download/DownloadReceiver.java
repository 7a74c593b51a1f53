/*
 * Reacts to three broadcasts to keep the download service in step with the network and settings:
 * connectivity changes, changes to the cellular-download setting, and new downloads. It either
 * pauses the stored tasks and stops DownloadService, or sets isStartService so that one
 * startService call at the end launches it.
 */
package net.nornevo.reader.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.utils.ComicSettings;
import net.nornevo.reader.utils.Log;
import net.nornevo.reader.utils.NetworkManager;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("DownloadReceiver", action);
        boolean isStartService = false;
        int networkType = NetworkManager.getType(context);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            // 切换当前为可用网络时，继续进行未完成的下载任务
            if(ConnectivityManager.TYPE_WIFI != networkType) {
                // Off Wi-Fi, the service runs only when cellular downloads are allowed and the
                // network is available. On Wi-Fi it is started without checking availability.
                boolean isAllowCellNetDownload = ComicSettings.getInstance(context).getAllowCellNetDownload();
                if(!isAllowCellNetDownload || !NetworkManager.isAvailable(context)) {
                   TableTaskDownload.stopTasks(context);
                   context.stopService(new Intent(context, DownloadService.class));
                } else {
                    isStartService = true;
                }
            }
            else {
                isStartService = true;
            }

        } else if ("net.nornevo.reader.ACTION_ALLOW_CELLNET_DOWNLOAD_CHANGED".equals(action)) {
            // A missing extra reads as false, so it pauses tasks when off Wi-Fi. Turning the
            // setting on starts nothing here.
            boolean allow = intent.getBooleanExtra("AllowCellnetDownload", false);
            if(!allow && ConnectivityManager.TYPE_WIFI != networkType) {   // 不使用3G&4G环境下，暂停当前下载任务
                TableTaskDownload.stopTasks(context);
                context.stopService(new Intent(context, DownloadService.class));
            }
        } else if ("net.nornevo.reader.ACTION_ADD_DOWNLOAD".equals(action)) {
            isStartService = true;
        }

        if(isStartService) {
            context.startService(new Intent(context, DownloadService.class));
        }
    }
}
