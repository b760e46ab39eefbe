/*
 * Stand-in for the app's analytics service: the labels of the grid capture events. Each array is
 * in the order of the grid types the capture code lists beside its use.
 */
package com.analytics;

public interface AnalyticsConstant {

	String[] PARAM_STRIP_GD = { "strip_1x2", "strip_2x1", "strip_1x3", "strip_3x1", "strip_art_8", "strip_1x4",
			"strip_4x1", "strip_art_1", "strip_art_2", "strip_art_9", "strip_art_4", "strip_art_5", "strip_art_7",
			"strip_art_10", "strip_art_3", "strip_art_6", "strip_art_11", "strip_art_12", "strip_art_13",
			"strip_art_14" };

	String[] PARAM_4X3_GD = { "4x3_1x2", "4x3_2x1", "4x3_1x3", "4x3_3x1", "4x3_2x2", "4x3_4x1", "4x3_1x4",
			"4x3_3x3" };

	String[] PARAM_1X1_GD = { "1x1_1x2", "1x1_2x1", "1x1_1x3", "1x1_3x1", "1x1_2x2", "1x1_4x1", "1x1_1x4",
			"1x1_3x3" };
}
