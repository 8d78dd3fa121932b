package wei.mark.standout.constants;

/**
 * Stand-in for the StandOut library's window flags, which no registry here serves: only the flags
 * that the app sets.
 */
public class StandOutFlags {
	/** Dragging the window's body moves the window. */
	public static final int FLAG_BODY_MOVE_ENABLE = 1;
	/** The window takes no focus. */
	public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 1;
}
