/*
 * Maps between chart data coordinates and screen pixels, and keeps the visible viewport inside a
 * maximum viewport and no smaller than that maximum divided by the zoom factor. setSize sets the
 * padded drawing area and the inset methods shrink it. Every viewport change goes through
 * clampAndSetViewport, which clamps the rectangle and then reports it to the ViewportMapper. Until
 * setMaxViewport runs, both minimum sizes are 0. Viewports keep top above bottom while pixel rows
 * grow downward, so the Y mapping flips.
 */
package chart.viewport;

import app.listener.IdentityViewportMapper;
import app.listener.ViewportMapper;

import lecho.lib.hellocharts.model.Viewport;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * This class is used for calculating the current content rect and current viewport
 * for a given size.
 */
public class ChartViewport {

	// The current content rect of this view.  
    protected Rect contentRect = new Rect();
    protected Rect insetRect = new Rect();
    /**
     * The view size minus padding, set by setSize; resetRects copies it back into the other two
     * rects.
     */
    protected Rect fullRect = new Rect();
	
    protected int width;
    protected int height;
    
    protected Viewport currentViewport = new Viewport();
    protected Viewport maxViewport = new Viewport();
    
    protected float minViewportWidth, minViewportHeight;
    // Largest zoom: the current viewport may shrink down to the max viewport divided by this value.
    protected float zoomFactor = 20f; 

	
	protected ViewportMapper viewportMapper = new IdentityViewportMapper();
	
    private void updateMinSize() {
    	// With zoomFactor 20 and a max width of 100, the viewport can shrink to 5 wide.
    	minViewportWidth = maxViewport.width() / zoomFactor;
    	minViewportHeight = maxViewport.height() / zoomFactor;
    }
	
    public float toPixelX(float x) {
    	// Content left plus the offset scaled by pixels per data unit: content 100..500 with
    	// viewport left 0 and width 10 gives 40 px per unit, so x = 5 maps to 100 + 5 * 40 = 300.
    	return contentRect.left + (x - currentViewport.left) * (contentRect.width() / currentViewport.width()) ;
    }
    
    public float toPixelY(float y) {
    	// Measures up from the content bottom because a larger y is higher on screen.
    	return contentRect.bottom - (y - currentViewport.bottom) * (contentRect.height() / currentViewport.height()) ;
    }
    
    public void getScaledSize(Point p) {
    	p.set((int) (maxViewport.width()*contentRect.width() / currentViewport.width()), (int) (maxViewport.height() * contentRect.height() / currentViewport.height()));
    }
    
    public void clampAndSetViewport(float l, float t, float r, float b) {
        // A range that is too narrow is widened rightward from l, then shifted back if it sticks
        // out on either side: min width 5, l = 2, r = 3 becomes 2..7, and with max right 6 it
        // becomes 1..6.
        if (r - l < minViewportWidth) {
        	r = l + minViewportWidth;
        	if (l < maxViewport.left) {
        		l = maxViewport.left;
        		r = l + minViewportWidth;
        	} else if (r > maxViewport.right) {
        		r = maxViewport.right;
        		l = r - minViewportWidth;
        	}
        }	

        if (t -b < minViewportHeight) {
        	b = t - minViewportHeight;
        	if (t > maxViewport.top) {
        		t = maxViewport.top;
        		b = t - minViewportHeight;
        	} else if (b < maxViewport.bottom) {
        		b = maxViewport.bottom;
        		t = b + minViewportHeight;
        	}
        }	
        
        // l, t, r, b are contained within maxViewport:
        currentViewport.left = Math.max(maxViewport.left, l);
        currentViewport.top = Math.min(maxViewport.top, t);
        currentViewport.right = Math.min(maxViewport.right, r);
        currentViewport.bottom = Math.max(maxViewport.bottom, b);
        
		// The mapper gets the live currentViewport object itself.
		viewportMapper.onViewportChanged(currentViewport);
    }
    
