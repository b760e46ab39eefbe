/*
 * Owns one native effect instance chosen by an effect type, and adds static helpers that pack
 * parameters into int arrays tagged with a fixed type code for nativeSetParam. initialize must
 * succeed before execute or the parameter setters do anything, since each returns -1 while the
 * handle is zero. isSupportedType splits effect types between the filter chain used by process and
 * the native execute paths. process renders a bitmap through a filter chain with the fixed format
 * code 8209 and writes the result back into that bitmap.
 */
package com.rensabex;

import android.graphics.Bitmap;
import android.util.Log;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileUtils;
import com.alletro.filter.ColorEffectFilter;
import com.alletro.render.filter.GrainFilter;
import com.alletro.filter.HaldLookupFilter;
import com.alletro.filter.PassThroughFilter;
import com.alletro.render.filter.SepiaFilter;
import com.alletro.filter.StickerFilter;
import com.alletro.filter.TextureFilter;
import com.alletro.render.filter.VignetteFilter;
import com.alletro.render.PictureCapabilityChecker;
import com.alletro.render.PreviewRenderer;

import java.nio.ByteBuffer;

public class EffectEngine
{
  protected int handle;
  protected int effectType;

  protected static final native int nativeCreate(int effect);

  protected static final native int nativeSetParam(int handle, int type, int[] params);

  protected static final native int nativeGetParam(int handle, int type, int[] params);

  protected static final native int nativeExecuteIBuf(int handle, ByteBuffer buffer, int width, int height, int[] points, int edgeOffset, int edgeWidth);

  protected static final native int nativeExecuteI(int handle, int[] pixels, int width, int height, int[] points, int edgeOffset, int edgeWidth);

  protected static final native int nativeRelease(int handle);

  protected static final native int nativeSavePixelsToBitmap(Bitmap bmp);

  public static final native void nativeArrayCopy(byte[] source, int offset, ByteBuffer bBuff, int count, int length);

  public static final native void nativeSetMask(ByteBuffer refBuff, int width, int height, int left, int top, int right, int bottom, int strength);

  public static final native void nativeSetAnimSnowTable(ByteBuffer buffer, int count, int maxWidth, int maxHeight, int snowSize, int snowSpace, int refLength);

  /**
   * Only libstdc++ and this engine's library are loaded here. Link and security failures are
   * logged rather than thrown, so later native calls are what fail if loading did not work.
   */
  static
  {
    try
    {
      if (FileUtils.fileExists("/system/lib/libstdc++.so"))
      {
        System.load("/system/lib/libstdc++.so");
      }
      else
      {
        System.loadLibrary("stdc++");
      }

      System.loadLibrary("EffectEngine" + ApplicationUtils.getCpuSuffix());
    }
    catch (UnsatisfiedLinkError e)
    {
      Log.e("EffectEngine", "can't load:" + e);
    }
    catch (SecurityException e)
    {
      Log.e("EffectEngine", "security problem:" + e);
    }
  }

  /**
   * A new type frees the old instance first. Returns 0 when a native instance exists and -1 when
   * creation returned 0, and keeps the new type either way, so a repeat call retries creation.
   */
  public int initialize(int type)
  {
    if (effectType != type)
    {
      release();

      effectType = type;
    }

    if (handle == 0)
      handle = nativeCreate(type);

    return (handle != 0) ? 0 : -1;
  }

  public void release()
  {
    if (handle != 0)
    {
      nativeRelease(handle);

      handle = 0;
    }

    // The type is reset even when there was no handle, so initialize with any nonzero type
    // afterwards counts as a change.
    effectType = 0;
  }

  /**
   * Selects the main filter in the same order as EditEngine's renderer, but with the fixed format
   * 8209 and the bitmap's own size. The bitmap is both the input texture and the output, which
   * nativeSavePixelsToBitmap fills after the captured frame. An optional extra filter is chained
   * after the main one, and a sticker filter stays visible only for the capture.
   */
  public void process(Bitmap bmp, final int bufferSize, PassThroughFilter appendFilter)
  {
    TextureFilter tFilter = null;

    if (EffectEngine.isSupportedType(effectType))
    {
      if (ColorEffectFilter.requiresExtraShader(effectType))
        tFilter = new ColorEffectFilter(8209, effectType);
      else if (GrainFilter.supports(effectType))
        tFilter = new GrainFilter(effectType, 8209);
      else if (VignetteFilter.supports(effectType))
        tFilter = new VignetteFilter(8209);
      else if (SepiaFilter.supports(effectType))
        tFilter = new SepiaFilter(8209);
      else
      {
        tFilter = new HaldLookupFilter(8209);
        ((HaldLookupFilter)tFilter).loadLutResource(effectType);
      }
    }
    else
    {
      tFilter = new TextureFilter(8209);
    }

    PreviewRenderer rdr = new PreviewRenderer(tFilter);

    rdr.configure(0, false, false);
    rdr.setScaleMode(1);

    PictureCapabilityChecker checker = new PictureCapabilityChecker(bmp.getWidth(), bmp.getHeight());

    if (appendFilter != null)
    {
      appendFilter.destroy();

      if (appendFilter instanceof StickerFilter)
        ((StickerFilter)appendFilter).setVisible(true);

      tFilter.setNextFilter(appendFilter);
      rdr.configure(0, appendFilter.isValid(), false);
    }

    checker.attachRenderer(rdr);
    rdr.setBitmap(bmp, false);

    checker.captureFrame();
    nativeSavePixelsToBitmap(bmp);

    if ((appendFilter != null) && ((appendFilter instanceof StickerFilter)))
      ((StickerFilter)appendFilter).setVisible(false);

    rdr.onStart();
    checker.stop();
    rdr.release();
  }

