/*
 * Passes each action event it receives, unchanged, to the RoweView it was built with, by calling
 * jButton3_actionPerformed.
 */
package rowe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RoweView_jButton3_actionAdapter implements ActionListener{
	RoweView adaptee;
	RoweView_jButton3_actionAdapter(RoweView adaptee){
		this.adaptee=adaptee;
	}
	@Override
	public void actionPerformed(ActionEvent e){
		adaptee.jButton3_actionPerformed(e);
	}
}
