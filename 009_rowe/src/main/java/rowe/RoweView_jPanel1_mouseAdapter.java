/*
 * Forwards mouse releases to RoweView's jPanel1_mouseReleased; the other MouseAdapter callbacks
 * keep their empty defaults, so presses and clicks are ignored.
 */
package rowe;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RoweView_jPanel1_mouseAdapter extends MouseAdapter{
	RoweView adaptee;
	RoweView_jPanel1_mouseAdapter(RoweView adaptee){
		this.adaptee=adaptee;
	}
	@Override 
	public void mouseReleased(MouseEvent e){
		adaptee.jPanel1_mouseReleased(e);
	}
}
