/*
 * A GLSurfaceView that picks the GL ES version when it is built, accepts only a BaseRenderer, and
 * forwards camera frames and preview settings to it. Each setter does nothing until setRenderer
 * has run. It draws only on request, and updateFrame asks for a new frame after handing over data.
 */
package com.alletro;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.alletro.render.BaseRenderer;
import com.alletro.gl.util.GlSupportChecker;

import java.security.InvalidParameterException;

public class PreviewSurfaceView extends GLSurfaceView {
    
    private int glVersion;
    public BaseRenderer renderer;
    
	public PreviewSurfaceView(Context context) {
        super(context);
        chooseGlVersion(context);
    }

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chooseGlVersion(context);
    }
    
    /**
     * Chooses ES 2 if either check passes and ES 1 otherwise; GLSurfaceView requires the client
     * version to be set before setRenderer, which holds because this runs in both constructors.
     */
    private void chooseGlVersion(Context context) {
        if (GlSupportChecker.hasGlEs2Support(context)) {
            this.glVersion = 2;
        } else if (GlSupportChecker.isGlEs2Compatible(context)) {
            this.glVersion = 2;
        } else {
            this.glVersion = 1;
        }

        this.setEGLContextClientVersion(this.glVersion);
    }

    /**
     * Asks for an RGBA_8888 surface with 8-bit channels, a 16-bit depth buffer and no stencil.
     * These must be set before super.setRenderer, as GLSurfaceView requires. Drawing happens only
     * when requestRender is called.
     */
    @Override
    public void setRenderer(Renderer renderer) {
        if (!(renderer instanceof BaseRenderer)) {
            throw new InvalidParameterException("Only support OpenGLRenderer");
        }

        getHolder().setFormat(PixelFormat.RGBA_8888);
        super.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        super.setRenderer(renderer);
        super.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        super.requestRender();
        this.renderer = (BaseRenderer) renderer;
    }

    public void setPreviewRotate(int angle) {
        if (this.renderer != null) {
            this.renderer.setOrientation(angle);
        }
    }

    public void setPreviewFlip(int flip) {
        if (this.renderer != null) {
            this.renderer.setMirrorMode(flip);
        }
    }

    public void setPreviewEffect(int type) {
        if (this.renderer != null) {
            this.renderer.setDisplayRotation(type);
        }

    }

    /**
     * requestRender runs even without a renderer.
     */
    public void updateFrame(byte[] data, int width, int height, int fps) {
        if (this.renderer != null) {
            this.renderer.onFrameData(data, width, height, fps);
        }
        
        this.requestRender();
    }

    public void setPreviewMapping(int type) {
        if (this.renderer != null) {
            this.renderer.setScaleMode(type);
        }
    }
    
    public void setEffectPercent(int value) {
    	if(this.renderer != null) {
    		this.renderer.setPreviewIndex(value);
    	}
    }
    
    public void setFocus(float x, float y) {
    	if(this.renderer != null) {
    		this.renderer.setPosition(x, y);
    	}
    }
    
    /**
     * The colour arrays are passed straight to the renderer, unchanged.
     */
    public void setEffectColor(int[] colors) {
    	if(this.renderer != null) {
    		this.renderer.onTexturesReady(colors);
    	}
    }
    
    public void setColorTable(int[] colors) {
    	if(this.renderer != null) {
    		this.renderer.onTexturesRemoved(colors);
    	}
    }

}
