/*
 * Places draggable handles over the interior edges between collage cells and turns drags on them
 * into offsets reported to an AdjustListener. showHandles collects each cell's edge rects, drops
 * those at the outer bounds, groups edges aligned within a tolerance, splits each group into runs
 * and merges each run into one line with one handle view, tagged with its index. lineRects, groups
 * and the handle tags share that index, and pairList ties each edge Rect to its cell and edge
 * number, so a touched handle can find the cells it moves. On release the committed offset is
 * applied to the stored lines, the listener is told, and handles are shown again; dismiss removes
 * them at once or after a scale-out animation.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import com.camera.util.WeakCallbackHandler;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import com.camera.anim.IntPair;
import milero.activity.R;

public class CollageAdjuster {

	/**
	 * Callbacks for one touch on a handle: onDragMove receives direction 1 (x) or 2 (y), the
	 * negated drag distance and the per-cell edge numbers, and returning true makes that offset
	 * the committed one that onDragEnd later receives.
	 */
	public interface AdjustListener {
		public void onDragStart();
		public boolean onDragMove(int direction, int offset, SparseArray<Integer> cellStates);
		public void onDragEnd(int direction, int offset, SparseArray<Integer> cellStates);
	}

	private PuzzleLayout container;
	private AdjustListener listener;
	/**
	 * Layout limits boxed as Integers: first is the width that x coordinates are checked against,
	 * second the height for y.
	 */
	private IntPair bounds;
	/**
	 * Tolerance in pixels; edge collection and run splitting use it plus margin4fgap, while run
	 * stretching and handle placement use it alone.
	 */
	private int margin;
	
	/**
	 * Ordered key/value list whose lookups compare keys by identity, not equals, so Rects with
	 * equal coordinates stay separate keys and a Rect shifted in place keeps its entry; put
	 * appends without replacing, get and remove use the first match.
	 */
	class PairList {
		private List l = new ArrayList();
		void put(Object obj1, Object obj2) {
			l.add(new IntPair(obj1, obj2));
		}
		Object remove(Object key) {
			for(IntPair p : (List<IntPair>) l) {
				if(p.first==key) {
					l.remove(p);
					return p.second;
				}
			}
			return null;
		}
		Object get(Object key) {
			for(IntPair p : (List<IntPair>) l) {
				if(p.first==key) {
					return p.second;
				}
			}
			return null;
		}
		boolean isEmpty() {
			return l.isEmpty();
		}
		void clear() {
			l.clear();
		}
	}

	/**
	 * Merged lines; entry i belongs to groups entry i and to the handle tagged i, and an empty
	 * list makes the next showHandles rebuild instead of refresh.
	 */
	private ArrayList lineRects;
	private ArrayList groups;
	/**
	 * Maps each collected cell edge Rect to cellIndex<<4|edgeNumber; read by mergeGroup, on touch
	 * down and in commitMove.
	 */
	private PairList pairList;
	private PairList linePairList = new PairList();
	private ArrayList handles = new ArrayList();
	/**
	 * Six handle images in the order showHandles adds them: the end image rotated 270, 0, 90 and
	 * 180 degrees, then the middle image at 90 and 0; addHandles picks them by index.
	 */
	private ArrayList bitmaps = new ArrayList(6);
	
	private int handleSize; //scalable to screen dpi 

	public boolean adjusting = false;
	
	private int activeIndex;
	private int offset;

	private int gapThreshold = 40; //handle size before density scaling
	private int margin4fgap = 4; //extra tolerance added to the margin
	
	
	public CollageAdjuster(PuzzleLayout container, IntPair bounds){
		this.container = container;
		this.bounds = bounds;
		this.pairList = new PairList();
		// Example: with density 2.0 each handle is 40 * 2 = 80 pixels square.
		this.handleSize = (int) (gapThreshold * ApplicationUtils.getDensity());
	}
	
	public void setListener(AdjustListener listener) {
		this.listener = listener;
	}
	
	public void setBounds(IntPair bound) {
		bounds = bound;
	}
	
	public void setMargin(int m) {
		margin = m;
	}
	
	public void release() {
		if(bitmaps!=null) {
			for(Object obj:bitmaps) {
				Bitmap b = (Bitmap)obj;
				b.recycle();
			}
			bitmaps.clear();
			bitmaps = null;
		}
		if(handles!=null) {
			removeHandles();
			handles = null;
		}
		if(pairList!=null) {
			pairList.clear();
			pairList = null;
		}
		if(linePairList!=null) {
			linePairList.clear();
			linePairList = null;
		}
		if(groups!=null) {
			groups.clear();
			groups = null;
		}
		if(lineRects!=null) {
			lineRects.clear();
			lineRects = null;
		}
		listener = null;
	}
	
	/**
	 * Empties the edge and line lists so the next showHandles takes the rebuild path; linePairList
	 * is cleared there. Does nothing while lineRects is still null.
	 */
	public void reset() { 
		if(lineRects!=null) {
			lineRects.clear();
			groups.clear();
			pairList.clear();
		}
	}
	
	public void showHandles(boolean anim) {
		// A single cell has no interior edge, so nothing is shown.
		if(container.getCellViewList().size()==1)
			return;
		
		// Removes current handles and cancels a pending delayed removal, so an earlier animated
		// dismiss cannot remove the handles added below.
		dismiss(false);
		
		if(bitmaps.isEmpty()) {
			Bitmap toplf = loadHandleBitmap(270);
			Bitmap top = loadHandleBitmap(0);
			Bitmap topRt = loadHandleBitmap(90);
			Bitmap rt = loadHandleBitmap(180);
			Bitmap verCtn = loadMiddleBitmap(90);
			Bitmap horCtn = loadMiddleBitmap(0);
			bitmaps.add(toplf);
			bitmaps.add(top);
			bitmaps.add(topRt);
			bitmaps.add(rt);
			bitmaps.add(verCtn);
			bitmaps.add(horCtn);
		}
		
		adjusting = true;
		if(lineRects==null)
			lineRects = new ArrayList();
		// Rebuilds the lines when lineRects is empty, otherwise only updates the extents of the
		// existing ones.
		computeLines(lineRects);
		addHandles(lineRects, anim);
	}
	//linePairList<rect, int(ulCell<<16|brCell)>
	private void computeLines(ArrayList _lines) {
		// Refresh path: each line keeps its position across, and its start and end are re-read
		// from the layout params of the cells stored as ul and br.
		if (_lines != null && !_lines.isEmpty()) {
			if(linePairList!=null&&!linePairList.isEmpty()) {
				List l1 = container.getCellViewList();
				if(l1!=null&&!l1.isEmpty()) {
					for(Object r : _lines) {
						Rect r1 = (Rect) r;
						Integer i = (Integer) linePairList.get(r);
				        if(i!=null) {
						    int ulCell = i.intValue()>>16&0xffff;
						    int brCell = i.intValue()&0xffff;
							if(ulCell<0||brCell<0)
								continue;
						    CollageCell ul = (CollageCell) l1.get(ulCell);
						    CollageCell br = (CollageCell) l1.get(brCell);
				            if(r1.height()==0) {
				            	r1.left = ((FrameLayout.LayoutParams)ul.getLayoutParams()).leftMargin;
				                FrameLayout.LayoutParams fls = (FrameLayout.LayoutParams)br.getLayoutParams();
				                r1.right = fls.leftMargin+fls.width;
				            } else {
				            	r1.top = ((FrameLayout.LayoutParams)ul.getLayoutParams()).topMargin;
				                FrameLayout.LayoutParams fls = (FrameLayout.LayoutParams)br.getLayoutParams();
				                r1.bottom = fls.topMargin+fls.height;
				            }
				        }
					}
				}
			}
		} else {
			// Rebuild path: collect cell edges, group aligned ones, split groups into runs and
			// merge each run into one line.
			_lines.clear();
			int margin = this.margin+margin4fgap;
			ArrayList vec = new ArrayList();
			ArrayList hec = new ArrayList();
			ArrayList<ArrayList> gvec = new ArrayList();
			List l = container.getCellViewList();
			int cellIndex = 0;
		    for(Object obj : l) {
		    	RotateRecordImageView rv = (RotateRecordImageView)obj;
		    	List ll = rv.getLines();
		    	// Edge numbers restart at 1 for each cell, so edge 3 of cell 2 is stored as 2<<4|3
		    	// = 35.
		    	int q=1;
		    	for(Object o : ll) {
		    		Rect r = (Rect)o;
		    		// cell index in the high bits, line number in the low four bits
		    		int qi = cellIndex<<4|q;
		    		q++;
		    		if(r.width()==0) {
		    			// Edges within the tolerance of the left or right bound are outer borders
		    			// and get no handle; horizontal edges are filtered the same way against
		    			// top and bottom.
		    			if(r.left<=margin)
		    				continue;
		    			if(r.right>=(((Integer)bounds.first)-margin))
		    				continue;
		    			// Two cells sharing an edge give equal Rects; the later one moves one
		    			// pixel along its own length, so later equals checks tell them apart while
		    			// its position across the line is unchanged.
		    			if(vec.contains(r)) {
		    				r.top++;
		    				r.bottom++;
		    				vec.add(r);
		    			} else vec.add(r);
		    		} else {
		    			if(r.height()==0) {
		    				if(r.top<=margin)
		    					continue;
		    				if(r.bottom>=(((Integer)bounds.second)-margin))
		    					continue;
		    				if(hec.contains(r)) {
		    					r.left++;
		    					r.right++;
		    					hec.add(r);
		    				} else {
		    					hec.add(r);
		    				}
		    			}
		    		}
		    		pairList.put(r, (Integer)qi);
		    	}
		    	cellIndex++;
		    }
			// Only edges aligned with at least one other edge are added to a group, so an edge
			// without an aligned partner gets no handle.
			for(Object r:vec) {
				Rect r1 = (Rect)r;
				if(r1.left<margin) continue;
				if(r1.right>((Integer)bounds.first)-margin) continue;
				for(Object o:vec) {
					Rect r2 = (Rect)o;
					if(!r1.equals(r2)) {
						if(isAligned(r1, r2, margin))
							addToGroup(gvec, r2, margin);
					}
				}
			}
			for(Object r:hec) {
				Rect r1 = (Rect)r;
				if(r1.top<margin) continue;
				if(r1.bottom>(((Integer)bounds.second)-margin)) continue;
				for(Object o:hec) {
					Rect r2 = (Rect)o;
					if(!r1.equals(r2)) {
						if(isAligned(r1, r2, margin))
							addToGroup(gvec, r2, margin);
					}
				}
			}
			// Merged lines keep the order of the runs, which keeps handle tags valid as indices
			// into groups.
			groups = flattenGroups(gvec);
			linePairList.clear();
			ArrayList groupLines = mergeGroupRects(groups);
			_lines.addAll(groupLines);
			gvec.clear();
		}
	}
	
	private void addHandles(ArrayList lines, boolean anim) {
		
		IntPair loc = null;
		int margin = this.margin;
		if(lines!=null) {
			// Inset of end handles from the layout edge, doubled on screens larger than five
			// inches.
			int o = 10;
			if(ApplicationUtils.getScreenDiagonalInches() > 5f)
				o = 20;
			int index = 0;
			for(Object r:lines) {
				Rect line = (Rect)r;
				if(line.width() == 0) {
					int x = line.left;
					// A line starting near the top gets an end handle at the top; otherwise its
					// bottom decides: near the bottom edge it gets an end handle there, else a
					// middle handle at its centre.
					int y;
					if(line.top<margin)
						y = line.top;
					else y = line.bottom;
					int img;
					if(y>= ((Integer)bounds.second) - margin) {
						img = 3;
						y = ((Integer)bounds.second) - o;
					} else if(y<=margin) {
						img = 1;
						y = o;
					} else {
						img = 5;
						y = (line.top+line.bottom)/2;
					}
					loc = new IntPair(x, y);
					// The last argument is the line kind, 1 for vertical and 2 for horizontal,
					// which computeAnimPivot reads as changeDirection.
					LocatedImageView iv = new LocatedImageView(container.getContext(), loc, 1);
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					iv.setImageBitmap((Bitmap)bitmaps.get(img));
					FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(handleSize, handleSize);
					lps.gravity = Gravity.TOP;
					lps.leftMargin = x-handleSize/2;
					lps.topMargin = y-handleSize/2;
					addHandleView(iv, lps, anim);
					iv.setOnTouchListener(touchListener);
					handles.add(iv);
					// The tag is the line's index in lines and is parsed back in onTouch to find
					// the group.
					iv.setTag(index);
				} else if(line.height() == 0) {
					int x;
					int y = line.top;
					if(line.left<margin)
						x = line.left;
					else x = line.right;
					int img;
					if(x>=((Integer)bounds.first)-margin) {
						img = 2;
						x = ((Integer)bounds.first) - o;
					} else if(x<=margin) {
						img = 0;
						x = o;
					} else {
						img = 4;
						x = (line.left+line.right)/2;
					}
					loc = new IntPair(x, y);
					LocatedImageView iv = new LocatedImageView(container.getContext(), loc, 2);
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					iv.setImageBitmap((Bitmap)bitmaps.get(img));
					FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(handleSize, handleSize);
					lps.gravity = Gravity.TOP;
					lps.leftMargin = x-handleSize/2;
					lps.topMargin = y-handleSize/2;
					addHandleView(iv, lps, anim);
					iv.setOnTouchListener(touchListener);
					handles.add(iv);
					iv.setTag(index);
				}
				index++;
			}
		}
	}
	
	/**
	 * Decodes the end handle image, doubles it on screens over five inches, then rotates it; an
	 * intermediate bitmap is recycled only when a different new one was returned.
	 */
	private Bitmap loadHandleBitmap(int degrees) {
		Bitmap orginBm = BitmapFactory.decodeResource(container.getContext().getResources(), R.drawable.collage_cell_adjust);
		Bitmap discoverBm = null;
		if(ApplicationUtils.getScreenDiagonalInches() > 5f) {
			discoverBm = Bitmap.createScaledBitmap(orginBm, orginBm.getWidth()*2, orginBm.getHeight()*2, true);
			if(discoverBm!=null&&discoverBm!=orginBm)
				orginBm.recycle();
			else discoverBm = orginBm;
		} else discoverBm = orginBm;
		Bitmap newBm = null;
		if(discoverBm!=null) {
			newBm = BitmapUtils.rotateAndFlip(discoverBm, degrees, 0);
			if ((newBm != null && newBm != discoverBm)) {
				discoverBm.recycle();
				return newBm;
			}
		}
		return discoverBm;
	}
	
	/**
	 * Like loadHandleBitmap, but the large screen path scales twice, so a 20 pixel side becomes
	 * 80.
	 */
	private Bitmap loadMiddleBitmap(int degrees) {
		Bitmap orginBm = BitmapFactory.decodeResource(container.getContext().getResources(), R.drawable.collage_cell_adjust_middle);
		Bitmap discoverBm = orginBm;
		if(ApplicationUtils.getScreenDiagonalInches() > 5f) {
			Bitmap beforeBounded = BitmapUtils.scaleFill(orginBm, orginBm.getWidth()*2, orginBm.getHeight()*2);
			if(beforeBounded!=null&&beforeBounded!=orginBm)
				orginBm.recycle();
			else beforeBounded = orginBm;
			discoverBm = Bitmap.createScaledBitmap(beforeBounded, beforeBounded.getWidth()*2, beforeBounded.getHeight()*2, true);
			if(discoverBm!=null&&discoverBm!=beforeBounded)
				beforeBounded.recycle();
			else discoverBm = beforeBounded;
		}
		Bitmap newBm = null;
		if(discoverBm!=null) {
			newBm = BitmapUtils.rotateAndFlip(discoverBm, degrees, 0);
			if ((newBm != null && newBm != discoverBm)) {
				discoverBm.recycle();
				return newBm;
			}
		}
		return discoverBm;
	}
	
	/**
	 * True when r1 has zero width and the two lefts differ by less than margin, or both have zero
	 * height and the two tops differ by less than margin.
	 */
	private boolean isAligned(Rect r1, Rect r2, int margin) {
		if((r1.width()==0&&r1.width()==0&&Math.abs(r1.left-r2.left)<margin)||(r1.height()==0&&r2.height()==0&&Math.abs(r1.top-r2.top)<margin))
			return true;
		else return false;
	}
	
	//line aligns in group
	private void addToGroup(ArrayList gvec, Rect r, int margin) {
		// A group is compared through its first Rect only: with margin 10 and a group starting at
		// x 300, an edge at 305 joins it but one at 312 starts a new group.
		int affiliate = -1;
		for(int i = 0;i<gvec.size();i++) {
			ArrayList groups = (ArrayList)gvec.get(i);
			Rect fst = (Rect)groups.get(0);
			if(isAligned(r, fst, margin)) {
				affiliate = i;
				break;
			}
		}
		if(affiliate!=-1) {
			ArrayList group = (ArrayList)gvec.get(affiliate);
			if(!group.contains(r))
				group.add(r);
		} else {
			ArrayList<Rect> newGroup = new ArrayList<Rect>();
			newGroup.add(r);
			gvec.add(newGroup);
		}
		
	}
	//aligned groups split into separate runs
	private ArrayList flattenGroups(ArrayList groups) {
		ArrayList<ArrayList> gvec = new ArrayList();
		for(Object group:groups) {
			ArrayList<ArrayList> vec = groupLines((ArrayList)group);
			for(int i = 0;i<vec.size();i++) {
				gvec.add(vec.get(i));
			}
		}
		return gvec;
	}
	
	private ArrayList mergeGroupRects(ArrayList<ArrayList> groups) {
		ArrayList<Rect> merged = new ArrayList();
		for(Object group : groups) {
			Rect r1 = mergeGroup((ArrayList)group);
			merged.add(r1);
		}
		return merged;
	}
	
	//ul: cell at the start of the merged line, br: cell at its end
	private Rect mergeGroup(ArrayList group) {
		// The first Rect sets the axis, the starting extent and both end cells; its cell index is
		// bits 4 and up of its pairList value, or -1 without one.
		Rect first = (Rect)group.get(0);
		Integer info = (Integer) pairList.get(first);
		int br;
		if(info==null)
			br = -1;
		else br = info.intValue()>>4;
		
		int dir = 0;
		if(first.width()==0)
			dir = 2;
		else dir = 1;
		
		int lo, start, end;
		if(dir==1) {
			lo = first.top;
			start = first.left;
			end = first.right;
		} else {
			lo = first.left;
			start = first.top;
			end = first.bottom;
		}
		int hi = lo;
		int ul = br;
		
		// ul changes when a Rect starts earlier than all before it and br when one ends later; lo
		// and hi track the smallest and largest position across the line.
		for(int k=1;k<group.size();k++) {
			Rect r = (Rect)group.get(k);
			info = (Integer) pairList.get(r);
			int cell;
			if(info==null)
				cell = -1;
			else cell = info.intValue()>>4;
			if(dir==1) {
				if(lo>r.top) lo = r.top;
				if(hi<r.top) hi = r.top;
				if(start>r.left) {
					start = r.left;
					ul = cell;
				}
				if(end<r.right) end = r.right;
				else cell = br;
			} else {
				if(lo>r.left) lo = r.left;
				if(hi<r.left) hi = r.left;
				if(start>r.top) {
					start = r.top;
					ul = cell;
				}
				if(end<r.bottom) end = r.bottom;
				else cell = br;
			}
			br = cell;
		}
		Rect lineRect;
		if(dir==1) {
			// Example: horizontal edges (0,600)-(500,600) of cell 0 and (500,604)-(1000,604) of
			// cell 2 give a line from 0 to 1000 at y 602, stored with 0<<16|2 = 2.
			int mid = (lo+hi)/2;
			lineRect = new Rect(start, mid, end, mid);
		} else {
			int mid = (lo+hi)/2;
			lineRect = new Rect(mid, start, mid, end);
		}
		int intpart = ul<<16|br;
		linePairList.put(lineRect, (Integer)intpart);
		return lineRect;
	}
	
	private ArrayList groupLines(ArrayList vec) {
		ArrayList groups = new ArrayList();
		ArrayList vec1 = new ArrayList();
		ArrayList vec2 = new ArrayList();
		// hd starts as a copy of the first Rect and is stretched along its axis, in one pass in
		// list order, by each Rect overlapping it or within margin of its ends.
		Rect hd = new Rect((Rect)vec.get(0));
		
		for(Object o : vec) {
			Rect r = (Rect)o;
			if(hd.width()==0) {
				// This loop runs before the local margin below is declared, so it uses the field
				// margin without margin4fgap.
				if(r.top<hd.top&&(hd.top-r.bottom<=margin))
					hd.top = r.top;
				if(r.bottom>hd.bottom&&(r.top-hd.bottom<=margin))
					hd.bottom = r.bottom;
			} else {
				if(hd.height()==0) {
					if(r.left<hd.left&&(hd.left-r.right<=margin))
						hd.left = r.left;
					if(r.right>hd.right&&(r.left-hd.right<=margin))
						hd.right = r.right;
				}
			}
		}
		
		int margin = this.margin+margin4fgap;
		
		// A Rect farther than the tolerance from hd goes to the second run unless it overlaps one
		// already in the first. Example with field margin 6: vertical edges 0-400, 400-800 and
		// 900-1200 stretch hd to 0-800, and the third lands in the second run.
		for(Object o : vec) {
			Rect r = (Rect)o;
			if(r.equals(hd)) { 
				vec1.add(r);
				continue;
			}
			if(hd.width()==0) {
				if((hd.top>r.bottom&&hd.top-r.bottom>margin)||(r.top>hd.bottom&&r.top-hd.bottom>margin)) {
					boolean o1 = false;
					for(Object fo:vec1) {
						Rect fs = (Rect) fo;
						if((r.top>fs.top&&r.top<fs.bottom)||(fs.top>r.top&&fs.top<r.bottom))
							o1 = true;
					}
					if(o1) vec1.add(r);
					else vec2.add(r);
				} else vec1.add(r);
			} else {
				if(hd.height()==0) {
					if((hd.left>r.right&&hd.left-r.right>margin)||(r.left>hd.right&&r.left-hd.right>margin)) {
						boolean o1 = false;
						for(Object fo:vec1) {
							Rect fs = (Rect) fo;
							if((r.left>fs.left&&r.left<fs.right)||(fs.left>r.left&&fs.left<r.right))
								o1 = true;
						}
						if(o1) vec1.add(r);
						else vec2.add(r);
					} else vec1.add(r);
				}
			}
		}
		
		// Returns at most two runs; every distant Rect shares the second.
		groups.add(vec1);
		if(!vec2.isEmpty()) groups.add(vec2);
		
		return groups;
	}
	
	private long animDuration = (long) 200;
	
	/**
	 * Cancelling the pending removal first means only the latest animated dismiss has one
	 * scheduled.
	 */
	public void dismiss(boolean anim) {
		handler.removeMessages(0);
		selectedIndices.clear();
		adjusting = false;
		if(anim) {
			if(handles!=null) 
				animateOutAll(); 
		} else removeHandles();
	}
	
	private void animateOut(LocatedImageView v) {
		IntPair pt = computeAnimPivot(v);
		// Shrinks the handle to nothing about the pivot from computeAnimPivot; fill-after keeps it
		// hidden until the delayed removal takes it out.
		Animation out = new ScaleAnimation(1f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, ((Float)pt.first).floatValue(), Animation.RELATIVE_TO_SELF, ((Float)pt.second).floatValue());
		out.setDuration(animDuration);
		out.setFillAfter(true);
		v.startAnimation(out);
	}
	
	/**
	 * Pivot is the centre except along the line: a vertical line's handle shrinks toward its
	 * bottom when near the bottom edge, else its top, and a horizontal one toward right or left.
	 * Example: margin 8 on a 5.5 inch screen gives ox 11, so near means within 22 pixels.
	 */
	private IntPair computeAnimPivot(LocatedImageView v) {
		float px = 0.5f, py = 0.5f;
		int ox = (int) (margin*ApplicationUtils.getScreenDiagonalInches()/4);
		
		if(v.changeDirection==1) {
			if(((Integer)v.location.second)>(((Integer)bounds.second)-(ox*2)))
				py = 1f;
			else py = 0.0f;
		} else if(v.changeDirection==2) {
			if(((Integer)v.location.first)>((Integer)bounds.first)-(ox*2))
				px = 1f;
			else px = 0.0f;
		}
		
		IntPair pt = new IntPair(px, py);
		return pt;
	}
	
	private Handler.Callback handlerCallback =  new Handler.Callback() {
		 @Override
		public boolean handleMessage(Message msg) {
			removeHandles();
			return true;
		}
	};
	private Handler handler = new WeakCallbackHandler(handlerCallback);
	
	private void addHandleView(LocatedImageView iv, FrameLayout.LayoutParams lps, boolean anim) {
		container.addView(iv, lps);
	}
	
	private void animateOutAll() {
		for(Object o : handles) {
			LocatedImageView iv = (LocatedImageView)o;
			animateOut(iv);
		}
		handler.sendEmptyMessageDelayed(0, animDuration);
	}
	
	private void removeHandles() { 
		if(handles!=null) {
			for(Object o : handles) {
				LocatedImageView iv = (LocatedImageView) o;
				// Clears each view's image before detaching it; the bitmaps stay in the list for
				// the next showHandles.
				iv.setImageDrawable(null);
				container.removeView(iv);
			}
			handles.clear();
		}
	}

	

	private float downX = 0.0f;
	private float downY = 0.0f;
	
	private float downRawX = 0.0f;
	private float downRawY = 0.0f;

	/**
	 * Last offset the listener accepted; commitMove applies it and onDragEnd reports it.
	 */
	private int committedOffset;

	public ArrayList getSelectedIndices() {
		return selectedIndices;
	}
	
	/**
	 * rawOffset is the total drag since touch down, stored negated in offset; finegrained is the
	 * step in the handle's own coordinates, added to its margin so the handle follows the finger.
	 */
	private void moveHandle(View v, int rawOffset, int finegrained) {
		FrameLayout.LayoutParams fs = (FrameLayout.LayoutParams) v.getLayoutParams();
		if(dragging) {
			offset = -rawOffset;
			if(direction==1) {
				fs.leftMargin += finegrained;
			} else if(direction==2) {
				fs.topMargin += finegrained;
			}
			if(listener!=null) {
				boolean ret = listener.onDragMove(direction, offset, this.cellStates);
				if(ret)
					committedOffset = offset;
			}
		} else {
			// When not dragging, the handle moves only as the drag shrinks back toward its start,
			// and dragging resumes once the listener accepts. Example: offset -30 and rawOffset 20
			// give offset -20.
			if(Math.abs(offset)>Math.abs(rawOffset)) {
				offset = -rawOffset;
				if(direction==1) {
					fs.leftMargin += finegrained;
				} else if(direction==2) {
					fs.topMargin += finegrained;
				}
				if(listener!=null) {
					boolean ret = listener.onDragMove(direction, offset, this.cellStates);
					if(ret) {
						dragging = true;
						committedOffset = offset;
					}
				}
			}
		}
	}
	
	private int direction = 1; //horizontal, vertical
	private SparseArray<Integer> cellStates = new SparseArray<Integer>(); //cell index -> number of its dragged line, 0 when untouched
	
	private boolean dragging = false;
	private boolean touchActive = false;
	
	private ArrayList selectedIndices = new ArrayList();
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			activeIndex = Integer.parseInt(v.getTag().toString());
			ArrayList group = (ArrayList)groups.get(activeIndex);
			switch(action) {
			case MotionEvent.ACTION_DOWN:
				if(listener!=null) {
					listener.onDragStart();
				}
				touchActive = true;
				dragging = true;
				committedOffset = offset = 0;
				downX = event.getX();
				downY = event.getY();
				downRawX = event.getRawX();
				downRawY = event.getRawY();
				// Each cell starts at 0, then each cell of the touched group gets the number of
				// its edge in that group.
				for(int ii = 0;ii<container.getCellViewList().size();ii++) {
					cellStates.put(ii, 0);
				}
				selectedIndices.clear();
				for(Object o : group) {
					Rect r = (Rect)o;
					// Only four bits of the cell index are kept, so decoding holds for cells 0 to
					// 15; stored 35 gives cell 2, edge 3.
					int cellv = (Integer) pairList.get(r);
					int cellvr = cellv>>4&0xf;
				    int cellStateId = cellv&0xf;
				    
				    selectedIndices.add(cellvr);
				    cellStates.put(cellvr, cellStateId);
				    
				    // Edges numbered 1 or 3 move along x, any other along y; the group's last
				    // member decides.
				    if(!(cellStateId==1||cellStateId==3)) {
				    	direction = 2;
				    } else direction = 1;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int rawOffset = 0;
				int finegrained = 0;
				// Raw coordinates are screen based and give the total drag; view coordinates move
				// with the handle and give the step since its last move.
				int rawDx = (int) (event.getRawX()-downRawX);
				int rawDy = (int) (event.getRawY()-downRawY);
				int evok = (int) (event.getX() - downX);
				int evoy = (int)(event.getY()-downY);
				if(direction==1) {
					rawOffset = rawDx;
					finegrained = evok;
				} else if(direction==2) {
					rawOffset = rawDy;
					finegrained = evoy;
				}
				moveHandle(v, rawOffset, finegrained);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Removing the handle while its up is handled sends it a cancel: a touch ends once.
				if(!touchActive)
					break;
				touchActive = false;
				// The offset is applied to the stored lines before the listener and the next
				// showHandles read them.
				commitMove();
				if(listener!=null) {
					listener.onDragEnd(direction, committedOffset, cellStates);
				}
				// With lineRects non-empty this takes the refresh path, re-reading each line's
				// extent from the cell layout params.
				if(adjusting)
					showHandles(false);
				dragging = false;
				break;
			default:
				break;
			}
			return true;
		}
	};
	
	public void setDragging(boolean drag) {
		dragging = drag;
	}
	
	/**
	 * Shifts the active line and its member edges by the negated committed offset: a 30 pixel drag
	 * to the right gives committedOffset -30 and moves them 30 to the right.
	 */
	private void commitMove() {
		ArrayList ve = (ArrayList)groups.get(activeIndex);
		Rect rect = (Rect)lineRects.get(activeIndex);
		if(direction==1) {
			rect.left -= committedOffset;
			rect.right -= committedOffset;
		} else if(direction==2) {
			rect.top -= committedOffset;
			rect.bottom -= committedOffset;
		}
		ArrayList vec = new ArrayList();
		for(Object o : ve) {
			Rect r = (Rect)o;
			// Each member's entry is taken out and put back with the same value; identity keys
			// keep lookups pointing at the moved Rect.
			vec.add(((Integer)pairList.remove(r)).intValue());
			if (direction == 1) {
				r.left -= committedOffset;
				r.right -= committedOffset;
			} else if (direction == 2) {
				r.top -= committedOffset;
				r.bottom -= committedOffset;
			}
		}
		for(int iii = 0;iii<ve.size();iii++) {
			Rect r = (Rect)ve.get(iii);
			int info = (Integer)vec.get(iii);
			pairList.put(r, info);
		}
	}

}
