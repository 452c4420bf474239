/*
 * Posts a piece of text, with an optional picture path, in the background and reports the outcome.
 * Each start command reads the send's extras and the stored "imgflag" preference into fields.
 * sendText then shows a progress notification and hands the post to a worker thread with copies of
 * those values. The worker passes the outcome to the main-thread handler. The handler toasts,
 * cancels that send's notification, keeps a failed text as a draft, and stops the service for that
 * start id.
 */
package ixrovo.yoooo.org;

import ixrovo.yoooo.db.DBService;
import ixrovo.yoooo.net.HttpSend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Random;

import org.apache.commons.httpclient.Cookie;

public class SendService extends Service {
	private NotificationManager notificationManager;
	private int notificationId;
	private int startId;
	private Notification notification;

	private String picPath;
	private boolean imgflag;
	
	private boolean fromchann;
	private String chann;
	
	private final int EX_SUCCESS = 100;
	private final int EX_ERROR = 101;

	/**
	 * Created when the service is built, so it runs on the main thread. The worker thread posts
	 * results here so the toasts and notification updates happen off that thread. Each message
	 * carries its send's notification id, start id and text, as sends can overlap.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case EX_SUCCESS:
				Toast.makeText(SendService.this, "发送成功", Toast.LENGTH_SHORT)
						.show();
				notificationManager.cancel(msg.arg1);
				break;
			case EX_ERROR:
				Toast.makeText(SendService.this, "发送失败,稍后试试",
						Toast.LENGTH_SHORT).show();
				notificationManager.cancel(msg.arg1);
				DBService db=new DBService(SendService.this);
				// The draft is stored with an empty first argument and the unsent text carried in
				// msg.obj.
				db.addDraft("", (String) msg.obj);
				break;
			default:
				break;
			}
			// stopSelf with a start id ends the service only if no later start has arrived, so a
			// send still running keeps the service alive.
			stopSelf(msg.arg2);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Saved so sendText can end this start when no user is stored; the worker keeps its own
		// copy.
		this.startId = startId;
		if (intent != null) {
			
			SharedPreferences preferences=getSharedPreferences("achprefer", MODE_PRIVATE);
			imgflag=preferences.getBoolean("imgflag", false);
			String content = intent.getStringExtra("content");
			String pid = intent.getStringExtra("pid");
			// A missing "from" extra counts as a channel send. chann is read only then and
			// otherwise keeps its last value, which the worker ignores when fromchann is false.
			fromchann= intent.getBooleanExtra("from", true);
			if (fromchann) {
				chann=intent.getStringExtra("chann");
			}
			picPath = intent.getStringExtra("picPath");

			sendText(content, picPath, pid);
		} else {
			// A null intent carries nothing to send, so this start is ended at once.
			stopSelf(startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public void sendText(final String scontent, final String picPath,
			final String pid) {
		DBService db = new DBService(this);
		HashMap<String, Object> umap = db.getUser();
		// No stored user means no cookies to post with, so the send is dropped with neither a
		// notification nor a draft.
		if (umap == null) {
			Toast.makeText(this, "没有发现cookie,请检查联网,并重新进入应用.",
					Toast.LENGTH_LONG).show();
			stopSelf(startId);
		} else {
			final Cookie[] cks = (Cookie[]) umap.get("Cookies");
			notification = new NotificationCompat.Builder(this)
					.setContentTitle("发送中...").setTicker("发送中...")
					.setSmallIcon(R.drawable.av_upload).getNotification();

			PendingIntent contentIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, new Intent(),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentIntent;

			// A random id per send lets overlapping sends keep separate notifications, each
			// cancelled by the handler with the id its message carries.
			notificationId = new Random().nextInt(Integer.MAX_VALUE);
			notificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notification);

			new Thread() {
				// Taken now, as a send started meanwhile overwrites the service's fields.
				final int id = notificationId, started = startId;
				final boolean imgflag = SendService.this.imgflag, fromchann = SendService.this.fromchann;
				final String chann = SendService.this.chann;

				public void run() {
					try {
						boolean sent;
						// The four calls differ only in the channel flag, the channel name (empty
						// when not from a channel) and the last flag, which follows the "imgflag"
						// preference.
						if(imgflag){
							if(fromchann){
								sent=HttpSend.NewPost(scontent, pid, picPath, cks, true,chann,true);
							}else{
								sent=HttpSend.NewPost(scontent, pid, picPath, cks, false,"",true);
							}
						}else{
							if(fromchann){
								sent=HttpSend.NewPost(scontent, pid, picPath, cks, true,chann,false);
							}else{
								sent=HttpSend.NewPost(scontent, pid, picPath, cks, false,"",false);
							}
						}
						
						
						// A refused post (false) fails like an exception and is kept as a draft.
						Message msg = handler.obtainMessage(sent ? EX_SUCCESS : EX_ERROR, id, started, scontent);
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = handler.obtainMessage(EX_ERROR, id, started, scontent);
						handler.sendMessage(msg);
					}
				}
			}.start();

		}
	}
}
