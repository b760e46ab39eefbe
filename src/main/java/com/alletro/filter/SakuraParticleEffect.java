/*
 * Animates falling-blossom particles over a filtered image in one of two modes that the
 * constructor picks. Each frame, processTexture calls updateParticles, which steps the particles
 * either on the calling thread while visible or on one background worker thread, then queues an
 * upload that runOnDraw runs later. In icon mode, EffectEngine calls fill a per-pixel mask buffer
 * with particle slot numbers and a small table with each slot's box, size and icon choice, and the
 * fragment shader samples one of two icon textures through that table. In simple mode, icons are
 * drawn onto an ARGB bitmap on the CPU and the shader blends that bitmap over the image. The
 * updating and ready flags, guarded by the instance monitor, hand each stepped frame to the
 * upload, and loadIconBitmaps must run before stepping so that bitmapWidth and the icons exist.
 */
package com.alletro.filter;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.alletro.render.util.RandomUtil;
import com.velraria.DeviceHelper;
import com.garnobex.FileDecryptor;
import com.garnobex.FilterItem;
import com.garnobex.SpecialFilters;
import com.camera.anim.BitmapUtils;
import com.rensabex.EffectEngine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import milero.activity.WSApplication;

/**
 * 樱花飘落效果
 */
public class SakuraParticleEffect extends StickerFilter {

    // 是否使用简单的遮罩着色器（逐帧在 Bitmap 上绘制粒子）
    private boolean useSimpleShader;
    /**
     * One particle that moves in a straight line from startPoint to endPoint over lifetime
     * milliseconds while its size goes linearly from startSize to endSize, both driven by progress
     * in the range 0 to 1.
     */
    class Particle {

        private Point startPoint;// 起始点
        private Point endPoint;// 终点
        private long startTime;// 开始时间
        private float lifetime;// 显示时长
        private float startSize;// 起始大小
        private float endSize;// 终点大小
        /**
         * Fraction of the lifetime elapsed, clamped to 1.0 by advance; position and size are both
         * interpolated by it.
         */
        private float progress;// 当前完成的
        public boolean finished = false;// 是否已结束
        public boolean paused;
        int baseSize;
        int iconIndex;  // 图标选择值 0~255，小于128使用图标1

        /**
         * Starts the clock now; progress begins at 1/lifetime, so a particle with an 8000 ms
         * lifetime starts at 0.000125 and is drawn at its start point on the first frame.
         */
        Particle(int lifetime, Point start, Point end, float startPercent, float endPercent, int width, int idx) {
            this.lifetime = lifetime;
            this.startTime = System.currentTimeMillis();
            this.progress = 1.0f / this.lifetime;
            this.startPoint = start;
            this.endPoint = end;
            this.startSize = width * startPercent;
            this.endSize = width * endPercent;
            this.baseSize = width;
            this.paused = false;
            iconIndex = idx;
        }

        /**
         * Takes an explicit start time; with lifetime 1, as initParticles passes, progress starts
         * at 1.0, so the first advance already marks the particle finished.
         */
        Particle(int lifetime, int startTime, Point start, Point end, float startPercent, float endPercent, int width, int idx) {
            this.lifetime = lifetime;
            this.startTime = startTime;
            this.progress = 1.0f / this.lifetime;
            this.startPoint = start;
            this.endPoint = end;
            this.startSize = width * startPercent;
            this.endSize = width * endPercent;
            this.baseSize = width;
            this.paused = false;

            iconIndex = idx;
        }

        /**
         * Recomputes progress from wall-clock time, e.g. 4000 ms into an 8000 ms lifetime gives
         * 0.5; finished is set only on the call after progress reaches 1, so the particle is shown
         * once at its end point before its slot is refilled.
         */
        boolean advance() {
            boolean move = true;
            if (this.progress >= 1.0f) {
                this.finished = true;
                move = false;
            } else {
                this.progress = (float) (System.currentTimeMillis() - this.startTime) / this.lifetime;
                if (this.progress > 1.0f) {
                    this.progress = 1.0f;
                }
            }
            return move;
        }

        /**
         * Returns left, top, right, bottom of a square centred on the current position; the half
         * side uses a shift, so an odd size loses a pixel (size 45 gives half 22 and a 44-pixel
         * box).
         */
        int[] getBounds() {
            Point currentPosition = getCurrentPosition();
            int size = (int) getCurrentSize();
            return new int[]{currentPosition.x - (size >> 1), currentPosition.y - (size >> 1), currentPosition.x + (size >> 1),currentPosition.y + (size >> 1)};
        }

