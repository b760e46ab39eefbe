/*
 * Maps a pane count and an arrangement index to a rectangle for each pane of a frame. create picks
 * one Layout per pane count from 1 to 7. Each multi-pane layout holds hand-written pane rectangles
 * in a 960 by 960 reference square, one table for each fillPolicy from 0 to 4, and passes the
 * chosen rectangle through fitToFrame to scale it into the caller's frame. The single-pane layout
 * skips the tables and insets the frame directly. Each getRect call builds a new Rect, and no
 * shown code changes a layout's fields, so one instance can serve every pane of a frame.
 */
package milero.frame;

import android.graphics.Rect;

public class LayoutFactory {
	/**
	 * The value at index n equals the number of fillPolicy values the layout from create(n) tells
	 * apart: 1 for the single pane, which ignores fillPolicy, and 5 (policies 0 to 4) for counts 2
	 * to 7. Index 0 holds 0, matching the null that create returns for zero panes.
	 */
	public final static int[] paneCounts = { 0, 1, 5, 5, 5, 5, 5, 5 };

	/**
	 * Returns a fresh instance on each call. Any count outside 1 to 7, including zero and
	 * negatives, falls to the default and yields null, so callers must check the result.
	 */
	public static Layout create(int paneCount) {
		switch (paneCount) {
		case 1:
			return new SinglePaneLayout();
		case 2:
			return new TwoPaneLayout();
		case 3:
			return new ThreePaneLayout();
		case 4:
			return new FourPaneLayout();
		case 5:
			return new FivePaneLayout();
		case 6:
			return new SixPaneLayout();
		case 7:
			return new SevenPaneLayout();
		default:
			break;
		}
		return null;
	}

	/**
	 * Only the private classes below implement this, so callers get instances through create.
	 */
	public static interface Layout {
		/**
		 * Gives the number of valid paneIndex values for getRect, from 0 to getPaneCount() - 1.
		 */
		public int getPaneCount();

		/**
		 * Returns a new Rect in the frame's pixel coordinates. fillPolicy picks one of the
		 * arrangements counted in paneCounts.
		 */
		public Rect getRect(int paneIndex, Rect frame, int fillPolicy);
	}

	private static abstract class BaseLayout implements Layout {

		/**
		 * Side of the reference square that the pane tables are written in. With a margin of 16,
		 * their outer edges sit at 16 and 944, and neighbouring panes are 16 units apart.
		 */
		protected int refWidth = 960;

		protected int refHeight = 960;

		/**
		 * Reference-unit gap that fitToFrame uses to even out the scaled gaps. The tables
		 * hard-code the same 16 instead of reading this field.
		 */
		protected int margin = 16;

		// Scales a pane given in reference coordinates into the frame and widens it
		// along the longer axis so the gaps between panes stay even.
		protected Rect fitToFrame(Rect paneRect, Rect frame) {
			// Returns the input untouched when either argument is null, so a null frame yields
			// reference units rather than pixels. Otherwise paneRect is changed in place and the
			// same object is returned.
			if (paneRect == null || frame == null)
				return paneRect;

			int frameWidth = frame.width();
			int frameHeight = frame.height();

			int marginTop, marginButtom, marginLeft, marginRight;
			// Compares aspect ratios without dividing; the test is true when the frame is wider
			// than the reference square. An equal ratio takes the else branch, where both extra
			// margins come out zero.
			if (refHeight * frameWidth > refWidth * frameHeight) {
				marginTop = marginButtom = 0;
				// The extra spread on the long axis is the scaled gap there minus the scaled gap
				// on the short axis. For a 1920 by 960 frame this is 1920*16/960 - 960*16/960 = 32
				// - 16 = 16, which is halved below to 8 per edge. Integer division truncates each
				// term.
				marginLeft = frameWidth * margin / refWidth - frameHeight * margin / refHeight;
				marginRight = frameWidth * margin / refWidth - frameHeight * margin / refHeight;
			} else {
				marginLeft = marginRight = 0;
				marginTop = frameHeight * margin / refHeight - frameWidth * margin / refWidth;
				marginButtom = frameHeight * margin / refHeight - frameWidth * margin / refWidth;
			}
			// Each edge moves out by half the difference, so the gap between two neighbours
			// shrinks by the whole difference and ends up equal to the gap on the short axis.
			marginLeft /= 2;
			marginRight /= 2;
			marginTop /= 2;
			marginButtom /= 2;

			// Scales linearly from reference units to frame pixels and then shifts by the frame
			// origin. Multiplying before dividing keeps precision; for example, left 650 in a
			// 1920-wide frame at x 0 becomes 1300.
			paneRect.top = paneRect.top * frameHeight / refHeight + frame.top;
			paneRect.bottom = paneRect.bottom * frameHeight / refHeight + frame.top;
			paneRect.left = paneRect.left * frameWidth / refWidth + frame.left;
			paneRect.right = paneRect.right * frameWidth / refWidth + frame.left;

			// Continuing the 1920 by 960 example, panes ending at 634 and starting at 650 become
			// 1268 + 8 and 1300 - 8. That leaves a 16-pixel gap, equal to the vertical one.
			paneRect.top = paneRect.top - marginTop;
			paneRect.bottom = paneRect.bottom + marginButtom;
			paneRect.left = paneRect.left - marginLeft;
			paneRect.right = paneRect.right + marginRight;

			// Clamps the spread edges to the frame. An all-zero rect from an unmatched case ends
			// at the frame's top-left corner, with zero height on a wide or square frame and zero
			// width on a tall or square frame.
			paneRect.top = Math.max(paneRect.top, frame.top);
			paneRect.left = Math.max(paneRect.left, frame.left);
			paneRect.bottom = Math.min(paneRect.bottom, frame.bottom);
			paneRect.right = Math.min(paneRect.right, frame.right);
			return paneRect;
		}
	}

