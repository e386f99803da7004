/*
 * Reports to a caller whether the core SDK has a nonzero uid after init, using code 8000 for
 * success, 8004 for failure and 8005 for timeout. watch registers a JVerifyUidReceiver built
 * around this object for the UID intent action, with the app's package name as category, then
 * calls JCoreInterface.init. A nonzero uid or a failed init is reported at once and the receiver
 * is unregistered. A zero uid starts a ten-second TimeoutHandler on the main looper. onResult, the
 * callback handed to the receiver, cancels that pending timeout, reports by the uid it is given
 * and unregisters the receiver.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.api.receiver.JVerifyUidReceiver;
import cn.jiguang.verifysdk.net.VerifyLog;

public class UidWatcher implements RequestCallback<Long> {

    private static final String TAG = "UidWatcher";
    
    private static final int MSG_TIMEOUT = 0;
    /**
     * Ten seconds in milliseconds, the delay before the timeout message is handled.
     */
    private static final int TIMEOUT = 10 * 1000;
    
    private Context context;
    private RequestCallback<String> callbackToUser;
    private TimeoutHandler handler;
    
    JVerifyUidReceiver receiver;
    
    @Override
    public void onResult(int code, Long uid) {
    	
    	VerifyLog.traceLog(TAG, "[onReceive] broadcast received ");
    	
    	handler.removeMessages(MSG_TIMEOUT);
    	
        // A null or zero uid counts as failure; with no stored user callback nothing is reported,
        // but the receiver is still unregistered below.
        if(null != uid && 0 != uid && null != this.callbackToUser){
        	callbackToUser.onResult(8000, "init success");
        }else if((null == uid || 0 == uid) && null != this.callbackToUser){
			callbackToUser.onResult(8004, "init failed");
        }
        
        VerifyLog.traceLog(TAG, "[onReceive] uid = " + JCoreInterface.getUid());
        if(null != receiver){
        	receiver.unRegisterUidCallback(context);
        }
        
    }

    /**
     * 获取uid
     * @param context
     */
    void watch(final Context context, final RequestCallback<String> callbackToUser) {
        
    	// With no caller callback there is nowhere to report, so nothing is registered or
    	// initialised.
    	if(null == callbackToUser){
    		return;
    	}
    	
    	if(null == context){
			 VerifyLog.errorLog(TAG, "init failed. context is null");
	         callbackToUser.onResult(8004, "init fail");
		}else{
			this.context = context;
	        this.callbackToUser = callbackToUser;
			
			//注册广播	
			receiver = new JVerifyUidReceiver(this);
			IntentFilter actionFilter = new IntentFilter("cn.jiguang.verify.intent.UID");
			actionFilter.addCategory(context.getPackageName());
			context.registerReceiver(receiver, actionFilter);
			
			boolean initResult = JCoreInterface.init(context, true);
			
			// The uid is read again after init; a nonzero value means there is no need to wait for
			// the broadcast.
			if(initResult && 0 != JCoreInterface.getUid()){
				callbackToUser.onResult(8000, "init success");
				receiver.unRegisterUidCallback(context);
			}else if(initResult && 0 == JCoreInterface.getUid()){
				VerifyLog.traceLog(TAG, "[watch] uid is 0. begin to watch.");
				handler = new TimeoutHandler(Looper.getMainLooper(), new UidTimeoutCallback(this, callbackToUser, context));
				handler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);
			}else{			
				callbackToUser.onResult(8004, "init fail");
				receiver.unRegisterUidCallback(context);
			}					
		}
    }
    
   static class TimeoutHandler extends Handler{
	   private RequestCallback<String> callback;
	   
		private TimeoutHandler(Looper looper, RequestCallback<String> callback){
			super(looper);
			this.callback = callback;
		}
		
		@Override
		public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			
			 // The uid is checked before the message type, so a uid that arrived by the deadline
			 // is reported as success rather than timeout.
			 if(0 != JCoreInterface.getUid()){
				callback.onResult(8000, "init success");	
			 }else if(MSG_TIMEOUT == msg.what){
				callback.onResult(8005, "init timeout"); 
			 }	
		}	
   }
}
