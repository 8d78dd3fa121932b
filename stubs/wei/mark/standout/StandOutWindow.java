/*
 * Imitates the StandOut floating-window service. The static show and close start the service with
 * an action and a window id, and onStartCommand adds or removes that id's Window through
 * WindowManager. It also posts or cancels a notification tagged with the subclass name, and stops
 * the service once no window is left. Subclasses supply the view, the layout, the flags and the
 * notification content.
 */
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Stand-in for the StandOut library's floating-window service, which no registry here serves.
 * Each window is really added, moved and removed through WindowManager, with a persistent
 * notification that sends getPersistentNotificationIntent when tapped. Only the members that the
 * app calls or overrides.
 */
public abstract class StandOutWindow extends Service {

	private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
	private static final String ACTION_CLOSE = "wei.mark.standout.CLOSE";
	private static final String EXTRA_ID = "id";

	private final SparseArray<Window> windows = new SparseArray<Window>();

	/**
	 * Window parameters placed from the top left of the screen, as an overlay.
	 */
	public static class StandOutLayoutParams extends WindowManager.LayoutParams {
		public StandOutLayoutParams(int id, int width, int height, int xpos, int ypos) {
			super(width, height, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
					0, PixelFormat.TRANSLUCENT);
			gravity = Gravity.TOP | Gravity.LEFT;
			x = xpos;
			y = ypos;
		}
	}

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(intent(context, cls, ACTION_SHOW, id));
	}

	public static void close(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(getCloseIntent(context, cls, id));
	}

	public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
		return intent(context, cls, ACTION_CLOSE, id);
	}

	private static Intent intent(Context context, Class<? extends StandOutWindow> cls, String action, int id) {
		return new Intent(context, cls).setAction(action).putExtra(EXTRA_ID, id);
	}

	public abstract String getAppName();

	public abstract int getAppIcon();

	public abstract void createAndAttachView(int id, FrameLayout frame);

	public abstract StandOutLayoutParams getParams(int id, Window window);

	public abstract String getPersistentNotificationMessage(int id);

	public abstract Intent getPersistentNotificationIntent(int id);

	public int getFlags(int id) {
		return 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int id = intent.getIntExtra(EXTRA_ID, 0);
		if (ACTION_SHOW.equals(intent.getAction())) {
			show(id);
		} else if (ACTION_CLOSE.equals(intent.getAction())) {
			removeWindow(id);
			if (windows.size() == 0)
				stopSelf();
		}
		return START_NOT_STICKY;
	}

	private void show(int id) {
		if (windows.get(id) != null)
			return;
		int flags = getFlags(id);
		Window window = new Window(this, id, (flags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0);
		createAndAttachView(id, window);
		StandOutLayoutParams params = getParams(id, window);
		if ((flags & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0)
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		windowManager().addView(window, params);
		windows.put(id, window);

		PendingIntent contentIntent = PendingIntent.getService(this, id,
				getPersistentNotificationIntent(id), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this).setSmallIcon(getAppIcon())
				.setContentTitle(getAppName()).setContentText(getPersistentNotificationMessage(id))
				.setContentIntent(contentIntent).build();
		notificationManager().notify(getClass().getName(), id, notification);
	}

	public void updateViewLayout(int id, StandOutLayoutParams params) {
		Window window = windows.get(id);
		if (window != null)
			windowManager().updateViewLayout(window, params);
	}

	private void removeWindow(int id) {
		Window window = windows.get(id);
		if (window != null) {
			windowManager().removeView(window);
			windows.remove(id);
		}
		notificationManager().cancel(getClass().getName(), id);
	}

	/**
	 * Removes every window left; a second call finds none.
	 */
	@Override
	public void onDestroy() {
		while (windows.size() > 0)
			removeWindow(windows.keyAt(0));
		super.onDestroy();
	}

	private WindowManager windowManager() {
		return (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
}