  public int getEffectType()
  {
    return effectType;
  }

  /**
   * Both execute forms pass no point array and zero edge values. The masked form also requires a
   * non-null buffer and rectangle array.
   */
  public int execute(ByteBuffer buffPixels, int size, int centerX)
  {
    return (handle != 0) ? nativeExecuteIBuf(handle, buffPixels, size, centerX, null, 0, 0) : -1;
  }

  public int executeInts(int[] intPixels, int size, int centerY)
  {
    return (handle != 0) ? nativeExecuteI(handle, intPixels, size, centerY, null, 0, 0) : -1;
  }

  public int executeBufferMasked(ByteBuffer buffPixels, int size, int centerX, int[] refRects, int rectOffset, int rectSize)
  {
    return ((handle != 0) && (buffPixels != null) && (refRects != null)) ?
    nativeExecuteIBuf(handle, buffPixels, size, centerX, refRects, rectOffset, rectSize) : -1;
  }

  /**
   * Every type from 4096 up, plus any type claimed by the color, grain, vignette or sepia filter,
   * goes through the filter chain. All other types are left to the native effect.
   */
  public static boolean isSupportedType(int type)
  {
    return (type >= 4096) || (ColorEffectFilter.requiresExtraShader(type)) ||
      (GrainFilter.supports(type)) || (VignetteFilter.supports(type)) || (SepiaFilter.supports(type));
  }

  public int setMode(int modeIndex)
  {
    // These instance setters use the current handle and give -1 before initialize has succeeded.
    return setParamInt(handle, modeIndex);
  }

  public int setPoint(float x, float y)
  {
    return setParamPoint(handle, x, y);
  }

  public int setRect(int left, int top, int right, int bottom)
  {
    return setParamRect(handle, left, top, right, bottom);
  }

  public int readParams(int[] refMetrics)
  {
    return getParam(handle, refMetrics);
  }

  public static final int setParamInt(int handle, int param)
  {
    return (handle != 0) ? nativeSetParam(handle, 1, new int[] { param }) : -1;
  }

  public static final int setParamPoint(int handle, float x, float y)
  {
    if (handle != 0)
    {
      // each coordinate is passed as its integer part and its fraction scaled by 1e8
      int[] params = { (int)x, (int)((x - (int)x) * 100000000.0f), (int)y, (int)((y - (int)y) * 100000000.0f) };

      return nativeSetParam(handle, 64, params);
    }

    return -1;
  }

  public static final int setParamRect(int handle, int left, int top, int right, int bottom)
  {
    return (handle != 0) ? nativeSetParam(handle, 128, new int[] { left, top, right, bottom }) : -1;
  }

  /**
   * Reads through code 128, the same code setParamRect writes, and fills the caller's array.
   */
  public static final int getParam(int handle, int[] buffRects)
  {
    return (handle != 0) ? nativeGetParam(handle, 128, buffRects) : -1;
  }

  public static final int setParamPair(int handle, int a, int b)
  {
    return (handle != 0) ? nativeSetParam(handle, 256, new int[] { a, b }) : -1;
  }

  public static final int setParamFlag512(int handle, int flag)
  {
    return (handle != 0) ? nativeSetParam(handle, 512, new int[] { flag }) : -1;
  }

  public static final int setParamFlag1024(int handle, int flag)
  {
    return (handle != 0) ? nativeSetParam(handle, 1024, new int[] { flag }) : -1;
  }

  public static final int setParamFlag2048(int handle, int flag)
  {
    return (handle != 0) ? nativeSetParam(handle, 2048, new int[] { flag }) : -1;
  }

  /**
   * Sent in the same integer-and-fraction form as setParamPoint under code 32768. For example,
   * 2.75f becomes {2, 75000000} and -1.5f becomes {-1, -50000000}, so both parts carry the sign.
   */
  public static final int setParamScalar(int handle, float scalar)
  {
    if (handle != 0)
    {
      int[] params = { (int)scalar, (int)((scalar - (int)scalar) * 100000000.0f) };

      return nativeSetParam(handle, 32768, params);
    }

    return -1;
  }
}
