/*
 * Applies a per-channel color lookup table, built on the CPU, in the fragment shader. onInit runs
 * buildLookupBuffer before the base setup; it calls loadLookupTable and, when redValues is set,
 * packs the three arrays into an RGBA byte buffer and drops them. The first processTexture uploads
 * that buffer as a texture, binds it on the slot number the base filter returns and points
 * u_textureColorLookupTable at it. postProcess unbinds it, and onDestroy deletes it and releases
 * the buffer.
 */
package com.alletro.filter;

import android.opengl.GLES20;

import com.alletro.render.util.RandomUtil;

import java.nio.ByteBuffer;

public class ColorLookupFilter extends TextureFilter {
    protected ByteBuffer  lookupBuffer  = null;
    protected int         lookupSize    = 0;
    protected int         lookupReady   = 0;
    private int           lookupTextureId = -1;
    private int           lookupLocation  = -1;
    protected int[]		  redValues		= null;
    protected int[]      greenValues		= null;
    protected int[]		  blueValues		= null;

    public ColorLookupFilter(int SlotID) {
        super(SlotID);
    }

    @Override
    protected void onInit() {
        buildLookupBuffer();
        super.onInit();
    }


    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Fetched only after the program is linked; until then it is -1, which glUniform1i
        // ignores.
        lookupLocation = GLES20.glGetUniformLocation(getProgramHandle(), "u_textureColorLookupTable");
    }

    @Override
    public boolean isSkipped() {
        return true;
    }

    @Override
    public String buildFragmentShader() {
        return super.buildFragmentShader() + "uniform sampler2D u_textureColorLookupTable;";
    }

    @Override
    public String outputAssignment()
    {
        // Each output channel samples the table at x equal to that same input channel, on the row
        // y = 1.0, and keeps only the matching component: blue 0.25 samples (0.25, 1.0) and takes
        // .b.
        String shaderStr = "    vec4 tempColor = textureOrgColor;" +
                "    vec2 texPos;" +
                "    texPos.r = tempColor.b;    texPos.g = 1.0;" +
                "    vec4 ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
                "    gl_FragColor.b = ColorFound.b;" +

                "    texPos.r = tempColor.g;" +
                "    ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
                "    gl_FragColor.g = ColorFound.g;" +

                "    texPos.r = tempColor.r;" +
                "    ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
                "    gl_FragColor.r = ColorFound.r;" +

                "    gl_FragColor.a = tempColor.a;";

        return shaderStr;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (-1 != lookupTextureId) {
            GLES20.glDeleteTextures(1, new int[] { lookupTextureId }, 0);
            lookupTextureId = -1;
        }
        onReleaseResources();
    }

    @Override
    public void onReleaseResources()
    {
        if (redValues != null) {
            redValues = null;
            greenValues = null;
            blueValues = null;
        }

        if (lookupBuffer != null) {
            lookupBuffer.clear();
            lookupBuffer = null;
        }

        super.onReleaseResources();
    }

    protected void loadLookupTable()
    {

    }

    @Override
    public int processTexture(boolean flag, final int inputTexture)
    {
        // The table goes on the slot the base filter hands back, and the incremented value is
        // returned as the next free slot.
        int finalSlot = super.processTexture(flag, inputTexture);

        // Uploaded once, on the first call made with a current GL context, and reused for later
        // frames.
        if (-1 == lookupTextureId)
            lookupTextureId = RandomUtil.bufferToTexture(lookupBuffer, lookupSize, lookupReady, lookupTextureId,false);

        if (-1 != lookupTextureId) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + finalSlot);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTextureId);
            GLES20.glUniform1i(lookupLocation, finalSlot);
        }
        ++finalSlot;

        return finalSlot;
    }

    @Override
    public int postProcess(int finalSlot) {

        // Unbinds the slot processTexture used and steps the counter back before the base filter
        // continues.
        if(-1 != lookupTextureId) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + finalSlot);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            --finalSlot;
        }
        return super.postProcess(finalSlot);
    }


    protected void buildLookupBuffer()
    {
        loadLookupTable();
        if(redValues != null)
        {
            // lookupReady is set whenever a table was loaded, even when an existing buffer is
            // kept.
            lookupSize = redValues.length;
            lookupReady = 1;
            if(lookupBuffer == null)
            {
                // Four bytes per entry: red, green, blue and a zero. The (byte) cast keeps the low
                // 8 bits, so values belong in 0..255, and greenValues and blueValues must be at
                // least as long as redValues.
                lookupBuffer = ByteBuffer.allocate(lookupSize*4);
                final byte[] bytes = lookupBuffer.array();

                for(int i = 0; i < lookupSize; i++) {
                    bytes[i*4] = (byte)redValues[i];
                    bytes[i*4 + 1] = (byte)greenValues[i];
                    bytes[i*4 + 2] = (byte)blueValues[i];
                    bytes[i*4 + 3] = 0;
                }

                if(redValues != null) {
                    redValues = null;
                    greenValues = null;
                    blueValues = null;
                }

            }
        }
    }
}
