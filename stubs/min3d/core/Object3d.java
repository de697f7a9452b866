/*
 * Stand-in for the min3d 3D library (modified version): a mesh of textured triangles with room
 * for maxVertices vertices and maxFaces faces, placed at position() and turned by a rotation
 * matrix.
 */
package min3d.core;

import min3d.vos.Number3d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Object3d {
	float[] points;
	float[] uvs;
	short[] faces;
	int vertexCount;
	int faceCount;
	Number3d position = new Number3d();
	boolean visible = true;
	TextureList textures = new TextureList();
	/** Columns: where the object's x, y and z axes point in the scene. */
	float[] rotation = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	FloatBuffer pointBuffer;
	FloatBuffer uvBuffer;
	ShortBuffer faceBuffer;

	public Object3d(int maxVertices, int maxFaces) {
		points = new float[maxVertices * 3];
		uvs = new float[maxVertices * 2];
		faces = new short[maxFaces * 3];
	}

	public Number3d position() {
		return position;
	}

	public void isVisible(boolean visible) {
		this.visible = visible;
	}

	public TextureList textures() {
		return textures;
	}

	public void setRotationMatrix(Number3d xAxis, Number3d yAxis, Number3d zAxis) {
		rotation = new float[] { xAxis.x, xAxis.y, xAxis.z, yAxis.x, yAxis.y, yAxis.z,
				zAxis.x, zAxis.y, zAxis.z };
	}

	/** Returns the index of the new vertex; more than maxVertices throws. */
	public int addVertex(float x, float y, float z, float u, float v) {
		points[vertexCount * 3] = x;
		points[vertexCount * 3 + 1] = y;
		points[vertexCount * 3 + 2] = z;
		uvs[vertexCount * 2] = u;
		uvs[vertexCount * 2 + 1] = v;
		pointBuffer = null;
		return vertexCount++;
	}

	/** A triangle of three vertex indices; more than maxFaces throws. */
	public void addFace(int a, int b, int c) {
		faces[faceCount * 3] = (short) a;
		faces[faceCount * 3 + 1] = (short) b;
		faces[faceCount * 3 + 2] = (short) c;
		faceCount++;
		pointBuffer = null;
	}

	/** Fills the buffers the renderer draws from, again after each change of the mesh. */
	void buildBuffers() {
		if (pointBuffer != null) {
			return;
		}
		pointBuffer = ByteBuffer.allocateDirect(vertexCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		pointBuffer.put(points, 0, vertexCount * 3).position(0);
		uvBuffer = ByteBuffer.allocateDirect(vertexCount * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		uvBuffer.put(uvs, 0, vertexCount * 2).position(0);
		faceBuffer = ByteBuffer.allocateDirect(faceCount * 3 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		faceBuffer.put(faces, 0, faceCount * 3).position(0);
	}
}
