/*
 * Keeps VOD recording downloads going in the background and mirrors their state into the local
 * database. On creation it gets the downloader with itself as listener, turns on automatic
 * download of the next queued item, resumes unfinished entries, and registers a receiver for add,
 * delete, begin, stop and refresh commands. Each downloader callback loads the LiveVod row for the
 * id, rewrites its status, saves it and then calls notifyData, which broadcasts a snapshot of the
 * whole download list. onBind returns null, so clients reach the service only through these
 * broadcasts.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{
    private static final String TAG = "DownloadService";
    /**
     * Set in onCreate and nulled in onDestroy; the receiver and notifyData both go through it, so
     * it is only usable between those two calls.
     */
    private VodDownLoader mVodDownLoader;
    private DatabaseUtil baseUtil;
    private String currentVodId;
	private LiveReceiver receiver;
	private IntentFilter filter;
	private static final int DURTIME = 2000;
	/**
	 * Static, so the broadcast counter keeps rising across service instances in the same process;
	 * notifyData sends it and then increments it.
	 */
	private static int index = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		// 是否自动下载下一个
		mVodDownLoader.setAutoDownloadNext(true);
		// 获取下载列表
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Only entries in the START, BEGIN, WAIT or DENY state are handed back to the downloader;
		// entries in any other state stay as they are.
		for (int i = 0; i < downloadList.size(); i++) {
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		receiver = new LiveReceiver();
		filter=new IntentFilter();
		filter.addAction("com.solvito.xueli.tiku.live.vod.add");
		filter.addAction("com.solvito.xueli.tiku.live.vod.delete");
		filter.addAction("com.solvito.xueli.tiku.live.vod.begin");
		filter.addAction("com.solvito.xueli.tiku.live.vod.stop");
		filter.addAction("com.solvito.xueli.tiku.live.vod.notifylist.service");
		// Only senders holding "com.solvito.custom.permission" can deliver these actions to the
		// receiver.
		registerReceiver(receiver, filter,"com.solvito.custom.permission",null);
    }
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Expects a stored row for downLoadId; the status is saved as the decimal text of the
		// downloader's status code, with the local file path kept alongside it.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = ""+VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		// The tag only changes what is logged: 5 adds a listing of nick names, while every tag
		// sends the same broadcast.
		notifyData(5);
		Log.v("LiveLoad","vodBean.status -- "+vodBean.status + ", localPath= "+localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// Progress is not written to the database; the new percent reaches listeners through
		// getnPercent in the snapshot that notifyData builds.
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
			GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		// 更新本地数据库中的状态并通知列表刷新
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = ""+VodDownLoadStatus.START.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose status is the empty string is left untouched, and no list broadcast is sent
		// for this stop.
		if (!"".equals(vodBean.status)) {
			vodBean.status = ""+VodDownLoadStatus.STOP.getStatus();
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = ""+VodDownLoadStatus.FAILED.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}
    @Override
    public void onDestroy() {
        // The receiver is unregistered before the downloader is released and nulled, since each
        // command it handles goes through mVodDownLoader.
        unregisterReceiver(this.receiver);
        mVodDownLoader.release();
    	mVodDownLoader = null;
        super.onDestroy();
    }

    /**
     * Queues one recording and reports the downloader's return code to the user: codes 1, 3, 4, 5
     * and 6 each show a message (1 says the recording is already in the download queue), and any
     * other code shows nothing. Only the add command uses this path.
     */
    private void download(String vodId){
        mVodDownLoader.setAutoDownloadNext(true);
        synchronized (this) {
            int ret = mVodDownLoader.download(vodId);
            switch (ret) {
                case 1:
                    Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中", DURTIME).show();
                    break;
                case 3:
                    Toast.makeText(LiveDownloadService.this, "SD卡异常", DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(LiveDownloadService.this, "目标不存在", DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(LiveDownloadService.this, "传入参数为空", DURTIME).show();
                    break;
                case 6:
                    Toast.makeText(LiveDownloadService.this, "下载地址为空", DURTIME).show();
                    break;
                default:
                    break;
            }
        }
        
    }
    
    private void notifyData(int tag) {
    	// Copies status, subject, percent, id and length of each entry into a new VodDownEntity
    	// list, so receivers get plain values rather than the downloader's own objects; an empty
    	// download list still sends a broadcast with an empty list.
    	List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
    	List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
    	if(tag == 5) {
    		Log.v("LiveLoad","downloadList : "+ downloadList.size());
    		for(int i = 0 ;i < downloadList.size();i++){
    			Log.e("LiveLoadDownload","downloadList : "+ downloadList.get(i).getNickName());
    		}
    	}
    	for(int i = 0 ;i < downloadList.size();i++){
    		VodDownEntity entity = new VodDownEntity();
    		Log.e("LiveLoadDownload","downloadList : "+ downloadList.get(i).getNickName());
    		entity.getnStatus = downloadList.get(i).getnStatus();
    		entity.getVodSubject = downloadList.get(i).getVodSubject();
    		entity.getnPercent = downloadList.get(i).getnPercent();
    		entity.getDownloadId = downloadList.get(i).getDownLoadId();
    		entity.getnLength = downloadList.get(i).getnLength();
    		downlist.add(entity);
    	}
    	Intent intent = new Intent("com.solvito.xueli.tiku.live.vod.notifyWTKlist");
    	// ArrayList implements Serializable, so the cast succeeds; the list travels as one extra
    	// beside a fixed flag of 0 and the running index.
    	intent.putExtra("vodentity", (Serializable) downlist);
    	intent.putExtra("flag", 0);
    	intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	protected  class LiveReceiver extends BroadcastReceiver {
		   @Override  
		    public void onReceive(Context context, Intent intent) {
		       String action = intent.getAction();
		       Log.v("LiveLoad","action: "+action); 
		       if("com.solvito.xueli.tiku.live.vod.add".equals(action)){
		    	   String vodId = intent.getStringExtra("vodId");
		    	   LiveDownloadService.this.download(vodId);
		       }else if("com.solvito.xueli.tiku.live.vod.delete".equals(action)){
		    	   // Deletes every id in the "vodlist" string list extra, then broadcasts the
		    	   // reduced list.
		    	   LiveDownloadService.this.mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
		    	   notifyData(1);
		       }else if("com.solvito.xueli.tiku.live.vod.begin".equals(action)){
		    	   // Unlike add, this skips download() and its return-code messages, and always
		    	   // broadcasts afterwards.
		    	   LiveDownloadService.this.mVodDownLoader.download(intent.getStringExtra("vodId"));
		    	   notifyData(2);
		       }else if("com.solvito.xueli.tiku.live.vod.stop".equals(action)){
		    	   LiveDownloadService.this.mVodDownLoader.stop(intent.getStringExtra("vodId"));
		    	   notifyData(3);
		       }else if("com.solvito.xueli.tiku.live.vod.notifylist.service".equals(action)){
		    	   notifyData(4);
		       }
		    }
	}
}
