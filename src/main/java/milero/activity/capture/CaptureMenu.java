package milero.activity.capture;

/**
 * A menu that the capture layout opens over the preview (the "more" popup). The layout keeps the
 * one that is open and closes it when another takes its place or a touch asks for none.
 */
public interface CaptureMenu {

	void dismiss();
}
