// Robolectric shadow standing in for the camera device (see README), built on Robolectric's
// ShadowCamera. It adds what a device does on its own: a back camera (id 0, mounted at 90
// degrees) and a front camera (id 1, at 270) when none are registered, focus/flash/zoom settings
// in the parameters, preview frames (NV21 at the preview size, about 30 a second, on the looper
// of the thread that started the preview, into the added buffers when a buffered callback is set),
// focus that completes after a moment (and focus moves in continuous mode), and takePicture
// answering a real JPEG of the picture size made from the current frame. A camera already open
// refuses another open, as a device's camera service does. A test may put a picture in front of
// the cameras (setScene). Parameters are kept per camera and copied in and out, as by a driver.
package shadows.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    private static final long FRAME_INTERVAL_MS = 33;
    private static final long FOCUS_TIME_MS = 100;

    @RealObject
    private Camera camera;

    private Handler handler;
    private Camera.PreviewCallback callback;
    private boolean withBuffer;
    private boolean oneShot;
    private final List<byte[]> buffers = new ArrayList<byte[]>();
    private Camera.AutoFocusMoveCallback focusMoveCallback;
    private int frameIndex;
    private byte[] lastFrame;
    private int lastWidth;
    private int lastHeight;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (isPreviewing()) {
                deliverFrame();
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    /** Registers the back and the front camera when the test registered none. */
    private static void ensureCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            addCameraInfo(0, back);
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            front.orientation = 270;
            addCameraInfo(1, front);
        }
    }

    @Implementation
    protected static int getNumberOfCameras() {
        ensureCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        ensureCameras();
        ShadowCamera.getCameraInfo(cameraId, info);
    }

    /**
     * The camera open by id: a device serves one client a camera, and refuses another. Emptied
     * after each test (standin.DeviceApplication's PROCESS_STATE).
     */
    private static final Map<Integer, Camera> opened = new HashMap<Integer, Camera>();

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        ensureCameras();
        synchronized (opened) {
            if (opened.containsKey(cameraId)) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            Camera opening = ShadowCamera.open(cameraId);
            ((ShadowCameraDevice) Shadow.extract(opening)).cameraId = cameraId;
            opened.put(cameraId, opening);
            return opening;
        }
    }

    /**
     * Each camera's parameters by id, kept between opens as a device keeps them; emptied after
     * each test. They go in and come out as copies, as through a device's driver, so a caller's
     * object is its own and no thread sees another's half-set value.
     */
    private static final Map<Integer, Camera.Parameters> settings = new HashMap<Integer, Camera.Parameters>();

    private int cameraId;

    @Implementation
    protected Camera.Parameters getParameters() {
        return copyOf(kept());
    }

    /**
     * The parameters the camera keeps, never changed once kept (a new set replaces them): at
     * first Robolectric's defaults plus focus, flash and zoom.
     */
    private Camera.Parameters kept() {
        synchronized (settings) {
            Camera.Parameters p = settings.get(cameraId);
            if (p == null) {
                // Robolectric's defaults already list focus and flash modes, but no zoom.
                p = copyOf(super.getParameters());
                p.set("focus-mode-values", "auto,continuous-picture,infinity");
                p.set("focus-mode", "auto");
                p.set("flash-mode-values", "off,on,auto,torch");
                p.set("flash-mode", "off");
                p.set("max-num-focus-areas", "1");
                p.set("max-num-metering-areas", "1");
                p.set("zoom-supported", "true");
                p.set("max-zoom", "10");
                p.set("zoom", "0");
                p.set("zoom-ratios", "100,120,140,160,180,200,220,240,260,280,300");
                p.set("auto-exposure-lock-supported", "true");
                p.set("auto-whitebalance-lock-supported", "true");
                p.set("picture-size-values", "640x480,800x600,1280x960,1600x1200");
                p.set("jpeg-quality", "90");
                settings.put(cameraId, p);
            }
            return p;
        }
    }

    @Implementation
    protected void setParameters(Camera.Parameters params) {
        synchronized (settings) {
            settings.put(cameraId, copyOf(params));
        }
    }

    private Camera.Parameters copyOf(Camera.Parameters p) {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, camera));
        copy.unflatten(p.flatten());
        return copy;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        Looper looper = callerLooper();
        if (handler == null || handler.getLooper() != looper) {
            if (handler != null) {
                handler.removeCallbacks(frameTask);
            }
            handler = new Handler(looper);
        }
        handler.removeCallbacks(frameTask);
        handler.postDelayed(frameTask, FRAME_INTERVAL_MS);
        // Continuous focus settles on the new scene: the lens moves, then stops.
        final Camera.AutoFocusMoveCallback moves = focusMoveCallback;
        if (moves != null && "continuous-picture".equals(kept().getFocusMode())) {
            moves.onAutoFocusMoving(true, camera);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moves.onAutoFocusMoving(false, camera);
                }
            }, FOCUS_TIME_MS);
        }
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (handler != null) {
            handler.removeCallbacks(frameTask);
        }
    }

    @Implementation
    protected void release() {
        stopPreview();
        super.release();
        synchronized (opened) {
            opened.values().remove(camera);
        }
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        keepCallback(cb, false, false);
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        keepCallback(cb, false, true);
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        keepCallback(cb, true, false);
    }

    private void keepCallback(Camera.PreviewCallback cb, boolean buffered, boolean once) {
        callback = cb;
        withBuffer = buffered;
        oneShot = once;
    }

    /** The buffers are kept here only, as they are handed back after every frame. */
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        if (buffer != null) {
            buffers.add(buffer);
        }
    }

    @Implementation
    protected void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback cb) {
        focusMoveCallback = cb;
    }

    /** Focus completes, successfully, a moment after it was asked for. */
    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        if (cb != null) {
            handlerForCaller().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hasRequestedAutoFocus()) {
                        invokeAutoFocusCallback(true, camera);
                    }
                }
            }, FOCUS_TIME_MS);
        }
    }

    /** Preview stops, then shutter, raw (no data) and JPEG callbacks follow, as on a device. */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        final byte[] picture = makeJpeg();
        stopPreview();
        handlerForCaller().post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(picture, camera);
                }
            }
        });
    }

    private Handler handlerForCaller() {
        return new Handler(callerLooper());
    }

    private static Looper callerLooper() {
        return Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    }

    private void deliverFrame() {
        Camera.PreviewCallback cb = callback;
        if (cb == null) {
            return;
        }
        Camera.Size size = kept().getPreviewSize();
        byte[] frame = makeFrame(size.width, size.height);
        byte[] data;
        if (withBuffer) {
            data = null;
            for (int i = 0; i < buffers.size(); i++) {
                if (buffers.get(i).length >= frame.length) {
                    data = buffers.remove(i);
                    break;
                }
            }
            if (data == null) {
                // No free buffer: the device drops the frame.
                return;
            }
            System.arraycopy(frame, 0, data, 0, frame.length);
        } else {
            data = frame;
        }
        if (oneShot) {
            callback = null;
            oneShot = false;
        }
        cb.onPreviewFrame(data, camera);
    }

    /** What stands in front of the cameras: a picture, or null for the drifting light bands. */
    private static volatile Bitmap scene;

    /** Puts a picture in front of the cameras (null takes it away); it fills the frame. */
    public static void setScene(Bitmap picture) {
        scene = picture;
    }

    /**
     * The scene: the picture in front of the camera, or diagonal light bands that drift a little
     * each frame, over colours that change across the picture (NV21: the Y plane, then V/U pairs).
     */
    private byte[] makeFrame(int width, int height) {
        Bitmap picture = scene;
        lastFrame = picture != null ? toNv21(Bitmap.createScaledBitmap(picture, width, height, true))
                : lightBands(width, height);
        lastWidth = width;
        lastHeight = height;
        return lastFrame;
    }

    private byte[] lightBands(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        int shift = frameIndex++ * 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (32 + ((x + y + shift) % 192));
            }
        }
        int offset = width * height;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                frame[offset + y * width + 2 * x] = (byte) (96 + 64 * x * 2 / width);
                frame[offset + y * width + 2 * x + 1] = (byte) (96 + 64 * y * 2 / height);
            }
        }
        return frame;
    }

    private static byte[] toNv21(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                frame[y * width + x] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int at = width * height + (y / 2) * width + x;
                    frame[at] = (byte) clamp(0.5f * r - 0.4187f * g - 0.0813f * b + 128);
                    frame[at + 1] = (byte) clamp(-0.1687f * r - 0.3313f * g + 0.5f * b + 128);
                }
            }
        }
        return frame;
    }

    /** JPEG of the current frame, scaled to the picture size, at the JPEG quality set. */
    private byte[] makeJpeg() {
        Camera.Parameters p = kept();
        if (lastFrame == null) {
            Camera.Size preview = p.getPreviewSize();
            makeFrame(preview.width, preview.height);
        }
        int width = lastWidth;
        int height = lastHeight;
        int[] argb = new int[width * height];
        int offset = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = lastFrame[y * width + x] & 0xff;
                int pair = offset + (y / 2) * width + (x & ~1);
                int v = (lastFrame[pair] & 0xff) - 128;
                int u = (lastFrame[pair + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        Camera.Size size = p.getPictureSize();
        Bitmap picture = Bitmap.createScaledBitmap(frame, size.width, size.height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, p.getJpegQuality(), out);
        if (picture != frame) {
            picture.recycle();
        }
        frame.recycle();
        return out.toByteArray();
    }

    private static int clamp(float value) {
        int v = Math.round(value);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
