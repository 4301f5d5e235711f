package com.zenrarix.lighter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * One spark of the lighter wheel: a short bright line that flies from its start point along the
 * angle, up to range pixels over the duration, and fades out. finished is set once the duration
 * has passed.
 */
public class LineParticle {

    public boolean finished = false;

    private final float startX, startY;
    private final float dirX, dirY;
    private final float range;
    private final long duration;
    private final long startTime;
    private final Paint paint = new Paint();

    public LineParticle(float x, float y, float angleDegrees, float range, long durationMs) {
        this.startX = x;
        this.startY = y;
        this.dirX = (float) Math.cos(Math.toRadians(angleDegrees));
        this.dirY = (float) Math.sin(Math.toRadians(angleDegrees));
        this.range = range;
        this.duration = durationMs;
        this.startTime = System.currentTimeMillis();
        paint.setColor(Color.rgb(255, 230, 140));
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
    }

    public void draw(Canvas canvas) {
        float t = (float) (System.currentTimeMillis() - startTime) / duration;
        if (t >= 1) {
            finished = true;
            return;
        }
        float head = range * t;
        float tail = Math.max(0, head - range * 0.1f);
        paint.setAlpha((int) (255 * (1 - t)));
        canvas.drawLine(startX + dirX * tail, startY + dirY * tail,
                startX + dirX * head, startY + dirY * head, paint);
    }
}
