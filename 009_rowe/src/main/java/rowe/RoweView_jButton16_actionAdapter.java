/*
 * Implements ActionListener by passing every received event, unchanged, to
 * jButton16_actionPerformed on the RoweView given at construction.
 */
package rowe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RoweView_jButton16_actionAdapter implements ActionListener {
    RoweView adaptee;

    RoweView_jButton16_actionAdapter(RoweView adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.jButton16_actionPerformed(e);
    }
}
