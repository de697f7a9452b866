/*
 * Holds one piece's board coordinates and slides it smoothly to a new spot, copying the result
 * onto an optional Object3d. setPosition jumps at once, setDestiny starts a timed move, and
 * updatePosition must be called each frame to advance it. A moveStartTime of -1 marks no move in
 * progress.
 */
package com.telbeza.chess;

import android.util.FloatMath;

import min3d.core.Object3d;

/**
 * An element from the piece pool that can be set to a certain object3d
 */
public class PiecePoolElement {
	public static final String TAG = "PiecePoolElement";
	
	public Object3d getPiece3d() {
		return piece3d;
	}

	public void setPiece3d(Object3d piece3d) {
		this.piece3d = piece3d;
	}

	public char getPieceChar() {
		return pieceChar;
	}

	public void setPieceChar(char pieceChar) {
		this.pieceChar = pieceChar;
	}

	Object3d piece3d;
	char pieceChar;
	float x, y;
	
	float originX, originY;
	float destinyX, destinyY;
	/**
	 * moveStartTime is the start time in milliseconds, or -1 when idle; moveTime is the duration.
	 */
	long moveStartTime=-1, moveTime=1000;
	
	boolean hidden=false;
	
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		this.destinyX=x;
		this.destinyY=y;
		this.moveStartTime=-1;
		
		if (piece3d!=null) {
			this.piece3d.position().setAll(x, y, 0);
			this.piece3d.isVisible(!hidden);
		}
	}
	
	/**
	 * A zero or negative duration jumps immediately. Asking again for the current destination does
	 * not restart a move already under way.
	 */
	public void setDestiny(float x, float y, long moveTime) {
		if (moveTime<=0) {
			setPosition(x, y);
		} else {
			if ((this.destinyX!=x)||(this.destinyY!=y)) {
				this.originX=this.x;
				this.originY=this.y;
				this.destinyX=x;
				this.destinyY=y;
				this.moveStartTime=System.currentTimeMillis();
				this.moveTime=moveTime;
			}
		}
	}
	
	/**
	 * Eases with v = sin(pi/2 * dt/moveTime): fast at first and slowing at the end. With moveTime
	 * 1000 and dt 500, v ≈ 0.707, so the piece is about 71% of the way there. The piece stays
	 * visible while moving even if hidden, and hidden applies at the end. Returns true for every
	 * call made during a move, including the final one.
	 */
	public boolean updatePosition() {
		boolean updated=false;
		
		if (moveStartTime!=-1) {
			float dt=System.currentTimeMillis()-moveStartTime;
			
			if (dt>=moveTime) {
				// End
				this.moveStartTime=-1;
				this.x=this.destinyX;
				this.y=this.destinyY;
				if (this.piece3d!=null) {
					this.piece3d.isVisible(!hidden);
				}
			} else {
				// Update
				float v= FloatMath.sin((float)(Math.PI/2f)*(dt/moveTime));
				this.x=this.originX+(this.destinyX-this.originX)*v;
				this.y=this.originY+(this.destinyY-this.originY)*v;
				if (this.piece3d!=null) {
					this.piece3d.isVisible(true);
				}
			}

			if (this.piece3d!=null) {
				this.piece3d.position().setAll(this.x, this.y, 0);
			}

			updated=true;
		}
		return updated;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public boolean isMoving() {
		return (moveStartTime!=-1);
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