        /**
         * Linear interpolation between the two points, cast to int so it truncates toward zero.
         */
        private Point getCurrentPosition() {
            Point point = new Point();
            point.x = (int) ((float) this.startPoint.x + (float) (this.endPoint.x - this.startPoint.x) * this.progress);
            point.y = (int) ((float) this.startPoint.y + (float) (this.endPoint.y - this.startPoint.y) * this.progress);

            return point;
        }

        /**
         * Example: startSize 20, endSize 100 and progress 0.25 give 40.
         */
        float getCurrentSize() {
            return this.startSize + (this.endSize - this.startSize) * this.progress;
        }

        int getIconIndex(){ return iconIndex;}
    }

    private int animTextureLoc;  // 动画表在shader里面的uniform的位置
    /**
     * Uniform for the number of rows in the animation table, which the shader uses to address row
     * centres.
     */
    private int sizeTotalAnimLoc;
    private int icon1Loc;
    private int icon2Loc;

    /**
     * Icon mode only: width*height*4 bytes, uploaded as inputTextureMask; each pixel's channels
     * hold slot numbers, and zero means no particle.
     */
    private ByteBuffer maskBuffer;

    /**
     * Fixed-size slot array; a slot that is null or finished is refilled with a new particle on
     * the next step.
     */
    private Particle[] particles;// 粒子

    /**
     * Animation table, 2 texels wide by maxParticles+1 rows at 4 bytes per texel; row 0 is a
     * header and row i+1 describes particle i.
     */
    private ByteBuffer animTableBuffer;//snowTable

    private Bitmap icon1Bitmap;
    private Bitmap icon2Bitmap;

    /**
     * Width of icon1, used as the base for all particle sizes and for the scale ratio in simple
     * mode.
     */
    private int bitmapWidth;

    /**
     * A texture handle of -1 means no GL texture has been created yet.
     */
    private int icon1Texture = -1;
    private int icon2Texture = -1;
    private int animTexture = -1;

    /**
     * How many leading slots are animated; it grows by one roughly every two seconds up to
     * particles.length.
     */
    private int activeParticles = 10;
    /**
     * Zero means the growth timer must restart on the next step.
     */
    private long lastGrowTime = 0;

    /**
     * Simple-mode frame the particles are drawn into, replaced on every step.
     */
    private Bitmap frameBitmap;

    // 最大粒子数
    private int maxParticles = 20;

    /**
     * True while a step or an upload is touching the shared buffers.
     */
    private boolean updating = false;

    /**
     * True when a stepped frame waits for upload; the upload clears it again.
     */
    private boolean ready = false;

    /**
     * Older SDKs at or below GINGERBREAD_MR1 and two listed device ids get simple mode; all others
     * get icon mode with 30 slots instead of 20. The flag must be settled here, because the shader
     * source and every later branch depend on it.
     */
    public SakuraParticleEffect(int filterId) {
        super(filterId);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1
                || DeviceHelper.deviceId == 33587810
                || DeviceHelper.deviceId == 33587811) {
            useSimpleShader = true;
        }

