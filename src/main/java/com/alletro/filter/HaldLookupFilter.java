/*
 * Recolors each pixel through a lookup image held as the overlay bitmap of OverlayFilter.
 * loadLutResource finds the effect entry for an id, decrypts the table image from a file or an
 * asset, decodes it at full size and swaps it into overlayBitmap, setting bitmapChanged and, when
 * the pixel count changes, mSizeChanged. draw deletes the old overlay texture after a size change
 * and then hands off to OverlayFilter.draw, and the shader reads the table as inputImageTexture2.
 */
package com.alletro.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.camera.anim.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

import milero.activity.WSApplication;

public class HaldLookupFilter extends OverlayFilter
{
    private boolean mSizeChanged = false;// lut贴图尺寸是否改变标识
    private int lutResId =-1;

    public HaldLookupFilter(int SlotID) {
        super(SlotID);

    }

    @Override
    public String buildFragmentShader()
    {
        return super.buildFragmentShader()+"uniform sampler2D inputImageTexture2;";
    }

    @Override
    public String outputAssignment()
    {
        // The table is an 8 x 8 grid of tiles in a 512-wide image: blue * 63 picks two
        // neighbouring tiles by floor and ceil, red and green pick the spot inside each, inset by
        // half of a 1/512 texel, and the two samples are mixed by the fraction. Blue 0.5 gives
        // 31.5: tile 31 at row 3, column 7 and tile 32 at row 4, column 0, mixed evenly. Output
        // alpha is always 1.0.
        String shaderStr = "     vec4 textureColor = clamp(textureOrgColor, vec4(0.0), vec4(1.0)); " +

                "    mediump float blueColor = textureColor.b * 63.0; " +

                "    mediump vec2 quad1; " +
                "    quad1.y = floor(floor(blueColor) / 8.0); " +
                "    quad1.x = floor(blueColor) - (quad1.y * 8.0); " +

                "    mediump vec2 quad2; " +
                "    quad2.y = floor(ceil(blueColor) / 8.0); " +
                "    quad2.x = ceil(blueColor) - (quad2.y * 8.0); " +

                "    quad1 = clamp(quad1, vec2(0.0), vec2(7.0)); " +
                "    quad2 = clamp(quad2, vec2(0.0), vec2(7.0)); " +
                "    highp vec2 texPos1; " +
                "    texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r); " +
                "    texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g); " +

                "    highp vec2 texPos2; " +
                "    texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r); " +
                "    texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g); " +

                "    lowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1); " +
                "    lowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2); " +

                "    lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor)); " +
                "    gl_FragColor = vec4(newColor.rgb, 1.0);";

        return shaderStr;
    }

    @Override
    protected void onInitialized()
    {
        super.onInitialized();

        if(-1!=lutResId)
            loadLutResource(lutResId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the id lets a later loadLutResource with the same id get past its early return.
        lutResId=-1;
    }

    @Override
    public void draw(int[] textureIds, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, boolean flag)
    {
        // Nothing is drawn before initialization, so a pending size change stays flagged for the
        // next call.
        if (!initialized)
            return;

        setIntensity(1.0F);
        if (mSizeChanged && -1 != overlayTexture) {
            GLES20.glDeleteTextures(1, new int[] { overlayTexture }, 0);
            overlayTexture = -1;
        }

        super.draw(textureIds, vertexBuffer, textureBuffer, flag);
        // Cleared after drawing so the texture is deleted once per size change, not every frame.
        mSizeChanged = false;
    }

    public void setIntensity(float intensity)
    {

    }

    public void loadLutResource(int resId)
    {
        // Repeating the current id does nothing. Decoding also runs only when no live bitmap is
        // held; otherwise the method returns with lutResId unchanged.
        if (lutResId == resId)
            return;

        if(overlayBitmap==null || overlayBitmap.isRecycled())
        {
            InputStream src=null;
            InputStream is=null;
            try
            {
                bitmapChanged=true;
                // The id is recorded before decoding and cleared again if decoding
                // throws.
                lutResId=resId;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                com.garnobex.FilterItem FilterItem= com.garnobex.EffectManager.findEffectById(resId);

                byte decryptKey[]={'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R','0'};
                // 下载的滤镜从文件读取，内置滤镜从assets读取
                if(resId>4296)
                    is=com.garnobex.FileDecryptor.decryptStream(decryptKey,(src=new FileInputStream(new File(FilterItem.filterPath))));
                else
                    is=com.garnobex.FileDecryptor.decryptStream(decryptKey,(src=WSApplication.getInstance().getAssets().open(FilterItem.filterPath)));

                Bitmap nobmp=BitmapUtils.decodeStream(is,options);
                // Given the outer check, this branch sees only a recycled old bitmap; sizes are
                // compared as width times height, so only a change in pixel count sets
                // mSizeChanged.
                if(overlayBitmap!=null){
                    if(nobmp.getWidth()*nobmp.getHeight()!=overlayBitmap.getWidth()*overlayBitmap.getHeight())
                        mSizeChanged = true;
                    overlayBitmap.recycle();
                }

                overlayBitmap = nobmp;
            } catch (IOException e) {
                // Any failure resets lutResId to -1 so the same id can be tried again;
                // bitmapChanged stays true.
                lutResId=-1;
                e.printStackTrace();
            } catch(Exception ex) {lutResId=-1; ex.printStackTrace();}
            finally {
                // The decrypted stream is closed before its source; either may still be null if
                // opening failed.
                closeQuietly(is);
                closeQuietly(src);
            }

        }
    }

    /**
     * Ignores null and swallows close errors, so a failure closing one stream cannot stop the
     * other from being closed.
     */
    private static void closeQuietly(InputStream s)
    {
        if (s == null)
            return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