    public int getHeight() { return height; }
    public int getWidth() { return width; }
	
	public Rect getContentRect() {
		return contentRect;
	}

    public Rect getInsetRect() {
        return insetRect;
    }
	
	public Viewport getCurrentViewport() {
		return currentViewport;
	}
	
	public float getZoomFactor() {
		return zoomFactor;
	}

	public Viewport getMaxViewport() {
		return maxViewport;
	}
	
	/**
	 * Returns the same live object as getCurrentViewport; changing its fields skips both clamping
	 * and the mapper.
	 */
	public Viewport getViewportRef() {
		return currentViewport;
	}
	
    /**
     * Insets add up across calls until setSize or resetRects restores the full rect.
     */
    public void insetInnerRect(int left, int top, int right, int bottom) {
        insetRect.left += left;
        insetRect.top += top;
        insetRect.right -= right;
        insetRect.bottom -= bottom;
        insetContentRect(left, top, right, bottom);
    }
    
    public void insetContentRect(int left, int top, int right, int bottom) {
    	contentRect.left += left;
    	contentRect.top += top;
    	contentRect.right -= right;
    	contentRect.bottom -= bottom;
    }
	
	public boolean isWithinRect(float x, float y, float tolerance) {
		return (x >= contentRect.left - tolerance 
		        && x <= contentRect.right + tolerance)
				&& (y <= contentRect.bottom + tolerance && y >= contentRect.top - tolerance);
	}
	
	public boolean pixelToViewport(float x, float y, PointF p) {
		// Rect.contains excludes the right and bottom edges, and the coordinates are truncated to
		// int first, so a point at y = contentRect.bottom returns false.
		if (!contentRect.contains((int) x,(int) y)) return false;
		// Inverse of toPixelX and toPixelY; the negated height flips y so that pixels above the
		// content bottom give values above the viewport bottom.
		p.set(currentViewport.left + (x - contentRect.left) * currentViewport.width() / contentRect.width(),
				currentViewport.bottom + (y - contentRect.bottom) * currentViewport.height() / (-contentRect.height()));
		return true;
	}
	
    public void resetRects() {
        insetRect.set(fullRect);
        contentRect.set(fullRect);
    }
    
    public void setSize(int width, int height, int leftPadding, int topPadding, int rightPadding, int bottomPadding) {
        this.width = width;
        this.height = height;
        
        fullRect.set(leftPadding,
                topPadding,
                width - rightPadding,
                height - bottomPadding);
        insetRect.set(fullRect);
        contentRect.set(fullRect);
        
    }
    
	public void setCurrentViewport(float l, float t, float r, float b) { clampAndSetViewport(l, t, r, b); }
	
	public void setCurrentViewport(Viewport v) { clampAndSetViewport(v.left, v.top, v.right, v.bottom); }
	
	public void setMaxViewport(float l, float t, float r, float b) {
		maxViewport.set(l, t, r, b);
		updateMinSize();
	}
	
	public void setMaxViewport(Viewport v) {
		setMaxViewport(v.left, v.top, v.right, v.bottom);
	}
	
	public void setZoomFactor(float zf) {
		zoomFactor = zf < 1f ? 1f : zf;
		updateMinSize();
		setCurrentViewport(currentViewport); // force a re-clamp
	}
	

	public void setViewportMapper(ViewportMapper vfc) {
		if (vfc == null) {
			viewportMapper = new IdentityViewportMapper();
		} else {
			this.viewportMapper = vfc;
		}
	}
	
	public void setOrigin(float x, float y) {
		float w = currentViewport.width();
		float h = currentViewport.height();
		// Keeps the size and clamps the top-left corner: with a max range of 0..100 and width 20,
		// x = 90 gives l = 80.
		float l = Math.max(maxViewport.left, Math.min(x, maxViewport.right - w));
		float t = Math.max(maxViewport.bottom + h, Math.min(y, maxViewport.top));
		
		clampAndSetViewport(l, t, l + w, t - h);
	}
	
}
