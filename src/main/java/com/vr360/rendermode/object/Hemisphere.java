/*
 * Builds a hemisphere of radius 2 below the z=0 plane as a list of triangles, plus a matching
 * texture-coordinate buffer. initVertexData walks 5° bands from the equator down and 5° steps
 * around the circle, writing two triangles per cell. generateTexCoor lays out one texture cell per
 * mesh cell in the same order, so the two buffers line up vertex for vertex.
 */
package com.vr360.rendermode.object;

import android.content.Context;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Hemisphere extends Plane {

	private final float R = 2.0f; // radius

	public Hemisphere(Context c) {
		super(c);
	}

	@Override
	public void initVertexData()
	{
		List<Float> pos = new ArrayList<Float>();

		// 5.0f is exact in float, so the loops run exactly 18 bands (0° to −85°) and 72 steps
		// (360° down to 5°). Each cell's lower edge is at vAngle−5 and its other side at hAngle−5,
		// so the last band reaches the pole at −90°.
		for(float vAngle = 0; vAngle>-90.0f; vAngle -= 5.0f){
			for(float hAngle = 360.0f; hAngle > 0f; hAngle -= 5.0f){
				float x0 = (float)(R * Math.cos(Math.toRadians(vAngle)) * Math.cos(Math.toRadians(hAngle)));
				float y0 = (float)(R * Math.cos(Math.toRadians(vAngle)) * Math.sin(Math.toRadians(hAngle)));
				float z0 = (float)(R * Math.sin(Math.toRadians(vAngle)));
				
				float x1 = (float)(R * Math.cos(Math.toRadians(vAngle-5.0f)) * Math.cos(Math.toRadians(hAngle)));
				float y1 = (float)(R * Math.cos(Math.toRadians(vAngle-5.0f)) * Math.sin(Math.toRadians(hAngle)));
				float z1 = (float)(R * Math.sin(Math.toRadians(vAngle-5.0f)));
				
				float x2 = (float)(R * Math.cos(Math.toRadians(vAngle-5.0f)) * Math.cos(Math.toRadians(hAngle-5.0f)));
				float y2 = (float)(R * Math.cos(Math.toRadians(vAngle-5.0f)) * Math.sin(Math.toRadians(hAngle-5.0f)));
				float z2 = (float)(R * Math.sin(Math.toRadians(vAngle-5.0f)));
				
				float x3 = (float)(R * Math.cos(Math.toRadians(vAngle)) * Math.cos(Math.toRadians(hAngle-5.0f)));
				float y3 = (float)(R * Math.cos(Math.toRadians(vAngle)) * Math.sin(Math.toRadians(hAngle-5.0f)));
				float z3 = (float)(R * Math.sin(Math.toRadians(vAngle)));
				
				// Two triangles per cell, (p0,p1,p3) and (p3,p1,p2), giving 18·72·6 = 7776
				// vertices.
				pos.add(x0);
				pos.add(y0);
				pos.add(z0);
				
				pos.add(x1);
				pos.add(y1);
				pos.add(z1);
				
				pos.add(x3);
				pos.add(y3);
				pos.add(z3);
				
				pos.add(x3);
				pos.add(y3);
				pos.add(z3);
				
				pos.add(x1);
				pos.add(y1);
				pos.add(z1);
				
				pos.add(x2);
				pos.add(y2);
				pos.add(z2);
			}
		}
		
		vCount = pos.size()/3;

        // vertex
		float[] vertex = new float[vCount*3];
		// Unboxes the list into a plain array for the direct buffer.
		for(int i = 0; i<pos.size();i++){
			vertex[i] = pos.get(i);
		}
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertex.length*4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asFloatBuffer();
		mVertexBuffer.put(vertex);
		((Buffer) mVertexBuffer).position(0);

        // texture coord
        float[] textCoor = generateTexCoor(360/5, 90/5);
        ByteBuffer vbb3 = ByteBuffer.allocateDirect(textCoor.length*4);
        vbb3.order(ByteOrder.nativeOrder());
        mTexCoorBuffer = vbb3.asFloatBuffer();
        mTexCoorBuffer.put(textCoor);
        ((Buffer) mTexCoorBuffer).position(0);
	}


    /**
     * Yields bw·bh·6 (s,t) pairs; with 72 by 18 that is 7776, equal to vCount, which the shared
     * vertex order needs. Row i matches band vAngle = −5i, and column j matches hAngle = 360−5j.
     */
    public float[] generateTexCoor(int bw, int bh) {
        float[] result = new float[bw*bh*6*2];
        float sizew = 1.0f/bw;//列数
        float sizeh = 1.0f/bh;//行数
        int c = 0;
        for(int i=0; i<bh; i++){
            for(int j=0; j<bw; j++){
                //每行列一个矩形，由两个三角形构成，共六个点，12个纹理坐标
                float s = j*sizew;
                float t = i*sizeh;

                // The corner order (s,t),(s,t+h),(s+w,t),(s+w,t),(s,t+h),(s+w,t+h) mirrors
                // p0,p1,p3,p3,p1,p2, so s grows as hAngle falls and t grows toward the pole.
                result[c++] = s;
                result[c++] = t;

                result[c++] = s;
                result[c++] = t+sizeh;

                result[c++] = s+sizew;
                result[c++] = t;

                result[c++] = s+sizew;
                result[c++] = t;

                result[c++] = s;
                result[c++] = t+sizeh;

                result[c++] = s+sizew;
                result[c++] = t+sizeh;
            }
        }
        return result;
    }
}
