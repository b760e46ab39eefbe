package milero.activity.capture;

/**
 * Tells the capture screen about choices made in its overlays.
 */
public final class OverlayNotifier {

	private OverlayNotifier() {
	}

	/**
	 * An effect was applied from the panel: the panel closes so the preview shows it. Switching to
	 * the overlay that is showing closes it and brings the mode's own controls back.
	 */
	public static void notifyEffectSelected(EffectPanel panel) {
		if (panel != null && panel.panel != null && panel.isShowing()) {
			panel.panel.switchLayout(panel);
		}
	}
}
