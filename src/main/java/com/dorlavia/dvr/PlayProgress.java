/*
 * Draws a horizontal playback timeline for a list of DownLoadModel entries: a tick ruler, labels
 * cut from each entry's file name, a translucent band right of a cursor, and a marker bitmap
 * centered on that cursor. The cursor is scaleOffset, a pixel position from 0 to viewWidth on the
 * ruler. setScaleChange maps the cursor to curPosition, the entry index, and setCurPosition maps
 * back through syncScaleToPosition. In normal mode the whole list is spread over the ruler and
 * labelled by markers from buildMarks; otherwise the ruler pages through visibleCount entries from
 * startIndex, one per tick. setInfoList must run before the first draw, because drawScale reads
 * the list, and the first draw fixes the layout sizes.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class PlayProgress extends View {

	public PlayProgress(Context context) {
		super(context);
	}

	public PlayProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Starts from the display width until the first draw takes the view's own width. The other
		// constructors leave it at 0 until then.
		viewWidth = manager.getDefaultDisplay().getWidth();
	}

	public PlayProgress(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Ruler width in pixels; after the first draw it excludes horizontalPadding on both sides, and
	 * ruler x values get that padding added when drawn.
	 */
	protected int viewWidth;
	protected int viewHeight;
	
	protected int tickWidth; //刻度尺间距
	protected int rulerUnit; //刻度尺单位大小
	protected int scaleOffset; //刻度尺偏移位置
	
	/**
	 * Lets initLayout run only once, on the first draw, when getWidth and getHeight are known.
	 */
	private boolean sizeReady = false;	

	/**
	 * Index of the last entry: setInfoList and setCurPosition set it to size-1, while
	 * setTotalCount stores its argument unchanged.
	 */
	private int maxIndex;	
	private ArrayList<DownLoadModel> infoList = null;
	//记录当前播放的序号
	private int curPosition = 0;
	private boolean normalDraw = true;	
	
	/**
	 * First entry shown at the ruler's left end in paged (non-normal) mode.
	 */
	private int startIndex = 0;
	private int visibleCount = 0;
	/**
	 * Label key to x position on the ruler; iteration follows string order of keys, and a repeated
	 * key keeps only its latest position.
	 */
	private TreeMap<String, Integer> markers = new TreeMap<String, Integer>();
	/**
	 * Half the drawn width of the marker bitmap, reserved on both sides so the bitmap centered on
	 * the cursor fits at either end.
	 */
	private int horizontalPadding = 0;
	private Bitmap markBitmap = null;
	private int labelGap = 120; // minimum pixel gap between day labels to avoid overlap
	private float lastLabelEnd = 0f; // pixel position (relative) where the last label ends
	private boolean labelAtEdge = false; // ensure at most one label at right edge
	/**
	 * Last pointer x seen, used to turn each touch event into a pixel delta.
	 */
	private int lastTouchX = 0;
	
	/* 画笔 */
    private Paint paint = new Paint();	
	
	/**
	 * 绘制界面
	 */
	@Override
	protected void onDraw(Canvas canvas) {		
		//初始化成员变量
		if (false == sizeReady) {
			initLayout();
			sizeReady = true;
		}
		
		//设置画笔颜色
		this.paint.setColor(Color.GRAY);
		//抗锯齿
		this.paint.setAntiAlias(true);
		//抖动
		this.paint.setDither(true);
		//填充
		this.paint.setStyle(Paint.Style.FILL);
		//对齐方式
		this.paint.setTextAlign(Paint.Align.LEFT);
		//绘制刻度尺
		drawScale(canvas, this.paint);
		//绘制视频进度条
		drawIndicator(canvas, this.paint);
		//父类OnDraw
		super.onDraw(canvas);
	}
	
	/**
	 * 初始化成员变量
	 */
	private void initLayout() {		
		//刻度尺间距
		this.tickWidth = 40;
		
		//实际长度
		this.viewWidth = this.getWidth();
		this.viewHeight = this.getHeight();
		
		//刻度尺单位大小，分四份
		this.rulerUnit = this.viewHeight / 4 - 2;
		
		// Decoded before the padding below, which depends on its aspect ratio.
		markBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mark);
		
		// Half the bitmap width when scaled to height rulerUnit*4: height 100 gives rulerUnit 23,
		// so a 20x60 bitmap gives 20*92/60 = 30, halved to 15, and viewWidth loses 30.
		horizontalPadding = markBitmap.getWidth()*rulerUnit*4/markBitmap.getHeight()/2;
		viewWidth -= horizontalPadding*2;
		
		//刻度尺偏移位置
		this.scaleOffset = viewWidth;		
		
		// Whole ticks on the ruler, e.g. 10 for 400 pixels at 40.
		visibleCount = viewWidth/tickWidth;
	}	
	
	/**
	 * 绘制刻度尺
	 */
	protected void drawScale(Canvas canvas, Paint paint) {
		//最大显示刻度尺个数
		int maxTickCount = viewWidth / tickWidth;
		//刻度大小
		paint.setTextSize(this.rulerUnit);
		paint.setColor(Color.BLACK);
		
		// Draws maxTickCount+1 lines so both ends get a tick: 400/40 gives 11 lines, long ones
		// (rulerUnit to 3*rulerUnit) at i = 0, 5 and 10, short ones from 2*rulerUnit.
		int i = 0;
		//绘制刻度尺
		for (i = 0; i <= maxTickCount; i++) {
			//每隔5个刻度绘制长刻度
			if (0 == i % 5){
				canvas.drawLine(tickWidth * i + horizontalPadding, rulerUnit, tickWidth * i + horizontalPadding, rulerUnit * 3, paint);					
			} else {
				canvas.drawLine(tickWidth * i + horizontalPadding, rulerUnit*2, tickWidth * i + horizontalPadding, rulerUnit*3, paint);
			}
		}
		
		// Throws if setInfoList has not been called yet.
		if(infoList.size() > 0){
			if(normalDraw){
				if(markers.size() > 0)
				{
					// In key order, a marker left of viewWidth-labelGap draws at its own x; one
					// further right is pushed to the edge only if it clears the last label by
					// labelGap and no edge label exists. With width 400 and gap 120, a marker at
					// 250 ends at 370, so one at 350 is skipped. lastLabelEnd and labelAtEdge keep
					// their values between draws.
					for (Map.Entry<String, Integer> entry : markers.entrySet()) {
						Object strTemp = entry.getKey();
						float updateTemp = entry.getValue().intValue();
						// ensure labels do not overlap
						if(updateTemp < viewWidth - labelGap){
							canvas.drawText(String.valueOf(strTemp), horizontalPadding + updateTemp, viewHeight-5, paint);
							lastLabelEnd = updateTemp + labelGap;
							labelAtEdge = false;
						} else if(viewWidth - lastLabelEnd >= labelGap && !labelAtEdge){
							float edgeX = viewWidth - labelGap;
							canvas.drawText(String.valueOf(strTemp), edgeX, viewHeight-5, paint);
							lastLabelEnd = edgeX + labelGap;
							labelAtEdge = true;
						}
					}
				}
			} else {				
				// A full page labels every third tick with entry startIndex+i, e.g. ticks 0 and 3
				// of 6.
				if(infoList.size() >= maxTickCount){
					for(i = 0; i < maxTickCount; i++){
						if(i % 3 == 0 ){
						String strTime = formatTimeAt(startIndex + i);
							if(strTime != null){
								canvas.drawText(strTime, tickWidth * i + horizontalPadding, viewHeight, paint);
							}
						}
					}
				} else if(infoList.size() >= maxTickCount/2) {
					// At least half a page: entries are spread evenly over the ruler and every
					// second one is labelled, e.g. 4 entries on 360 pixels label x = 0 and 180.
					for(i = 0; i < infoList.size(); i++){											
					if(i % 2 == 0 ){
						String strTime = formatTimeAt(startIndex + i);
						if(strTime != null){
							canvas.drawText(strTime, viewWidth * i / infoList.size() + horizontalPadding, viewHeight, paint);
						}
					}
				}
			}else{
					// Shorter lists label every entry at its evenly spread x.
					for(i = 0; i < infoList.size(); i++){
						String strTime = formatTimeAt(startIndex + i);
						if(strTime != null){
							canvas.drawText(strTime, viewWidth * i / infoList.size() + horizontalPadding, viewHeight, paint);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 绘制视频进度指针
	 */
	protected void drawIndicator(Canvas canvas, Paint paint) {
		//设置颜色和透明度
		paint.setARGB(128, 252, 68, 102);
		//绘制矩形
		canvas.drawRect(new Rect(scaleOffset + horizontalPadding, 0, viewWidth + horizontalPadding, viewHeight), paint);
		
		//设置透明度
		paint.setAlpha(255); 
		
		// Full alpha after the half-transparent band makes the bitmap opaque; it is
		// 2*horizontalPadding wide, so a rectangle starting at scaleOffset centers it on ruler x
		// scaleOffset+horizontalPadding.
		int iconWidth = horizontalPadding*2;
						
		// Within horizontalPadding of either end the bitmap snaps to that end, e.g. with padding
		// 15 an offset of 10 draws it at 0.
		if(horizontalPadding > scaleOffset)
		{
			//绘制指针
			canvas.drawBitmap(markBitmap, new Rect(0, 0, markBitmap.getWidth(), markBitmap.getHeight()), new Rect(0, 0, iconWidth, viewHeight), paint);
		} else if(viewWidth - scaleOffset < horizontalPadding) {
			//绘制指针
			canvas.drawBitmap(markBitmap, new Rect(0, 0, markBitmap.getWidth(), markBitmap.getHeight()), new Rect(viewWidth, 0, iconWidth + viewWidth, viewHeight), paint);
		} else {
			//绘制指针
			canvas.drawBitmap(markBitmap, new Rect(0, 0, markBitmap.getWidth(), markBitmap.getHeight()), new Rect(scaleOffset, 0, iconWidth + scaleOffset, viewHeight), paint);
		}
	}
	
	/**
	 * 手势滑动进度条
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch only moves scaleOffset, clamped to 0..viewWidth, and redraws; curPosition is
		// untouched, and getCurScale exposes the result.
		int curX = (int)event.getX();
		switch(event.getAction()) {
		// No break: DOWN falls into MOVE with lastTouchX equal to curX, so the delta is zero and
		// only a redraw happens.
		case MotionEvent.ACTION_DOWN:
		{
			lastTouchX = curX;
		}
		case MotionEvent.ACTION_MOVE:
		{
		  	if(lastTouchX > curX){
	    		scaleOffset -= (lastTouchX-curX);
	    		if(scaleOffset < 0){
	    			scaleOffset = 0;
	    		}
	    	} else {
	    		scaleOffset += (curX-lastTouchX);
	    		if(scaleOffset > viewWidth){
	    			scaleOffset = viewWidth;
	    		}
	    	}
		  	lastTouchX = curX;
		  	invalidate();
		  	
		  }break;
		// UP applies the final delta without storing lastTouchX; the next DOWN resets it.
		case MotionEvent.ACTION_UP:
		{
			if(lastTouchX > curX){
	    		scaleOffset -= (lastTouchX-curX);
	    		if(scaleOffset < 0){
	    			scaleOffset = 0;
	    		}
	    	} else {
	    		scaleOffset += (curX-lastTouchX);
	    		if(scaleOffset > viewWidth){
	    			scaleOffset = viewWidth;
	    		}
	    	}
		  	invalidate();
		  }break;
		default:break;
		}		
		// Returning true on DOWN keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * offset 在刻度尺上的偏移量
	 */
	public void setScaleChange(int offset) {
		// offset is a signed pixel delta applied before the cursor is mapped to an entry.
		scaleOffset += offset;	
		if(normalDraw){
			if(scaleOffset < 0){
				scaleOffset = 0;
			} else if(viewWidth < scaleOffset) {
				scaleOffset = viewWidth;
			}			
			if(viewWidth > 0){
				// Long lists map across all entries (200 of 400 with maxIndex 99 gives 49); short
				// lists use equal slots (5 entries give 80 pixels each, so 200 gives 2).
				if(infoList.size() >= visibleCount){
					curPosition =  scaleOffset * maxIndex/viewWidth;
				}else{
					int intervalTemp = viewWidth / infoList.size();
					curPosition = scaleOffset / intervalTemp;
					if(curPosition > maxIndex){
						curPosition =  maxIndex;
					}
				}					
			}
		} else {
			// Past the left end: turns back a whole page when one exists, cursor at that page's
			// right end (startIndex 12, 6 visible gives startIndex 6, entry 12); otherwise steps
			// back one entry on the first page.
			if(scaleOffset < 0){
				if(startIndex >= visibleCount){
					//更新位置					
					scaleOffset = visibleCount * tickWidth;
					startIndex = startIndex - visibleCount;
					curPosition = startIndex + scaleOffset/tickWidth;
				} else {
					curPosition = curPosition - 1;
					if(curPosition < 0){
						curPosition = 0;
					}
					scaleOffset = curPosition * tickWidth;
					if(scaleOffset < 0){
						scaleOffset = 0;
					}
					startIndex = 0;
				}
			} else if(viewWidth < scaleOffset) {
				// Past the right end: turns a page forward, cursor on its first entry, if a full
				// page lies beyond curPosition; otherwise shows the last page and steps one entry,
				// stopping at maxIndex.
				if((maxIndex - curPosition) >= visibleCount){
					//更新位置					
					scaleOffset = 0;
					startIndex = startIndex + visibleCount;
					curPosition = startIndex;
				}else{
					startIndex = maxIndex - visibleCount;					
					if(startIndex < 0){
						startIndex = 0;
					}
					curPosition += 1;
					if(maxIndex <= curPosition){
						curPosition = maxIndex;
					}					
					if(scaleOffset > viewWidth){
						scaleOffset = (curPosition - startIndex) * tickWidth;
					}
				}
			} else {
				// Inside the ruler the tick under the cursor picks the entry, e.g. startIndex 6
				// and offset 130 at 60 pixels give 8.
				if(infoList.size() >= visibleCount){					
					curPosition = startIndex + scaleOffset / tickWidth;
				}else {
					int intervalTemp = viewWidth / infoList.size();
					curPosition = startIndex + scaleOffset / intervalTemp;
				}
				
				if(curPosition >= infoList.size()){
					curPosition =  maxIndex;
				}		
			}
		}
		
		// postInvalidate queues the redraw, so this may be called off the UI thread.
		this.postInvalidate();
	}

	/**
	 * onTouchEvent 进度拖拽时的当前指针偏移量
	 * @return int offset
	 */
	public int getCurScale() {
		// Ruler-relative pixels, 0 to viewWidth, without horizontalPadding.
		return scaleOffset;
	}
	
	/**
	 * 增加mark到集合中
	 * 
	 * @param keyTime
	 *            时间
	 * @param updateTime
	 *            位置
	 */
	public void addMark(String keyTime, Integer updateTime) {
		// An existing key has its position replaced; nothing redraws until the next invalidate.
		markers.put(keyTime, updateTime);
	}	

	/**
	 * 清除所有保存的mark
	 */
	public void clearMarks() {
		markers.clear();
	}

	public void setTotalCount(int count) {
		maxIndex = count;
	}
	
	/**
	 * set common velocity draw
	 */
	public void setNormalDraw(boolean normal){
		// Ticks are 40 pixels in normal mode and 60 in paged mode; the cursor or window moves so
		// the same entry stays selected.
		normalDraw = normal;
		if(normalDraw){
			tickWidth = 40;
			if(maxIndex > 0){
				scaleOffset = curPosition * viewWidth / maxIndex;
			}
		} else {
			tickWidth = 60;
			visibleCount = viewWidth/tickWidth;
			
			// Ticks left of the cursor; the window starts that many entries earlier so the cursor
			// keeps its place (offset 300 gives 5, entry 12 gives startIndex 7). With fewer
			// entries before it the window starts at 0 and entry 3 moves the cursor to 180.
			int offset = scaleOffset/tickWidth;
			if(offset <= curPosition){
				startIndex = curPosition - offset;
			} else if( offset > curPosition){
				startIndex = 0;
				scaleOffset = curPosition * tickWidth;
			}
		}		
		invalidate();
	}
	
	private void syncScaleToPosition() {
		if(!normalDraw){
			// Visible, both ends inclusive: only the cursor moves, e.g. startIndex 6 and entry 9
			// give 180.
			if( curPosition >= startIndex && curPosition <= (startIndex + visibleCount)){
				scaleOffset = (curPosition - startIndex) * tickWidth;
			}else if(curPosition < startIndex){
				// Before the window: the new window ends at curPosition with the cursor at the
				// right end, or starts at 0 when too few entries precede it.
				if(visibleCount <= curPosition){
					startIndex = curPosition - visibleCount;
					scaleOffset = viewWidth;
				} else if( visibleCount > curPosition){
					startIndex = 0;
					scaleOffset = curPosition * tickWidth;
				}
			}else {
				// After the window: it starts at curPosition if a full page follows, else shows
				// the last page (maxIndex 20, 6 visible, entry 18 give startIndex 14 and offset
				// 240).
				if((maxIndex - curPosition) >= visibleCount){
					//更新位置					
					startIndex = curPosition;
					scaleOffset = 0;
				} else {
					startIndex = maxIndex - visibleCount;
					scaleOffset = (curPosition - startIndex) * tickWidth;
				}
				
			}
		} else{
			// Normal mode is proportional, using the right end when maxIndex is 0 or below
			// curPosition.
			if(0 == maxIndex || maxIndex < curPosition){
				scaleOffset = viewWidth;
			}else{
				scaleOffset =  curPosition * viewWidth / maxIndex;
			}
		}
	}
	
	/**
	 * set current playing info like parts in DownLoadModel
	 */
	public void setCurPosition(int position){
		// maxIndex is recomputed from the list before the cursor is synced.
		maxIndex = infoList.size()-1;		
		curPosition = position;
		syncScaleToPosition();
		invalidate();
 	}
	
	public int getCurPosition(){
		return curPosition;
	}
	
	private void buildMarks() {
        char[] prevkey = new char[5];
        char[] currentkey = new char[5];
        
        if (infoList.size() > 0) {
            boolean inserted = true; 
            int modkeyCount = 0;
            int lastAxisX = 0; // last placed label X (relative)
            int currCount = 0;
            // File names need at least eight characters here.
            for (int index = 0; index < infoList.size(); index++) {
                DownLoadModel model = infoList.get(index);
                if (index == 0) { // preset
                    // 4 for '14022711293'
                    String fileName = model.getFileName();
                    prevkey[0] = fileName.charAt(4);
                    prevkey[1] = fileName.charAt(5);
                    prevkey[2] = '-';
                    prevkey[3] = fileName.charAt(6);
                    prevkey[4] = fileName.charAt(7);
                    modkeyCount++;
                } else {
                	String fileName = model.getFileName();
                	currentkey[0] = fileName.charAt(4);
                	currentkey[1] = fileName.charAt(5);
                	currentkey[2] = '-';
                	currentkey[3] = fileName.charAt(6);
                	currentkey[4] = fileName.charAt(7);
                    // A new key closes the previous group, whose x comes from currCount, the
                    // entries before it; later groups need more than labelGap past the last label.
                    // With 10 entries on 400 pixels in groups of 3, 2 and 5: first at 0, second at
                    // 120 dropped (not over 120), last at 200.
                    if (Arrays.equals(currentkey, prevkey)) {
                        modkeyCount++;
                    } else {
                        // 计算时间轴刻度之前检查清除重叠的部分
                        // 1.通过已经插入的day、index判断前后所占的刻度重叠与否
                        // 2.判断标志inserted,不可以被插入,在检测是否需要重新插入
                        int axisX =  (viewWidth * currCount) / infoList.size();
                        if(inserted){ // insert          
                        	addMark(String.copyValueOf(prevkey), axisX);
                        	lastAxisX = axisX;
                        } else {
                        	// ensure gap to avoid text overlap
                        	if(labelGap < (axisX - lastAxisX)){ //插入					
                    		addMark(String.copyValueOf(prevkey), axisX);
                    		lastAxisX = axisX;
                        	}
                        }
                        currCount += modkeyCount;
                        
                        // prepare for next key 
                        System.arraycopy(currentkey, 0, prevkey, 0, currentkey.length);		
                        inserted = false;
                        modkeyCount = 1;
                    }
                }
            }
            	            
            // The last group's label is always added, pushed right to at least labelGap past the
            // previous label. Like axisX, it is relative to the ruler; drawScale adds the padding.
            int axisXLast = viewWidth * currCount / infoList.size();
            if(inserted == false){
            	 if(labelGap > (axisXLast - lastAxisX)){
		            axisXLast = lastAxisX + labelGap;
            	 }
            }
            // A key recurring in a later run replaces its earlier marker.
            addMark(String.copyValueOf(prevkey), axisXLast);
        }

    }
	
	public void setInfoList(ArrayList<DownLoadModel> list){	
		// buildMarks uses viewWidth as it stands at call time.
		clearMarks();
		
		infoList = list;
		maxIndex = infoList.size()-1;
		if(maxIndex < 0){
			maxIndex = 0;
		}	
		
		buildMarks();

		// The cursor index starts at the last entry; scaleOffset is not resynced here.
		curPosition = maxIndex;
		invalidate();
	}
	
	/**
	 * Joins file-name characters 9-14 in pairs with ':'; names need 15 characters. Returns null
	 * past the list end or for a null entry, and callers skip null.
	 */
	private String formatTimeAt(int index){
		char[] chDisplayTemp = new char[8];
		if(index < infoList.size()){
			DownLoadModel model = infoList.get(index);
	        if (model != null) {
	        	String fileName = model.getFileName();
	        	chDisplayTemp[0] = fileName.charAt(9);
	        	chDisplayTemp[1] = fileName.charAt(10);
	        	chDisplayTemp[2] = ':';
	        	chDisplayTemp[3] = fileName.charAt(11);
	        	chDisplayTemp[4] = fileName.charAt(12);
	        	chDisplayTemp[5] = ':';
	        	chDisplayTemp[6] = fileName.charAt(13);
	        	chDisplayTemp[7] = fileName.charAt(14);
	            return String.copyValueOf(chDisplayTemp);
	        }
		}
		return null;
	}
}
