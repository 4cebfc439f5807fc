/*
 * Builds a vertical strip of a cylinder around the origin as pairs of triangles with matching
 * texture coordinates, stored in the vertex and texture buffers inherited from Plane.
 * initVertexData reads ratio, so the constructor runs it again once ratio is set. A smaller ratio
 * narrows the arc, flattens the depth radius and makes the strip taller.
 */
package com.vr360.rendermode.object;

import android.content.Context;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * vr 180
 * 设观察者在原点处
 */
public class Cylinder extends Plane {

    /**
     * Used both as the horizontal radius and as a factor in the height.
     */
    private final float SCALE = 0.75f;

    float r = 1;
    float h = 0.25f;
    int n = 36;

    public float ratio = 1f;

    public Cylinder(Context c) {
        super(c);
        // Plane's constructor built the mesh before ratio was set; build it again with ratio 1.
        initVertexData();
    }

    public float getTexCoor(float range, double currAngle){
        return (float) (currAngle / range);
    }

    @Override
    public void initVertexData()
    {
        r = this.SCALE;
        // With SCALE 0.75, h = 2π·0.75/4·0.75 ≈ 0.884.
        h = (float)(2*Math.PI * r / 4. *this.SCALE * 1);
        n = 36;

        float currentRatio = this.ratio;
        // depth radius, stretched by the ratio
        float rz = currentRatio * this.SCALE;
        h = (1-currentRatio+1) * h;

        // ratio = 1 sweeps −90° to 270°, a full 360° in 36 steps of 10°; ratio = 0.5 sweeps −45°
        // to 225°, which is 270° in steps of 7.5°.
        float fromAngle = -90*(currentRatio);
        float toAngle = 90*(currentRatio) + 180;
        float sweep = toAngle - fromAngle;
        float currAngle = fromAngle;
        float angleSpan =  sweep/ n;

        // Exactly n segments are written, each two triangles of 6 vertices, and both arrays are
        // sized for that count.
        vCount = n * 6;
        float[] vertexArray = new float[vCount * 3];
        float[] texCoor = new float[vCount * 2];

        int index = 0;
        int indexT = 0;
        // Comparing the rounded-up angle stops the loop when float drift leaves currAngle just
        // under toAngle after n steps; otherwise one more segment would run past the end of the
        // arrays.
        while(Math.ceil(currAngle) < toAngle) {
            float prevAngle = currAngle;
            double currArc = Math.toRadians(currAngle);
            currAngle += angleSpan;
            double nextArc = Math.toRadians(currAngle);

            //left down
            vertexArray[index++] = (float) (r * Math.cos(currArc));
            vertexArray[index++] = -h / 2f;
            vertexArray[index++] = (float) (rz * Math.sin(currArc));
            // u is the raw angle divided by the arc length, so with ratio 1 it runs from −0.25 to
            // 0.75 before the shift below; v is 1 on the bottom edge and 0 on the top.
            texCoor[indexT++] = getTexCoor(sweep, prevAngle);
            texCoor[indexT++] = 1;

            //right top
            vertexArray[index++] = (float) (r * Math.cos(nextArc));
            vertexArray[index++] = h / 2f;
            vertexArray[index++] = (float) (rz * Math.sin(nextArc));
            texCoor[indexT++] = getTexCoor(sweep, currAngle);
            texCoor[indexT++] = 0;

            //left top
            vertexArray[index++] = (float) (r * Math.cos(currArc));
            vertexArray[index++] = h / 2f;
            vertexArray[index++] = (float) (rz * Math.sin(currArc));
            texCoor[indexT++] = getTexCoor(sweep, prevAngle);
            texCoor[indexT++] = 0;

            //left down
            vertexArray[index++] = (float) (r * Math.cos(currArc));
            vertexArray[index++] = -h / 2f;
            vertexArray[index++] = (float) (rz * Math.sin(currArc));
            texCoor[indexT++] = getTexCoor(sweep, prevAngle);
            texCoor[indexT++] = 1;

            //right down
            vertexArray[index++] = (float) (r * Math.cos(nextArc));
            vertexArray[index++] = -h / 2f;
            vertexArray[index++] = (float) (rz * Math.sin(nextArc));
            texCoor[indexT++] = getTexCoor(sweep, currAngle);
            texCoor[indexT++] = 1;

            //right top
            vertexArray[index++] = (float) (r * Math.cos(nextArc));
            vertexArray[index++] = h / 2f;
            vertexArray[index++] = (float) (rz * Math.sin(nextArc));
            texCoor[indexT++] = getTexCoor(sweep, currAngle);
            texCoor[indexT++] = 0;
        }

        //modify tex coor
        for (int i=0; i<texCoor.length; i+=2){
            // mDeltaX shifts every u coordinate by the same amount, which slides the texture
            // around the strip.
            texCoor[i] += mDeltaX;
        }

        // Direct buffers in native byte order are the layout that GL vertex attribute calls read.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertexArray.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asFloatBuffer();
        mVertexBuffer.put(vertexArray);
        ((Buffer) mVertexBuffer).position(0);

        ByteBuffer vbb3 = ByteBuffer.allocateDirect(texCoor.length * 4);
        vbb3.order(ByteOrder.nativeOrder());

        mTexCoorBuffer = vbb3.asFloatBuffer();
        mTexCoorBuffer.put(texCoor);
        ((Buffer) mTexCoorBuffer).position(0);
    }
}