	private static class SinglePaneLayout extends BaseLayout {
		public int getPaneCount() {
			return 1;
		}

		/**
		 * Ignores paneIndex and fillPolicy and insets the frame by a fixed 8 pixels per side, with
		 * no scaling and no fitToFrame. Here frame must not be null, and a frame narrower than 16
		 * pixels gives a rect whose left lies past its right.
		 */
		public Rect getRect(int paneIndex, Rect frame, int fillPolicy) {
			return new Rect(frame.left + 8, frame.top + 8, frame.right - 8, frame.bottom - 8);
		}
	}

	private static class TwoPaneLayout extends BaseLayout {
		public int getPaneCount() {
			return 2;
		}

		public Rect getRect(int position, Rect frame, int fillPolicy) {
			// Stays all zero when fillPolicy or position matches no case, which happens in every
			// multi-pane layout below; fitToFrame then collapses it at the frame's corner.
			Rect rect = new Rect();
			switch (fillPolicy) {
			// Side by side, uneven: the left pane spans 16–634 (618 units) and the right pane
			// 650–944 (294).
			case 0:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 634;
					rect.bottom = 944;
					break;
				case 1:
					rect.left = 650;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// Side by side, in equal halves split at 472/488.
			case 1:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 472;
					rect.bottom = 944;
					break;
				case 1:
					rect.left = 488;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// Stacked, in equal halves split at 472/488.
			case 2:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 472;
					break;
				case 1:
					rect.left = 16;
					rect.top = 488;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// Stacked: the top pane takes the first third of the height (16–314) and the bottom
			// pane the rest (330–944).
			case 3:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 1:
					rect.left = 16;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// Side by side: the left pane takes a one-third column (16–314) and the right pane the
			// rest.
			case 4:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 314;
					rect.bottom = 944;
					break;
				case 1:
					rect.left = 330;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			}
			// Scales the table rect into frame pixels. The same object is changed and returned.
			return fitToFrame(rect, frame);
		}
	}

	private static class ThreePaneLayout extends BaseLayout {
		public int getPaneCount() {
			return 3;
		}

		public Rect getRect(int position, Rect frame, int fillPolicy) {
			Rect rect = new Rect();
			switch (fillPolicy) {
			// The left column 16–468 runs the full height. The right column 484–944 splits at
			// 632/648, so pane 1 is about twice as tall as pane 2.
			case 0:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 468;
					rect.bottom = 944;
					break;
				case 1:
					rect.left = 484;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 632;
					break;
				case 2:
					rect.left = 484;
					rect.top = 648;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// The left half runs the full height. The right half splits into two equal squares at
			// 472/488.
			case 1:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 472;
					rect.bottom = 944;
					break;
				case 1:
					rect.left = 488;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 472;
					break;
				case 2:
					rect.left = 488;
					rect.top = 488;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// Three full-width bands in thirds, split at 314/330 and 630/646.
			case 2:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 1:
					rect.left = 16;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 630;
					break;
				case 2:
					rect.left = 16;
					rect.top = 646;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// Two squares across the top half, then one full-width pane below.
			case 3:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 472;
					rect.bottom = 472;
					break;
				case 1:
					rect.left = 488;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 472;
					break;
				case 2:
					rect.left = 16;
					rect.top = 488;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// One full-width pane in the top half, then two squares across the bottom.
			case 4:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 472;
					break;
				case 1:
					rect.left = 16;
					rect.top = 488;
					rect.right = 472;
					rect.bottom = 944;
					break;
				case 2:
					rect.left = 488;
					rect.top = 488;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			}
			return fitToFrame(rect, frame);
		}
	}

