/*
 * Crops a bitmap to its centered square and paints it as a circle inside a solid ring of
 * borderColor. transform draws a full circle in the border color first. It then draws the image
 * circle on top with a radius smaller by borderWidth, so a ring of that width stays visible.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public final class CircleTransformation implements ImageTransformation {
    /*
     * Options
     */
    private int borderColor;
    private float borderWidth;


    /*
     * Constructor
     */
    public CircleTransformation() {
        this.borderColor = 0xff848383;
        this.borderWidth = 3;
    }
    public CircleTransformation(int borderColor) {
        this.borderColor = borderColor;
        this.borderWidth = 4;
    }


    /*
     * Override
     */
    @Override
    public final Bitmap transform(Bitmap source) {
        // For a 200x300 source, size is 200, x is 0 and y is 50, so the middle 200x200 region is
        // kept.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        Bitmap output = Bitmap.createBitmap(size, size, source.getConfig());

        // The source is recycled only when createBitmap returned a different bitmap from it.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        float r = size / 2f;

        // Border
        paint.setColor(borderColor);
        canvas.drawCircle(r, r, r, paint);

        // Image
        paint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // With size 200, r is 100 and the image circle has radius 97 with the default width of 3.
        canvas.drawCircle(r, r, r - this.borderWidth, paint);

        squaredBitmap.recycle();

        return output;
    }

    @Override
    public final String getName() {
        return "circle";
    }
}
