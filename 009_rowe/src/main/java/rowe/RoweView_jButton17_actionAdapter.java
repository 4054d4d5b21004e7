/*
 * Passes each action event it receives, unchanged, to the RoweView it was built with, by calling
 * jButton17_actionPerformed.
 */
package rowe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RoweView_jButton17_actionAdapter implements ActionListener{
	RoweView adaptee;
	RoweView_jButton17_actionAdapter(RoweView adaptee){
		this.adaptee=adaptee;
	}
	@Override
	public void actionPerformed(ActionEvent e){
		adaptee.jButton17_actionPerformed(e);
	}
}
