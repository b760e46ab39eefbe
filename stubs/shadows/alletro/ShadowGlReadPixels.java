// Robolectric shadow, part of the stand-in for the app's GL renderer (the host has no GL; see
// README): glReadPixels inside a draw of the stand-in renderer (com.alletro.render.BaseRenderer)
// reads the picture that renderer draws, as RGBA bytes with the bottom row first, as GL gives
// them. Everything else of GLES20 stays with Robolectric's own shadow.
package shadows.alletro;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alletro.render.BaseRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Implements(GLES20.class)
public class ShadowGlReadPixels extends ShadowGLES20 {

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        if (!(pixels instanceof ByteBuffer) || format != GLES20.GL_RGBA || type != GLES20.GL_UNSIGNED_BYTE) {
            return;
        }
        Bitmap region = BaseRenderer.readPixels(x, y, width, height);
        if (region == null) {
            return;
        }
        ByteBuffer out = (ByteBuffer) pixels;
        int w = Math.min(width, region.getWidth());
        int h = Math.min(height, region.getHeight());
        int[] row = new int[w];
        for (int glRow = 0; glRow < h; glRow++) {
            region.getPixels(row, 0, w, 0, h - 1 - glRow, w, 1);
            out.position(glRow * width * 4);
            for (int i = 0; i < w; i++) {
                int c = row[i];
                out.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            }
        }
        out.position(0);
        region.recycle();
    }
}
