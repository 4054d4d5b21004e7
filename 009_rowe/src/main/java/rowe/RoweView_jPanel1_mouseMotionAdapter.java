/*
 * Forwards mouse moves and drags to RoweView's jPanel1_mouseMoved and jPanel1_mouseDragged.
 */
package rowe;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class RoweView_jPanel1_mouseMotionAdapter extends MouseMotionAdapter{
	RoweView adaptee;
	RoweView_jPanel1_mouseMotionAdapter(RoweView adaptee){
		this.adaptee=adaptee;
	}
	@Override
	public void mouseMoved(MouseEvent e){
		adaptee.jPanel1_mouseMoved(e);
	}
	/**
	 * While a button is held, AWT reports motion here rather than to mouseMoved, so the view gets
	 * drags only through jPanel1_mouseDragged.
	 */
	@Override
	public void mouseDragged(MouseEvent e){
		adaptee.jPanel1_mouseDragged(e);
	}
}
