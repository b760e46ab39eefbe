/*
 * Wraps a native face detector created for a model type, size range and speed mode, and recreates
 * it whenever any of the three changes. Loading uses the NEON-specific library name only on
 * armeabi-v7a-neon and otherwise goes through FileUtils.loadFaceEngine.
 */
package com.rensabex;

import com.camera.anim.ApplicationUtils;
import com.camera.anim.FileUtils;

public class FaceEngine
{
  static
  {
    try
    {
      if (FileUtils.fileExists("/system/lib/libstdc++.so"))
        System.load("/system/lib/libstdc++.so");
      else {
        System.loadLibrary("stdc++");
      }
      if (!CpuFeatures.getAbi().equals("armeabi-v7a-neon"))
        FileUtils.loadFaceEngine();
      else
        System.loadLibrary("FaceEngine" + ApplicationUtils.getCpuSuffix());
    }
    catch (UnsatisfiedLinkError e)
    {
    }
  }

  private int handle;
  private int modelType;
  private int minSize;
  private int detectMode;

  private static final native int nativeCreate(int type, int sizeRange, int algoSpeed);

  private static final native int nativeDetect(int handle, byte[] buffer, int[] rect, int[] results);

  private static final native int nativeRelease(int handle);

  public int initialize(int type, int sizeRange, int algoSpeed)
  {
    // Skips creation only when both type and sizeRange are negative and the speed is neither 1 nor
    // 3.
    if ((type < 0) && (sizeRange < 0) && (algoSpeed != 1) && (algoSpeed != 3))
      return 0;

    if ((modelType != type) || (minSize != sizeRange) || (detectMode != algoSpeed))
    {
      release();
      handle = nativeCreate(type, sizeRange, algoSpeed);
    }

    // The settings are stored only after a successful create. On failure they remain zero from
    // release, so the next call tries again.
    if (handle != 0)
    {
      modelType = type;
      minSize = sizeRange;
      detectMode = algoSpeed;
    }

    return handle;
  }

  public void release()
  {
    if (handle != 0)
    {
      nativeRelease(handle);

      handle = 0;
    }

    modelType = 0;
    minSize = 0;
    detectMode = 0;
  }

  /**
   * Returns 0 without calling native code when there is no handle or results is null. Otherwise,
   * the four position values are packed into one array in argument order.
   */
  public int detect(byte[] buffer, int size, int centerX, int centerY, int startOffset, int[] results)
  {
    if (handle != 0)
    {
      int[] rect = { size, centerX, centerY, startOffset };

      if (results != null)
        return nativeDetect(handle, buffer, rect, results);
    }

    return 0;
  }
}
