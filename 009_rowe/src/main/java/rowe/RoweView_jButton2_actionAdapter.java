/*
 * Passes each action event it receives, unchanged, to the RoweView it was built with, by calling
 * jButton2_actionPerformed.
 */
package rowe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RoweView_jButton2_actionAdapter implements ActionListener{
	RoweView adaptee;
	RoweView_jButton2_actionAdapter(RoweView adaptee){
		this.adaptee=adaptee;
	}
	@Override
	public void actionPerformed(ActionEvent e){
		adaptee.jButton2_actionPerformed(e);
	}
}
