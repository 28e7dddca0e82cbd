/*
 * Returns a copy of a bitmap darkened by a vertical fade that is strongest at the bottom edge and
 * clear toward the top. transform first draws the image over the whole canvas. It then draws a
 * second rectangle over it with a linear gradient shader, which blends on top of the image.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

public final class GradientOverlayTransformation implements ImageTransformation {
    /*
     * Options
     */
    private int overlayColor = 0x55000000;
    /**
     * overlayColor is semi-transparent black, the color at the bottom edge. gradientEnd is the
     * fraction of the height, measured from the bottom, where the fade becomes fully transparent;
     * with 0.5 and height 180 the image is clear from y=90 upward.
     */
    private float gradientEnd = 1.0f;

    /*
     * Override
     */
    @Override
    public final Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap gradientBitmap = Bitmap.createBitmap(source, 0, 0, width, height);
        Bitmap output = Bitmap.createBitmap(width, height, source.getConfig());

        if (gradientBitmap != source) {
            source.recycle();
        }

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Image
        paint.setShader(new BitmapShader(gradientBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);

        // Gradient
        int[] colors = new int[] {
                overlayColor,
                0x00000000
        };

        float[] positions = new float[] {
            0.0f,
            this.gradientEnd
        };

        LinearGradient shader = new LinearGradient(
                0f,
                height,
                0f,
                0f,
                colors,
                positions,
                Shader.TileMode.CLAMP
        );


        paint.setShader(shader);
        canvas.drawRect(0, 0, width, height, paint);

        gradientBitmap.recycle();

        return output;
    }
    @Override
    public final String getName() {
        return "gradient_overlay";
    }
}