        // 使用图标着色器时
        if (!useSimpleShader) {
            maxParticles = 30;// 增加一点粒子数
        }
    }

    // 图片1 图片2 动画表
    public final String iconShaderHeader = "" +
            "uniform sampler2D inputImageTextureIcon1;" +
            "uniform sampler2D inputImageTextureIcon2;" +
            "uniform sampler2D inputTextureMask;" +
            "uniform sampler2D inputTextureAnims;" +
            "uniform lowp float sizeTotalAnim;" +
        "lowp vec4 GetIconColor(highp vec2 pos, float iconIndex, int bMirror)" +
        "{" +
        "    highp vec2 newPos;"+
        "    if (0 == bMirror)"+
        "        newPos = vec2(1.0-pos.y, 1.0-pos.x);"+
        "    else"+
        "        newPos = vec2(1.0-pos.y, pos.x);"+
        "    if (iconIndex<0.5)" +
        "        return texture2D(inputImageTextureIcon1, newPos);" +
        "    return texture2D(inputImageTextureIcon2, newPos);" +
        "}";

    /**
     * Each pixel reads up to four mask channels and stops at the first zero. The first hit reads
     * header row 0 to get the image size and mirror flag and converts the texture coordinate to
     * pixels. Each slot's row then gives the box top-left from its left texel and size plus icon
     * index from its right texel, as pairs of channels joined as high*256+low. Rows are sampled at
     * their centres: with 31 rows, slot 3 is read at y = 3.5/31. The icon colour is lifted by the
     * original r+g+b divided by 6 and mixed in by the icon's alpha.
     */
    public final String iconShaderMain =
    "vec4 orgColor = gl_FragColor;"+

    "lowp vec2 rectIconLT;"+
    "highp vec2 pos;"+
    "vec2 inPont = vec2(0.0, 0.0);"+
    "vec4 MaskColor = texture2D(inputTextureMask, textureCoordinate);"+
    "int bMirror;"+
    "int i;"+
    "for(i=0; i<4; i++)"+
    "{"+
        "    if (0.0 == MaskColor[i])        break;" +

        "    if (0.0 == inPont.x)" +
        "{" +
            "        pos.x = 0.25;" +
            "        pos.y = 0.5/sizeTotalAnim;" +
            "        highp vec4 WidthHeight = texture2D(inputTextureAnims, pos);" +
            "        lowp float ImageWidth = (WidthHeight.r*256.0+WidthHeight.g);" +
            "        lowp float ImageHeight = (WidthHeight.b*256.0+WidthHeight.a);" +
            "        inPont.x = textureCoordinate.x * ImageWidth;" +
            "        inPont.y = textureCoordinate.y * ImageHeight;" +
            "        pos.x = 0.75;" +
            "        vec4 Mirror = texture2D(inputTextureAnims, pos);" +
            "        bMirror = int(Mirror.g*255.0);"+
        "    }" +

        "    pos.x = 0.25;" +
        "    pos.y = (MaskColor[i]*255.0+0.5)/sizeTotalAnim;" +
        "    highp vec4 rectLT = texture2D(inputTextureAnims, pos);"+
            "    rectIconLT.x = (rectLT.r*256.0+rectLT.g);" +
            "    rectIconLT.y = (rectLT.b*256.0+rectLT.a);" +

            "    pos.x = 0.75;" +
            "    highp vec4 size_alpha = texture2D(inputTextureAnims, pos);" +
            "    float size = size_alpha.r*256.0+size_alpha.g;" +
            "    float alpha = size_alpha.b;" +
            "    float iconIndex = size_alpha.a;" +
            "    pos.x = (inPont.x-rectIconLT.x)/size;" +
            "    pos.y = (inPont.y-rectIconLT.y)/size;" +


        "    lowp vec4 newColor1 = GetIconColor(pos, iconIndex, bMirror);" +
        "    float colorAvg = (orgColor.r+orgColor.g+orgColor.b)/(6.0);" +
        "    newColor1.r = newColor1.r+colorAvg;"+
        "    newColor1.g = newColor1.g+colorAvg;"+
        "    newColor1.b = newColor1.b+colorAvg;"+
        "    orgColor.rgb = mix(orgColor.rgb, newColor1.rgb, newColor1.a);" +
        "}" +
        "gl_FragColor = orgColor;";

    /**
     * Simple-mode sampler: the whole particle layer arrives as one mask texture.
     */
    public final String maskShaderHeader = "" +
            "uniform sampler2D inputTextureMask;";

    /**
     * Leaves the pixel unchanged where the mask's red or alpha is zero; otherwise mixes the mask
     * colour in by its alpha.
     */
    public final String maskShaderMain =
    "vec4 orgColor = gl_FragColor;"+
    "vec4 MaskColor = texture2D(inputTextureMask, textureCoordinate);"
    + "if (0.0 == MaskColor.r || 0.0 == MaskColor.a)"
    + "{"
    + "    gl_FragColor = orgColor;"
    + "    return;"
    +"}" +
    "orgColor.rgb = mix(orgColor.rgb, MaskColor.rgb, MaskColor.a);"+
    "gl_FragColor = orgColor;";

    // 按机型选择着色器
    @Override
    public String getFragmentHeader() {
        // Header and main must come from the same mode, since icon main uses samplers that only
        // the icon header declares.
        if (!useSimpleShader) return iconShaderHeader;
        else return maskShaderHeader;
    }

    @Override
    public String getFragmentMain() {
        if (!useSimpleShader) return iconShaderMain;
        else return maskShaderMain;
    }

    /**
     * Sampler location for the mask texture, used in both modes.
     */
    private int maskLoc;
    private int maskTexture = -1;

    /**
     * Looks up the sampler uniforms after the program is built; the icon-mode lookups are skipped
     * in simple mode because its shader lacks those names.
     */
    @Override
    protected void onInit() {
        super.onInit();
        maskLoc = GLES20.glGetUniformLocation(getProgram(), "inputTextureMask");
        if (!useSimpleShader) {
            icon1Loc = GLES20.glGetUniformLocation(getProgram(), "inputImageTextureIcon1");
            icon2Loc = GLES20.glGetUniformLocation(getProgram(), "inputImageTextureIcon2");
            animTextureLoc = GLES20.glGetUniformLocation(getProgram(), "inputTextureAnims");
            sizeTotalAnimLoc = GLES20.glGetUniformLocation(getProgram(), "sizeTotalAnim");
            // Matches the table height, e.g. 31 rows when maxParticles is 30.
            setUniformFloat(sizeTotalAnimLoc, (float) (maxParticles + 1));
        }
    }

    /**
     * Calls stopWorker, deletes each GL texture that was created and resets its handle to -1, then
     * releases the CPU-side bitmaps and buffers.
     */
    @Override
    protected void onDestroy() {
        stopWorker();

        if (!useSimpleShader) {
            if (-1 != icon1Texture) {
                GLES20.glDeleteTextures(1, new int[] {icon1Texture}, 0);
                icon1Texture = -1;
            }

            if (-1 != icon2Texture) {
                GLES20.glDeleteTextures(1, new int[] {icon2Texture}, 0);
                icon2Texture = -1;
            }

            if (-1 != animTexture) {
                GLES20.glDeleteTextures(1, new int[]{animTexture}, 0);
                animTexture = -1;
            }
        }
        if (-1 != maskTexture) {
            GLES20.glDeleteTextures(1, new int[] {maskTexture}, 0);
            maskTexture = -1;
        }

        onReleaseResources();
    }

    /**
     * Returns early when skipProcessing is set. Otherwise recycles the icons and the frame bitmap
     * and drops both buffers; the null fields make the queued upload return without uploading and
     * make the next step allocate again.
     */
    @Override
    public void onReleaseResources() {
        if (skipProcessing) {
            return;
        }
        stopWorker();

        if (icon1Bitmap != null) {
            icon1Bitmap.recycle();
        }
        icon1Bitmap = null;

        if (icon2Bitmap != null) {
            icon2Bitmap.recycle();
        }
        icon2Bitmap = null;

        if (animTableBuffer != null) {
            animTableBuffer.clear();
        }
        animTableBuffer = null;

        if (maskBuffer != null) {
            maskBuffer.clear();
        }
        maskBuffer = null;

        if (frameBitmap != null) {
            frameBitmap.recycle();
        }
        frameBitmap = null;

        super.onReleaseResources();
    }

    /**
     * Steps the particles first, so the upload queued by that step can be picked up, then binds
     * its own textures starting at the unit number the superclass returns. Example: if super
     * returns 2, the mask goes on unit 2, icon1 on 3, icon2 on 4, the table on 5, and 6 is
     * returned.
     */
    @Override
    public int processTexture(boolean last, int texOrder) {
        updateParticles();

        int result = super.processTexture(last, texOrder);

        if (-1 != maskTexture) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + result);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
            GLES20.glUniform1i(maskLoc, result);
            result++;
        }

        if (!useSimpleShader) {
            // The icon textures are made here, on the GL thread, the first time live bitmaps are
            // available.
            if (-1 == icon1Texture && icon1Bitmap != null && !icon1Bitmap.isRecycled()) {
                icon1Texture = RandomUtil.bitmapToTexture(icon1Bitmap, icon1Texture, false);
            }

            if (-1 == icon2Texture && icon2Bitmap != null && !icon2Bitmap.isRecycled()){
                icon2Texture = RandomUtil.bitmapToTexture(icon2Bitmap, icon2Texture, false);
            }

            if (-1 != icon1Texture) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + result);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, icon1Texture);
                GLES20.glUniform1i(icon1Loc, result);
                result++;
            }

            if (-1 != icon2Texture) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + result);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, icon2Texture);
                GLES20.glUniform1i(icon2Loc, result);
                result++;
            }

            if (-1 != animTexture) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + result);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, animTexture);
                GLES20.glUniform1i(animTextureLoc, result);
                result++;
            }

        }
        return result;
    }

    /**
     * For each texture that processTexture bound, unbinds the unit at texOrder and steps down one,
     * then hands the remaining unit number to the superclass.
     */
    @Override
    public int postProcess(int texOrder) {
        if (-1 != maskTexture) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texOrder);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            texOrder--;
        }

        if (!useSimpleShader) {
            if (-1 != icon1Texture) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texOrder);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                texOrder--;
            }

            if (-1 != icon2Texture) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texOrder);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                texOrder--;
            }

            if (-1 != animTexture) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texOrder);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                texOrder--;
            }
        }

        return super.postProcess(texOrder);
    }

    /**
     * Skips all work while reloadPending is set. While visible, one step runs here under the lock.
     * While hidden, a single worker thread is started once and keeps stepping until reloadPending.
     * In both cases an upload is then queued for the draw thread.
     */
    protected void updateParticles() {

        if (reloadPending)
            return;

        if (visible) {
            synchronized (this) {
                updating = true;

                if (!useSimpleShader)
                {
                    stepNativeParticles();
                } else{
                    stepBitmapParticles();

                }
                // Marks a frame as ready; the queued upload consumes it and clears the flag.
                ready = true;
                updating = false;
            }
        } else if (worker == null) {
            updating = false;
            ready = false;
            worker = new Thread(new Runnable() {

                @Override
                public void run() {

                    // Loops until reloadPending is set, polling every 50 ms while a frame still
                    // waits for upload.
                    while (!reloadPending) {

                        // Steps only after the previous frame was uploaded, so an unconsumed frame
                        // is never overwritten.
                        if (!updating && !ready) {
                            synchronized (SakuraParticleEffect.this) {
                                updating = true;

                                if (!useSimpleShader) {
                                    stepNativeParticles();
                                } else {
                                    stepBitmapParticles();
                                }
                                ready = true;
                                updating = false;
                            }
                        }
                        else
                        {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });


            worker.start();
        }

        // Runs on the draw thread, under the same monitor as stepping, so the buffers cannot be
        // replaced halfway through an upload.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                synchronized (SakuraParticleEffect.this) {
                if (!updating && ready && !reloadPending) {
                    updating = true;
                    if (!useSimpleShader) {
                        // A released or never-built buffer ends the upload and drops the pending
                        // frame.
                        if (maskBuffer == null) {
                            ready = false;
                            updating = false;
                            return;
                        }


                        // Table texture is 2 texels wide and particles.length+1 rows tall, the
                        // same layout that stepNativeParticles allocates.
                        animTexture = RandomUtil.bufferToTexture(animTableBuffer, 2, particles.length + 1, animTexture, false);

                        // Uploads only if the buffer still matches the current size, e.g. 720x1280
                        // needs 3,686,400 bytes; on a mismatch it logs and the old mask texture
                        // stays in use.
                        if (width * height * 4 == maskBuffer.capacity()) {
                            maskTexture = RandomUtil.bufferToTexture(maskBuffer, width, height, maskTexture, false);
                        } else {
                            Log.e("SakuraEffect", "prepareAnim size ERROR");
                        }

                    } else {
                        if (frameBitmap == null) {
                            ready = false;
                            updating = false;
                            return;
                        }
                        maskTexture = RandomUtil.bitmapToTexture(frameBitmap, maskTexture, false);
                    }

                    // Frees the stepping side to produce the next frame.
                    ready = false;
                    updating = false;
                }
                }
            }
        });
    }

    /**
     * Stores valid and the frame size, then decodes two ARGB_8888 icons from the filter item's
     * comma-separated asset paths through FileDecryptor. Any exception is printed and swallowed,
     * so the stepping code checks each icon for null or recycled before use.
     */
    public void loadIconBitmaps(boolean left, int width, int height, int itemID) {

        try {
            this.valid = left;
            this.width = width;
            this.height = height;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // 加载assets
            AssetManager am = WSApplication.getInstance().getAssets();
            // 支持多图片
            FilterItem item = SpecialFilters.findFilterById(itemID);

            // 资源解密密钥
            byte[] key = "REPLACE_WITH_KEY".getBytes();
            // The path list needs at least two entries; with fewer, indexing the second path
            // throws, which is caught after icon1 has already loaded.
            String[] iconPath = item.filterPath.split(",");

            if (icon1Bitmap != null) {
                icon1Bitmap.recycle();
            }

            InputStream iconStream = am.open(iconPath[0]);
            try {
                icon1Bitmap = BitmapUtils.decodeStream(FileDecryptor.decryptStream(key, iconStream), options);
            } finally {
                iconStream.close();
            }
            // Taken from icon1 only; icon2 is scaled by the same base.
            this.bitmapWidth = icon1Bitmap.getWidth();


            if (icon2Bitmap != null) {
                icon2Bitmap.recycle();
            }

            iconStream = am.open(iconPath[1]);
            try {
                icon2Bitmap = BitmapUtils.decodeStream(FileDecryptor.decryptStream(key, iconStream), options);
            } finally {
                iconStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills every slot with a particle of lifetime 1 and start time 0. Its progress starts at 1.0,
     * so the first step marks it finished and draws it at its end point, and the next step
     * replaces it with a fresh 8 to 10 second particle.
     */
    public void initParticles() {
        if (particles == null) {
            particles = new Particle[maxParticles];
        }
        for (int i = 0; i < particles.length; i++) {
            float startPercent = randomFloat(0.05f, 0.4f);
            Point startPoint = new Point(randomInt(0, width - 1), randomInt(0, height - 1));
            Point endPoint = new Point(randomInt(0, width - 1), randomInt(0, height - 1));
            particles[i] = new Particle(1, 0, startPoint, endPoint, startPercent, randomFloat(0.05f, 0.4f), this.bitmapWidth, randomInt(0, 255));
        }
    }

    /**
     * Draws srcImage into destImage with the given transform and the default paint.
     */
    private void drawBitmapWithMatrix(Bitmap destImage, Bitmap srcImage, Matrix m) {
        Canvas canvas = new Canvas(destImage);
        canvas.drawBitmap(srcImage, m, null);
    }

    /**
     * Icon-mode step that allocates new direct buffers each call, e.g. (30+1)*2*4 = 248 table
     * bytes plus width*height*4 mask bytes. Direct buffers start zeroed, so inactive slots leave
     * zero mask pixels and empty table rows.
     */
    private void stepNativeParticles() {

        if (skipProcessing) {
            return;
        }

        if (animTableBuffer != null) {
            animTableBuffer.clear();
        }
        animTableBuffer = ByteBuffer.allocateDirect((maxParticles + 1) * 2 * 4).order(ByteOrder.nativeOrder());
        animTableBuffer.position(0);

        if (maskBuffer != null) {
            maskBuffer.clear();
        }
        maskBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        maskBuffer.position(0);

        if (particles == null) {
            particles = new Particle[this.maxParticles];
        }

        // Writes header row 0 with the frame size and a flag that depends on valid; the shader
        // reads this row for the image size and mirror flag.
        if (valid) {
            EffectEngine.nativeSetAnimSnowTable(animTableBuffer, 0, width, height, 0, 0, 0);
        } else {
            EffectEngine.nativeSetAnimSnowTable(animTableBuffer, 0, width, height, 1, 0, 0);
        }
        // Only the first activeParticles slots are stepped and written; the rest keep their old
        // state and stay zero in the new buffers.
        for (int i = 0; i < Math.min(this.activeParticles, particles.length); i++) {

            if (particles[i] != null
                    && particles[i].finished) {
                particles[i] = null;
            }

            if (particles[i] == null) {
                float startPercent = randomFloat(0.05f, 0.4f);
                // When valid, except on one listed device, particles cross from the right edge to
                // the left edge at random heights; otherwise from left to right.
                Point startPoint = (valid && (DeviceHelper.deviceId != 218103811))? new Point(this.width - 1, randomInt(0, this.height - 1)) :new Point(0, randomInt(0, this.height - 1));
                Point endPoint = (valid && (DeviceHelper.deviceId != 218103811))? new Point(0, randomInt(0, this.height - 1)) : new Point(this.width - 1, randomInt(0, this.height - 1));
                // Lifetime is 8000 to 10000 ms and sizes are 5% to 40% of bitmapWidth, e.g. width
                // 100 with 0.1 and 0.3 grows from 10 to 30 pixels.
                particles[i] = new Particle(randomInt(8000, 10000), startPoint, endPoint, startPercent, randomFloat(0.05f, 0.4f), this.bitmapWidth, randomInt(0, 255));
            } else {
                particles[i].advance();
            }

            Particle particle = particles[i];
            int[] bounds = particle.getBounds();
            // Slot number i+1 keeps 0 free to mean no particle, matching both the shader's stop on
            // zero and the header in row 0.
            EffectEngine.nativeSetMask(maskBuffer, i + 1, bounds[0], bounds[1], bounds[2], bounds[3], this.width, this.height);
            // Row i+1 gets the box top-left, the size truncated to int, a constant 1 and the icon
            // index.
            EffectEngine.nativeSetAnimSnowTable(animTableBuffer, i + 1, bounds[0], bounds[1], (int) particle.getCurrentSize(), 1, particle.getIconIndex());

        }

        // Each growth interval starts on the first step after a reset.
        if (0 == lastGrowTime) {
            lastGrowTime = System.currentTimeMillis();
        }

        // After more than 2000 ms, one more slot becomes active and the timer resets; starting
        // from 10, thirty slots take 20 such intervals.
        if (activeParticles < particles.length
                && System.currentTimeMillis() - lastGrowTime > 2000) {
            activeParticles++;
            lastGrowTime = 0;
        }
    }

    /**
     * Simple-mode step: a new transparent ARGB frame each call, into which each active particle's
     * icon is drawn scaled and placed over its box.
     */
    private void stepBitmapParticles() {
        if (skipProcessing) {
            return;
        }

        if (frameBitmap != null) {
            frameBitmap.recycle();
        }
        frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        if (particles == null) {
            particles = new Particle[this.maxParticles];
        }
        for (int i = 0; i < Math.min(this.activeParticles, particles.length); i++) {
            if (particles[i] != null
                    && particles[i].finished) {
                particles[i] = null;
            }
            if (particles[i] == null) {
                float startPercent = randomFloat(0.05f, 0.4f);
                Point startPoint = (valid && (DeviceHelper.deviceId != 218103809)) ?
                                new Point(this.width - 1, randomInt(0, this.height - 1)) :
                                new Point(0, randomInt(0, this.height - 1));
                Point endPoint = (valid && (DeviceHelper.deviceId != 218103809))
                        ? new Point(0, randomInt(0, this.height - 1))
                        : new Point(this.width - 1, randomInt(0, this.height - 1));
                particles[i] = new Particle(randomInt(8000, 10000), startPoint, endPoint, startPercent, randomFloat(0.05f, 0.4f), this.bitmapWidth, randomInt(0, 255));
            }
            else {
                particles[i].advance();
            }

            Particle particle = particles[i];

            int[] bounds = particle.getBounds();

            Bitmap particleIcon;

            // Index 0 to 127 picks icon1 and 128 to 255 picks icon2, so about half the particles
            // use each icon.
            if (particle.getIconIndex() < 128) {
                particleIcon = icon1Bitmap;
            } else {
                particleIcon = icon2Bitmap;
            }

            // A missing or recycled icon skips only the drawing; the particle has already
            // advanced.
            if (particleIcon == null || particleIcon.isRecycled()) {
                continue;
            }

            Matrix matrix = new Matrix();
            // Scale relative to icon1's width with a floor of 0.05, e.g. size 30 and bitmapWidth
            // 100 give 0.3.
            float ratio = particle.getCurrentSize() / (float) this.bitmapWidth;
            // When valid, except on one listed device, both scales are negative. This turns the
            // icon 180 degrees about the origin before it is moved to the box's bottom-right corner.
            if (valid && (DeviceHelper.deviceId != 218103809)) {
                matrix.postScale(-1 * Math.max(ratio, 0.05f), -1 * Math.max(ratio, 0.05f));
            } else {
                matrix.postScale(Math.max(ratio, 0.05f), Math.max(ratio, 0.05f));
            }

            if (valid && (DeviceHelper.deviceId != 218103809)) {
                matrix.postTranslate(bounds[2], bounds[3]);
            } else {
                // Unflipped icons are placed with their top-left corner on the box's top-left
                // corner.
                matrix.postTranslate(bounds[0], bounds[1]);
            }

            drawBitmapWithMatrix(frameBitmap, particleIcon, matrix);

        }

        // Same growth timer as icon mode: one more active slot after more than 2000 ms, and the
        // timestamp restarts on the next step.
        if (0 == lastGrowTime) {
            lastGrowTime = System.currentTimeMillis();
        }

        if (activeParticles < particles.length
                && System.currentTimeMillis() - lastGrowTime > 2000) {
            activeParticles++;
            lastGrowTime = 0;
        }

    }

}
