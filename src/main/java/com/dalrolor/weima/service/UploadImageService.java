/*
 * Queues status-posting requests that arrive as start intents and sends them one at a time on a
 * worker thread, with or without an image. onStartCommand appends each intent to a shared queue
 * but starts it only when the BitmapUtils sending flag is clear. The worker thread reports success
 * or failure back through mHandler. mHandler clears the flag, removes the finished intent from the
 * queue head and starts the next one. Progress, success and failure appear as notifications built
 * by setNotifyContent, and failed new posts are saved through thisApp.add.
 */
package com.dalrolor.weima.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dalrolor.weima.activity.DraftBoxActivity;
import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.FileUtils;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class UploadImageService extends Service{
	
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Set by upload from whether the intent carried an imagePath; the worker thread reads it to
	 * choose between uploadStatus and updateStatus.
	 */
	private boolean hasPicture = false;
	private boolean fromDraftBox = false;
	/**
	 * Index into the failed-send list, assigned only when fromDraftBox is true.
	 */
	private int position = -1;
	/**
	 * The head is the request currently being sent; it is polled only when that request finishes,
	 * so a later peek yields the next pending one.
	 */
	private static Queue<Intent> pathQueue = null;
	private static final int CREATE_STATUS_OK = 0;
	private static final int CREATE_STATUS_FAIL = 1;
	private static final int UPLOAD_OK_NOTIFY = 2;
	
	private String imagePath = null;
	private String statusContent = null;

	private NotificationManager nm;
	private Notification mNotify;
	private PendingIntent mPi;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.pathQueue = new LinkedList<Intent>();
		register();
	}
	
	private void register(){
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Queued before the sending check, so a request that arrives during another send waits
			// here until the handler peeks it.
			pathQueue.add(intent);
			prepareUpload(intent);		
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void prepareUpload(Intent intent){
		
		// Only one send runs at a time; when the flag is already set, the intent just stays
		// queued.
		if (!BitmapUtils.isSending()) {
			Toast.makeText(getApplication(), getApplication().getResources().getString(R.string.status_issending), Toast.LENGTH_LONG).show();	
			BitmapUtils.setIsSending(true);

			upload(intent);
			
			// notify starting send
			showUploadingNotify();
		}
	
	}

	
	private void upload(Intent intent) {
		hasPicture = false;
		fromDraftBox = intent.getBooleanExtra("fromDraftBox", false);
		if(fromDraftBox){
			// The position extra is a string, so parseInt throws NumberFormatException if it is
			// missing or not numeric.
			position = Integer.parseInt(intent.getStringExtra("position"));
		}
		// These fields are shared with the worker thread and the handler, and each new send
		// overwrites them.
		this.imagePath = intent.getStringExtra("imagePath");
		this.statusContent = intent.getStringExtra("statusContent");
		
		if (imagePath != null) {
			hasPicture = true;
		}
		else{
			hasPicture = false;
		}
		new Thread(new CreateStatusThread()).start();
	}

	private void showUploadingNotify() {
		  mNotify = new Notification(  
				  	R.drawable.status_sending,  
			        getResources().getString(R.string.status_issending),  
			        System.currentTimeMillis());  
			
			setNotifyContent(R.string.status_isuploading, statusContent, false, null);

			// The uploading notice is keyed by the layout id, so showUploadOKNotify can cancel it
			// and a failure notice replaces it under the same id.
			nm.notify(R.layout.upload_notify, mNotify);  
	}
	
	private void setNotifyContent(int loadingTitleId, String contentString, boolean fail, String failReason){
		mNotify.flags |= Notification.FLAG_ONGOING_EVENT;  
		mNotify.contentView = new RemoteViews(getPackageName(), R.layout.upload_notify) ; 
		Intent i = new Intent();  
		// On failure the notification opens DraftBoxActivity and clears itself when tapped;
		// otherwise it wraps an empty Intent.
		if(fail){
			mNotify.flags |= Notification.FLAG_AUTO_CANCEL;  
			i.setClass(this, DraftBoxActivity.class);  
			//save to thisApp.activity draft box here
			//is not set value from the unsend history
			if(!fromDraftBox){
				i.putExtra("failReason", failReason);
				if(hasPicture){	
					i.putExtra("hasPicture", true);
					i.putExtra("imagePath", imagePath);
				}
				else{
					i.putExtra("hasPicture", false);
				}
				i.putExtra("statusContent", statusContent);
				i.putExtra("createTime", new Date());
				thisApp.add(i);

			}
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with this intent's.
		mPi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotify.contentIntent = mPi;  
		
		
		mNotify.contentView.setTextViewText(R.id.loading, getResources().getString(loadingTitleId));  
		mNotify.contentView.setTextViewText(R.id.status_content, contentString);  
		// nm is first assigned here, which is why each show method calls setNotifyContent before
		// nm.notify.
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	private void showUploadOKNotify() {
		//Remove uploading notification
		nm.cancel(R.layout.upload_notify);
		mNotify = new Notification(  
			  	R.drawable.status_sending,  
		        getResources().getString(R.string.status_send_ok),  
		        System.currentTimeMillis());  
		           
		setNotifyContent(R.string.status_send_ok, statusContent, false, null);


		nm.notify(UPLOAD_OK_NOTIFY, mNotify);  
		nm.cancel(UPLOAD_OK_NOTIFY);
	}  
	
	/**
	 * notify upload to the net failure
	 */
	private void showUploadFailNotify(String failReason) {  
		  mNotify = new Notification(  
		        R.drawable.status_upload_fail,   
		        getResources().getString(R.string.status_send_fail),  
		        System.currentTimeMillis());  
		        
		setNotifyContent(R.string.status_send_fail_content, getResources().getString(R.string.status_send_fail), true, failReason);
		
		nm.notify(R.layout.upload_notify, mNotify);
		// Removes the failed request from the queue head, so the handler's later peek finds the
		// next one.
		pollPathQueue();
	} 
	 
	
	class CreateStatusThread implements Runnable{

		@Override
		public void run() {
          //create status
			if (hasPicture) {
				try {
					Weibo weibo = Weibo.getInstance();
					weibo.uploadStatus(thisApp.getAppContext(), statusContent, 0.0F, 0.0F, imagePath);
					
					// Results go back through mHandler, so toasts, notifications and broadcasts
					// run on the handler's thread rather than this worker.
					mHandler.sendEmptyMessage(CREATE_STATUS_OK);
				} catch (WeiboException e) {
					// The exception message travels in msg.obj and becomes both the stored
					// failReason and the error dialog text.
					Message message = mHandler.obtainMessage();
					message.what = CREATE_STATUS_FAIL;
					message.obj = e.getMessage();
					mHandler.sendMessage(message);
				}
			}	
			else {
				try {
					Weibo weibo = Weibo.getInstance();
					
						weibo.updateStatus(thisApp.getAppContext(), statusContent, 0.0F, 0.0F);
					
					
					mHandler.sendEmptyMessage(CREATE_STATUS_OK);

				} catch (WeiboException e) {
					Message message = mHandler.obtainMessage();
					message.what = CREATE_STATUS_FAIL;
					message.obj = e.getMessage();
					mHandler.sendMessage(message);					
				}
			}		
		}
		
	}

	
	/**
	 * Built without a looper argument, so it binds to the looper of the thread that constructs the
	 * service and runs handleMessage there.
	 */
	private Handler mHandler = new Handler() {

		  public void handleMessage(Message msg) {

		   super.handleMessage(msg);

		   switch (msg.what) {
          case CREATE_STATUS_OK:
        	  Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.status_send_ok), Toast.LENGTH_LONG).show();	
				// notify send ok
  			    showUploadOKNotify();

  			    BitmapUtils.setIsSending(false);
  			    // Removes the finished request so the peek below sees the next pending one.
  			    pollPathQueue();
					
				//delete temp image cache 	
				if(imagePath != null){
					// When the sent status had a picture, deletes both the source image and the
					// shared upload file.
					FileUtils.delete(new File(imagePath));	
					FileUtils.delete(new File(FileUtils.PIC_UPLOAD_FILE_PATH));
				}
				imagePath = null;
				statusContent = null;
				  
				   // Guards against a stale index: for example, position 3 with a list of size 3
				   // skips the delete.
				   if(fromDraftBox && position >= 0 && position < thisApp.getFailSendStatusList().size()){
					    thisApp.delete(position);
					   
					}
				   if(fromDraftBox){
					   //if send from unsend status list, delete the status and update the draft box activity
					   Intent i = new Intent();
					   // Tells the draft box screen that one of its entries was sent so it can
					   // refresh.
					   i.setAction("com.weima.draftbox.activity.SENDOK");
					   sendBroadcast(i);
				   }
				
					Intent intent = pathQueue.peek();
					if(intent != null){
						prepareUpload(intent);	
					}		
				break;
			case CREATE_STATUS_FAIL:
				// The flag is cleared before the prepareUpload below so the next request can
				// start; showUploadFailNotify has already polled the failed one.
				BitmapUtils.setIsSending(false);
				showUploadFailNotify((String) msg.obj);
				
				// send broadcast to draft box for renew data
				Intent i = new Intent();
			    i.setAction("com.weima.draftbox.activity.SENDFAIL");
			    sendBroadcast(i);
				
			    ErrorDialog.showError(getApplication(), getApplication().getResources().getString(R.string.error_create_status), (String) msg.obj);
								
				Intent nextIntent = pathQueue.peek();
				if(nextIntent != null){
					prepareUpload(nextIntent);
				}
				break;

			     default:
		   }
		  }
		 };
		 
	 
	/**
	 * Gives clients bound in the same process direct access to this service instance.
	 */
	public class LocalBinder extends Binder{
		UploadImageService getService() {
            return UploadImageService.this;
       }
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		return super.onUnbind(intent);
	}
	
	protected void pollPathQueue(){
		// Removes the head only when the queue exists and holds at least one entry.
		if(pathQueue != null && pathQueue.size() > 0){
			pathQueue.poll();
		}
	}
}
