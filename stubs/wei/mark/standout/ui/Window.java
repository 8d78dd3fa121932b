package wei.mark.standout.ui;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;

/**
 * Stand-in for the StandOut library's window, which no registry here serves: the FrameLayout that
 * holds one window. A movable window follows a drag of its body; its views still get each touch.
 */
public class Window extends FrameLayout {
	private final StandOutWindow service;
	private final int id;
	private final boolean movable;
	private float lastX, lastY;

	/**
	 * This adds no title bar or other decorations, which the library can draw by flag.
	 */
	public Window(StandOutWindow service, int id, boolean movable) {
		super(service);
		this.service = service;
		this.id = id;
		this.movable = movable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (movable && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			StandOutWindow.StandOutLayoutParams params = (StandOutWindow.StandOutLayoutParams) getLayoutParams();
			params.x += (int) (event.getRawX() - lastX);
			params.y += (int) (event.getRawY() - lastY);
			service.updateViewLayout(id, params);
		}
		lastX = event.getRawX();
		lastY = event.getRawY();
		return super.dispatchTouchEvent(event) || movable;
	}
}
