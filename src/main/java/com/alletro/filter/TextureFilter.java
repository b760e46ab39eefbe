/*
 * Builds and runs one GLES 2.0 program that samples one or two input textures, turns them into a
 * color in the fragment shader and draws a four-vertex triangle strip. The fragment source is put
 * together from pieces: the format-specific GetRGB function, the main prefix, the output
 * assignment and the closing brace. An optional PassThroughFilter can splice its own header and
 * main code into that same program, so both run in one draw call. The chained filter shares this
 * program handle, and it is initialized, resized, released and destroyed along with this filter.
 */
package com.alletro.filter;

import android.opengl.GLES20;

import com.alletro.render.util.RandomUtil;

import java.nio.FloatBuffer;

/**
 * Texture渲染滤镜基类
 * 通过重写buildFragmentShader来构建片段渲染器，实现不同的滤镜效果
 */
public class TextureFilter extends GLFilter {
    
    /**
     * -1 means no program exists; onDestroy deletes the program only when this is not -1.
     */
    protected int programHandle = -1;

    
    protected int positionLocation;
    protected int texCoordLocation;
    /**
     * Bound to the sampler for the single input texture, or to the luma texture when two textures
     * are used.
     */
    private int yTextureLocation;
    /**
     * Looked up only for format 4115, so it stays 0 for every other format.
     */
    private int uvTextureLocation;

    private boolean outputToScreen = false;

    protected int inputFormat;

    /**
     * Owned by this filter: it is destroyed when replaced by a different filter and in onDestroy.
     */
    protected PassThroughFilter nextFilter;

    public TextureFilter(int inputFormat) {
        // The vertex shader passes the position through and forwards only the xy of the texture
        // coordinate; the fragment source stays empty until onInit or the next-filter setters fill
        // it.
        super("attribute vec4 position;attribute vec4 inputTextureCoordinate;varying vec2 textureCoordinate;void main() {" +
                "    gl_Position = position;"
                + "    textureCoordinate = inputTextureCoordinate.xy;"
                + "}"
                , "");
        this.inputFormat = inputFormat;
    }

    /**
     * 控制是否输出到屏幕
     */
    public boolean isOutputToScreen() {
        return outputToScreen;
    }

    public void setOutputToScreen(boolean outputToScreen) {
        this.outputToScreen = outputToScreen;
    }

    /**
     * 构建片段渲染器脚本
     * 8209 == 直接读取纹理颜色
     * 8193 == 按 bgra 顺序读取纹理颜色
     * 其他 == y/uv 两个纹理转换为 RGB
     */
    public String buildFragmentShader(){
        if (8209 == inputFormat){
            return "precision mediump float;" +
                    "varying highp vec2 textureCoordinate;" +
                    "uniform sampler2D y_texture;" +
                    "vec4 GetRGB(vec2 Coor){" +
                    "\treturn texture2D(y_texture, Coor);" +
                    "}";
        }else if(8193 == inputFormat){
            return "precision mediump float;" +
                    "varying highp vec2 textureCoordinate;" +
                    "uniform sampler2D y_texture;" +
                    "vec4 GetRGB(vec2 Coor){" +
                    "\treturn texture2D(y_texture, Coor).bgra;" +
                    "}";
        }else{
            // Reads luma from the red channel of y_texture, and u from the alpha and v from the
            // red channel of uv_texture, centering both on 0 before the RGB mix. For example,
            // y=0.5 with u=v=0 gives gray (0.5, 0.5, 0.5, 1).
            return "precision mediump float;" +
                    "varying highp vec2 textureCoordinate;" +
                    "uniform sampler2D y_texture;" +
                    "uniform sampler2D uv_texture;" +
                    "vec4 GetRGB(vec2 Coor){" +
                    "     float y = texture2D(y_texture, Coor).r;" +
                    "     float u = texture2D(uv_texture, Coor).a-0.5;" +
                    "     float v = texture2D(uv_texture, Coor).r-0.5;" +
                    "     float r=y+1.13983*v;" +
                    "     float g=y-0.39465*u-0.58060*v;" +
                    "     float b=y+2.03211*u;" +
                    "     return vec4(r, g, b, 1.0);" +
                    "}";
        }
    }

    /**
     * 基类main方法开始
     */
    public String mainPrefix(){
        return "void main() {" +
                "vec4 textureOrgColor = GetRGB(textureCoordinate);";
    }

    /**
     * 基类main方法输出
     */
    public String outputAssignment(){
        return "gl_FragColor = textureOrgColor;";
    }

    /**
     * 基类main方法结束
     */
    public String mainEnd(){
        return "}";
    }

    /**
     * 设置下一环节的 Filter
     */
    public void setNextFilter(PassThroughFilter filter) {
        // The next filter's header is placed before main so its declarations exist, and its main
        // code comes after the gl_FragColor assignment so it can work on textureOrgColor. Setting
        // this string does not rebuild programHandle; it is only compiled when onInit runs.
        this.fragmentSource = buildFragmentShader() + filter.getFragmentHeader() + mainPrefix() + outputAssignment() + filter.getFragmentMain() + mainEnd();
        if (nextFilter != null && filter != nextFilter) {
            nextFilter.destroy();
        }
        nextFilter = filter;
    }