	private static class FourPaneLayout extends BaseLayout {
		public int getPaneCount() {
			return 4;
		}

		public Rect getRect(int position, Rect frame, int fillPolicy) {
			Rect rect = new Rect();
			switch (fillPolicy) {
			// Pane 0 is a 618-unit square at the top left, and pane 2 sits under it (650–944). The
			// right column 650–944 splits at 314/330, with pane 3 as the tall lower part.
			case 0:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 634;
					rect.bottom = 634;
					break;
				case 1:
					rect.left = 650;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 16;
					rect.top = 650;
					rect.right = 634;
					rect.bottom = 944;
					break;
				case 3:
					rect.left = 650;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// A full-width pane (16–628) on top, over three equal columns split at 314/330 and
			// 628/644.
			case 1:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 628;
					break;
				case 1:
					rect.left = 16;
					rect.top = 644;
					rect.right = 314;
					rect.bottom = 944;
					break;
				case 2:
					rect.left = 330;
					rect.top = 644;
					rect.right = 628;
					rect.bottom = 944;
					break;
				case 3:
					rect.left = 644;
					rect.top = 644;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// A top-left block (16–472 by 16–628) beside two stacked thirds (panes 1 and 2), with
			// a full-width pane 3 along the bottom.
			case 2:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 472;
					rect.bottom = 628;
					break;
				case 1:
					rect.left = 488;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 488;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 628;
					break;
				case 3:
					rect.left = 16;
					rect.top = 644;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// A left pane (16–628) at full height, beside a right column of three stacked thirds.
			case 3:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 628;
					rect.bottom = 944;
					break;
				case 1:
					rect.left = 644;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 644;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 628;
					break;
				case 3:
					rect.left = 644;
					rect.top = 644;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// An equal 2 by 2 grid, numbered row by row.
			case 4:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 472;
					rect.bottom = 472;
					break;
				case 1:
					rect.left = 488;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 472;
					break;
				case 2:
					rect.left = 16;
					rect.top = 488;
					rect.right = 472;
					rect.bottom = 944;
					break;
				case 3:
					rect.left = 488;
					rect.top = 488;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			}
			return fitToFrame(rect, frame);
		}
	}

	private static class FivePaneLayout extends BaseLayout {
		public int getPaneCount() {
			return 5;
		}

