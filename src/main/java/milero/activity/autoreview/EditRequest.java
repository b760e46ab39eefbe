/*
 * Holds one edit step for the edit queue and the preview: a mode and a value, plus an optional
 * filter and the integer arrays that some effects read.
 */
package milero.activity.autoreview;

import com.alletro.filter.PassThroughFilter;

public class EditRequest {
	public int mode;
	public int value;
	public PassThroughFilter effect;
	public int[] levels;
	public int[] offsets;
	public int[] bounds;

	public EditRequest(int m, int v) {
		this.mode = m;
		this.value = v;
	}

	public EditRequest(PassThroughFilter e, int m, int v, int[] l,
			int[] o, int[] b) {
		this.effect = e;
		this.mode = m;
		this.value = v;
		this.levels = l;
		this.offsets = o;
		this.bounds = b;
	}

	/**
	 * Shallow copy: the filter and all three arrays stay shared with ref.
	 */
	public EditRequest(EditRequest ref) {
		this.effect = ref.effect;
		this.mode = ref.mode;
		this.value = ref.value;
		this.levels = ref.levels;
		this.offsets = ref.offsets;
		this.bounds = ref.bounds;
	}
}