    public PassThroughFilter getNextFilter() {
        return nextFilter;
    }

    /**
     * 删除下一环节的 Filter
     */
    public PassThroughFilter detachNextFilter() {
        PassThroughFilter oldNextFilter = nextFilter;
        nextFilter = null;
        // Rebuilds the plain source without the chained code, but does not destroy the returned
        // filter; the caller then owns it.
        this.fragmentSource = buildFragmentShader() + mainPrefix() + outputAssignment() + mainEnd();
        return oldNextFilter;
    }

    /**
     * 初始化完成后同时初始化下一环节的 Filter
     */
    @Override
    protected void onInitialized() {
        super.onInitialized();
        if (nextFilter != null) {
            // The next filter is handed this filter's program handle and initialized only after
            // this program exists, because its shader code is compiled into it.
            nextFilter.setOutputTexture(getProgramHandle());
            nextFilter.initialize();
        }
    }

    @Override
    public void onOutputSize(boolean isRotate, int width, int height) {
        if (nextFilter != null) {
            nextFilter.onOutputSize(isRotate, width, height);
        }

    }

    @Override
    protected void onInit() {
        // Compares by reference with the empty literal passed to the constructor, so a source
        // already set by setNextFilter is kept.
        if(fragmentSource == ""){
            fragmentSource = buildFragmentShader() + mainPrefix() + outputAssignment() + mainEnd();
        }
        programHandle = RandomUtil.createProgram(this.vertexSource, fragmentSource);

        positionLocation = GLES20.glGetAttribLocation(programHandle, "position");
        texCoordLocation = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
        yTextureLocation = GLES20.glGetUniformLocation(programHandle, "y_texture");
        if(4115 == inputFormat){
            uvTextureLocation = GLES20.glGetUniformLocation(programHandle, "uv_texture");
        }
    }

    @Override
    protected void onDestroy() {
        if (programHandle != -1) {
            GLES20.glDeleteProgram(programHandle);
        }
        programHandle = -1;
        if (nextFilter != null) {
            nextFilter.destroy();
            nextFilter = null;
        }
    }


    /**
     * 资源释放
     */
    @Override
    public void onReleaseResources() {
        if (nextFilter != null) {
            nextFilter.onReleaseResources();
        }
        super.onReleaseResources();
    }

    public void draw(int[] previousTexture, FloatBuffer vertices, FloatBuffer mTexCoordBuffer, boolean isFlipTextureY) {
        // Does nothing until initialization has completed.
        if (!initialized) {
            return;
        }
        GLES20.glUseProgram(programHandle);

        // Pending tasks run after glUseProgram, so uniform updates queued by this filter or the
        // chained one apply to this program.
        runPendingTasks();

        if (nextFilter != null) {
            nextFilter.runPendingTasks();
        }

        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        mTexCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        // Counts texture units as they are bound; each bound texture takes the next unit, and
        // processTexture returns the next free index.
        int currIdx = 0;

        // 4115: y/uv 两个纹理 (previousTexture[0], previousTexture[1])，其他格式只用 previousTexture[2]
        if(4115 != inputFormat){
            if (previousTexture[2] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + currIdx);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexture[2]);
                GLES20.glUniform1i(yTextureLocation, currIdx++);
            }
        }else{
            if (previousTexture[0] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + currIdx);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexture[0]);
                GLES20.glUniform1i(yTextureLocation, currIdx++);
            }

            if (previousTexture[1] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + currIdx);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexture[1]);
                GLES20.glUniform1i(uvTextureLocation, currIdx++);
            }
        }


        currIdx = processTexture(isFlipTextureY, currIdx);

        if (nextFilter != null) {
            currIdx = nextFilter.processTexture(isFlipTextureY, currIdx);
        }

        // Expects at least four two-float vertices in each buffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);

        // Turns the next-free count into the last used unit, then unbinds in reverse order. For
        // example, with format 4115 and both textures bound, and if processTexture and postProcess
        // leave the index unchanged, 2 becomes 1, the uv texture is unbound on unit 1 and the y
        // texture on unit 0.
        currIdx -= 1;
        currIdx = postProcess(nextFilter != null ? nextFilter.postProcess(currIdx) : currIdx);
        if(4115 != inputFormat){
            if (previousTexture[2] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + currIdx);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                currIdx -= 1;
            }
        }else{
            if (previousTexture[1] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + currIdx);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                currIdx -= 1;
            }

            if (previousTexture[0] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + currIdx);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                currIdx -= 1;
            }
        }

        GLES20.glUseProgram(0);
    }

    public int getProgramHandle() {
        return programHandle;
    }

    public boolean isBgraFormat(){
        // Matches the format whose shader reads colors in bgra order.
        return inputFormat == 8193;
    }

    public boolean isSemiPlanarFormat(){
        // Matches the format for which draw binds two textures and onInit looks up uv_texture.
        return inputFormat == 4115;
    }

}