		public Rect getRect(int position, Rect frame, int fillPolicy) {
			Rect rect = new Rect();
			switch (fillPolicy) {
			// A full-width top third, then a middle row split at 634/650 and a bottom row split at
			// 474/490.
			case 0:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 1:
					rect.left = 16;
					rect.top = 330;
					rect.right = 634;
					rect.bottom = 634;
					break;
				case 2:
					rect.left = 650;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 634;
					break;
				case 3:
					rect.left = 16;
					rect.top = 650;
					rect.right = 474;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 490;
					rect.top = 650;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// The left column (16–628) splits into halves at 472/488 (panes 0 and 3). The right
			// column holds three stacked thirds (panes 1, 2 and 4).
			case 1:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 628;
					rect.bottom = 472;
					break;
				case 1:
					rect.left = 644;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 644;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 628;
					break;
				case 3:
					rect.left = 16;
					rect.top = 488;
					rect.right = 628;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 644;
					rect.top = 644;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// The left half holds three stacked thirds (panes 0 to 2), and the right half holds
			// two squares (panes 3 and 4).
			case 2:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 472;
					rect.bottom = 314;
					break;
				case 1:
					rect.left = 16;
					rect.top = 330;
					rect.right = 472;
					rect.bottom = 628;
					break;
				case 2:
					rect.left = 16;
					rect.top = 644;
					rect.right = 472;
					rect.bottom = 944;
					break;
				case 3:
					rect.left = 488;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 472;
					break;
				case 4:
					rect.left = 488;
					rect.top = 488;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// Two halves on top, a full-width middle band (330–628) and two halves at the bottom.
			// Position 3 is the bottom right and 4 the bottom left, so index order differs from
			// reading order here.
			case 3:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 472;
					rect.bottom = 314;
					break;
				case 1:
					rect.left = 488;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 16;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 628;
					break;
				case 3:
					rect.left = 488;
					rect.top = 644;
					rect.right = 944;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 16;
					rect.top = 644;
					rect.right = 472;
					rect.bottom = 944;
					break;
				}
				break;
			// Two squares across the top half, over three equal columns in the bottom half.
			case 4:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 472;
					rect.bottom = 472;
					break;
				case 1:
					rect.left = 488;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 472;
					break;
				case 2:
					rect.left = 16;
					rect.top = 488;
					rect.right = 314;
					rect.bottom = 944;
					break;
				case 3:
					rect.left = 330;
					rect.top = 488;
					rect.right = 628;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 644;
					rect.top = 488;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			}
			return fitToFrame(rect, frame);
		}
	}

	private static class SixPaneLayout extends BaseLayout {
		public int getPaneCount() {
			return 6;
		}

		public Rect getRect(int position, Rect frame, int fillPolicy) {
			Rect rect = new Rect();
			switch (fillPolicy) {
			// Pane 0 spans 16–474 by 16–634. Panes 1 and 2 split the top right at 714/730, above
			// pane 3. The bottom band 650–944 splits unevenly at 234/250 into panes 4 and 5.
			case 0:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 474;
					rect.bottom = 634;
					break;
				case 1:
					rect.left = 490;
					rect.top = 16;
					rect.right = 714;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 730;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 3:
					rect.left = 490;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 634;
					break;
				case 4:
					rect.left = 16;
					rect.top = 650;
					rect.right = 234;
					rect.bottom = 944;
					break;
				case 5:
					rect.left = 250;
					rect.top = 650;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// The top half holds two quarter-width panes and then a half; the bottom half holds a
			// half and then two quarter-width panes. The splits fall at 236/252 and 708/724.
			case 1:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 236;
					rect.bottom = 472;
					break;
				case 1:
					rect.left = 252;
					rect.top = 16;
					rect.right = 472;
					rect.bottom = 472;
					break;
				case 2:
					rect.left = 488;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 472;
					break;
				case 3:
					rect.left = 16;
					rect.top = 488;
					rect.right = 472;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 488;
					rect.top = 488;
					rect.right = 708;
					rect.bottom = 944;
					break;
				case 5:
					rect.left = 724;
					rect.top = 488;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// Three bands in thirds. The top and bottom bands split at 628/644, and the middle
			// band at 236/252.
			case 2:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 628;
					rect.bottom = 314;
					break;
				case 1:
					rect.left = 644;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 16;
					rect.top = 330;
					rect.right = 236;
					rect.bottom = 628;
					break;
				case 3:
					rect.left = 252;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 628;
					break;
				case 4:
					rect.left = 16;
					rect.top = 644;
					rect.right = 628;
					rect.bottom = 944;
					break;
				case 5:
					rect.left = 644;
					rect.top = 644;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// The top third holds a quarter, a half and a quarter, split at 236/252 and 708/724.
			// The lower two thirds hold a half and two quarters.
			case 3:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 236;
					rect.bottom = 314;
					break;
				case 1:
					rect.left = 252;
					rect.top = 16;
					rect.right = 708;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 724;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 3:
					rect.left = 16;
					rect.top = 330;
					rect.right = 472;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 488;
					rect.top = 330;
					rect.right = 708;
					rect.bottom = 944;
					break;
				case 5:
					rect.left = 724;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// An equal grid of three columns by two rows, numbered row by row.
			case 4:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 314;
					rect.bottom = 472;
					break;
				case 1:
					rect.left = 330;
					rect.top = 16;
					rect.right = 628;
					rect.bottom = 472;
					break;
				case 2:
					rect.left = 644;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 472;
					break;
				case 3:
					rect.left = 16;
					rect.top = 488;
					rect.right = 314;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 330;
					rect.top = 488;
					rect.right = 628;
					rect.bottom = 944;
					break;
				case 5:
					rect.left = 644;
					rect.top = 488;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			}
			return fitToFrame(rect, frame);
		}
	}

	private static class SevenPaneLayout extends BaseLayout {
		public int getPaneCount() {
			return 7;
		}

		public Rect getRect(int position, Rect frame, int fillPolicy) {
			Rect rect = new Rect();
			switch (fillPolicy) {
			// Three columns split at 470/486 and 714/730. The left column has pane 0 over panes 3
			// and 4, the middle has pane 1 over the tall pane 5, and the right has pane 2 over
			// pane 6, so indices do not follow reading order.
			case 0:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 470;
					rect.bottom = 634;
					break;
				case 1:
					rect.left = 486;
					rect.top = 16;
					rect.right = 714;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 730;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 634;
					break;
				case 3:
					rect.left = 16;
					rect.top = 650;
					rect.right = 232;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 248;
					rect.top = 650;
					rect.right = 470;
					rect.bottom = 944;
					break;
				case 5:
					rect.left = 486;
					rect.top = 330;
					rect.right = 714;
					rect.bottom = 944;
					break;
				case 6:
					rect.left = 730;
					rect.top = 650;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// Three equal columns across the top half, over four quarter-width columns across the
			// bottom.
			case 1:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 314;
					rect.bottom = 472;
					break;
				case 1:
					rect.left = 330;
					rect.top = 16;
					rect.right = 628;
					rect.bottom = 472;
					break;
				case 2:
					rect.left = 644;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 472;
					break;
				case 3:
					rect.left = 16;
					rect.top = 488;
					rect.right = 236;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 252;
					rect.top = 488;
					rect.right = 472;
					rect.bottom = 944;
					break;
				case 5:
					rect.left = 488;
					rect.top = 488;
					rect.right = 708;
					rect.bottom = 944;
					break;
				case 6:
					rect.left = 724;
					rect.top = 488;
					rect.right = 944;
					rect.bottom = 944;

					break;
				}
				break;
			// Two halves across the top third. Below, the left half is a 2 by 2 grid of quarters,
			// numbered 2 and 4 across with 3 and 6 beneath, and pane 5 fills the right half.
			case 2:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 472;
					rect.bottom = 314;
					break;
				case 1:
					rect.left = 488;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 16;
					rect.top = 330;
					rect.right = 236;
					rect.bottom = 628;
					break;
				case 3:
					rect.left = 16;
					rect.top = 644;
					rect.right = 236;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 252;
					rect.top = 330;
					rect.right = 472;
					rect.bottom = 628;
					break;
				case 5:
					rect.left = 488;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 944;
					break;
				case 6:
					rect.left = 252;
					rect.top = 644;
					rect.right = 472;
					rect.bottom = 944;
					break;
				}
				break;
			// Three equal columns. The first two split into halves (pane 0 over 3, pane 1 over 4),
			// and the third splits into thirds (panes 2, 5 and 6).
			case 3:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 314;
					rect.bottom = 472;
					break;
				case 1:
					rect.left = 330;
					rect.top = 16;
					rect.right = 628;
					rect.bottom = 472;
					break;
				case 2:
					rect.left = 644;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 3:
					rect.left = 16;
					rect.top = 488;
					rect.right = 314;
					rect.bottom = 944;
					break;
				case 4:
					rect.left = 330;
					rect.top = 488;
					rect.right = 628;
					rect.bottom = 944;
					break;
				case 5:
					rect.left = 644;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 628;
					break;
				case 6:
					rect.left = 644;
					rect.top = 644;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			// Three bands in thirds. The top band holds three equal columns; the middle and bottom
			// bands each split into a one-third pane and a two-thirds pane.
			case 4:
				switch (position) {
				case 0:
					rect.left = 16;
					rect.top = 16;
					rect.right = 314;
					rect.bottom = 314;
					break;
				case 1:
					rect.left = 330;
					rect.top = 16;
					rect.right = 628;
					rect.bottom = 314;
					break;
				case 2:
					rect.left = 644;
					rect.top = 16;
					rect.right = 944;
					rect.bottom = 314;
					break;
				case 3:
					rect.left = 16;
					rect.top = 330;
					rect.right = 314;
					rect.bottom = 628;
					break;
				case 4:
					rect.left = 330;
					rect.top = 330;
					rect.right = 944;
					rect.bottom = 628;
					break;
				case 5:
					rect.left = 16;
					rect.top = 644;
					rect.right = 314;
					rect.bottom = 944;
					break;
				case 6:
					rect.left = 330;
					rect.top = 644;
					rect.right = 944;
					rect.bottom = 944;
					break;
				}
				break;
			}
			return fitToFrame(rect, frame);
		}
	}
}
