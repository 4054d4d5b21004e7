/*
 * Builds the Swing window around an ImagePanel bound to a daemon host and an optional session id,
 * and places every component by fixed pixel bounds. Each of the seventeen buttons hands its action
 * to a panel method, and most then call update_status so the labels under the image match the
 * panel's new state. Mouse movement over the panel fills the colour and cursor-position labels
 * from values the panel reports. Closing the window takes the same path as the close button, which
 * closes the panel's img_interface before disposing. main builds the view on the event thread and
 * exits with status 1 when the panel has no img_interface.
 */
package rowe;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The main window of the viewer: a row of buttons above the image panel and the status texts below it.
 * <p>
 * Start: {@code rowe.RoweView <daemon host> [session id]}; without a session id a new session is opened.
 */
public class RoweView extends JFrame{
	ImagePanel jPanel1;
	JButton jButton1=new JButton();
	JButton jButton2=new JButton();
	JButton jButton3=new JButton();
	JButton jButton4=new JButton();
	JButton jButton5=new JButton();
	JButton jButton6=new JButton();
	JButton jButton7=new JButton();
	JButton jButton8=new JButton();
	JButton jButton9=new JButton();
	JButton jButton10=new JButton();
	JButton jButton11=new JButton();
	JButton jButton12=new JButton();
	JButton jButton13=new JButton();
	JButton jButton14=new JButton();
	JButton jButton15=new JButton();
	JButton jButton16=new JButton();
	JButton jButton17=new JButton();
	JLabel rgb_values=new JLabel();
	JLabel cursorposition=new JLabel();
	JLabel image_data=new JLabel();
	JLabel statusbar=new JLabel();
	JFileChooser fileChooser=new JFileChooser();
	boolean high_quality=false;

	/**
	 * rowe_view is set before anything else so the panel can reach this window; without an
	 * img_interface jbInit is skipped, leaving an empty frame that main never shows.
	 */
	public RoweView(String host,String session_id){
		jPanel1=new ImagePanel(host,new Rectangle(10,80,800,560),session_id);
		jPanel1.rowe_view=this;
		if(jPanel1.img_interface!=null){	// without a connection main says so and ends
			jbInit();
		}
	}

	private void jbInit(){
		setTitle("ROWE-View");
		// With no layout manager every component needs setBounds, so a change of window or panel
		// size means moving the others by hand.
		getContentPane().setLayout(null);
		setSize(830,720);
		// Closing does nothing by itself; the listener below routes it through
		// jButton17_actionPerformed so the session's img_interface is closed before dispose.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e){
				jButton17_actionPerformed(null);
			}
		});
		// keys and buttons are parallel: the i-th key labels the i-th button, so both lists must
		// keep the same order and length.
		String[] keys={"open","save_local","save_daemon","print","delete_image","zoom_in","zoom_out","left","right",
			"up","down","undo","whole_image","refresh","high_quality","mode_view","close"};
		JButton[] buttons={jButton1,jButton2,jButton3,jButton4,jButton5,jButton6,jButton7,jButton8,jButton9,
			jButton10,jButton11,jButton12,jButton13,jButton14,jButton15,jButton16,jButton17};
		for(int i=0;i<buttons.length;i++){
			buttons[i].setText(Language.__(keys[i]));
			buttons[i].setMargin(new java.awt.Insets(2,2,2,2));
			// Nine buttons a row, 88 wide at a 90 step: i=0..8 sit at y=5, i=9..16 at y=40, e.g.
			// jButton10 (i=9) at x=10, y=40, ending at y=70 above the panel at y=80.
			buttons[i].setBounds(10+(i%9)*90,5+(i/9)*35,88,30);
			getContentPane().add(buttons[i]);
		}
		jButton1.addActionListener(new RoweView_jButton1_actionAdapter(this));
		jButton2.addActionListener(new RoweView_jButton2_actionAdapter(this));
		jButton3.addActionListener(new RoweView_jButton3_actionAdapter(this));
		jButton4.addActionListener(new RoweView_jButton4_actionAdapter(this));
		jButton5.addActionListener(new RoweView_jButton5_actionAdapter(this));
		jButton6.addActionListener(new RoweView_jButton6_actionAdapter(this));
		jButton7.addActionListener(new RoweView_jButton7_actionAdapter(this));
		jButton8.addActionListener(new RoweView_jButton8_actionAdapter(this));
		jButton9.addActionListener(new RoweView_jButton9_actionAdapter(this));
		jButton10.addActionListener(new RoweView_jButton10_actionAdapter(this));
		jButton11.addActionListener(new RoweView_jButton11_actionAdapter(this));
		jButton12.addActionListener(new RoweView_jButton12_actionAdapter(this));
		jButton13.addActionListener(new RoweView_jButton13_actionAdapter(this));
		jButton14.addActionListener(new RoweView_jButton14_actionAdapter(this));
		jButton15.addActionListener(new RoweView_jButton15_actionAdapter(this));
		jButton16.addActionListener(new RoweView_jButton16_actionAdapter(this));
		jButton17.addActionListener(new RoweView_jButton17_actionAdapter(this));
		jPanel1.addMouseListener(new RoweView_jPanel1_mouseAdapter(this));
		jPanel1.addMouseMotionListener(new RoweView_jPanel1_mouseMotionAdapter(this));
		getContentPane().add(jPanel1);
		// The panel spans y=80 to 640, so the three labels share the row at 645 and the status bar
		// takes the row below.
		rgb_values.setBounds(10,645,150,20);
		cursorposition.setBounds(160,645,200,20);
		image_data.setBounds(360,645,250,20);
		statusbar.setBounds(10,665,800,20);
		getContentPane().add(rgb_values);
		getContentPane().add(cursorposition);
		getContentPane().add(image_data);
		getContentPane().add(statusbar);
		jPanel1.showCompleteImage(true,true);
		update_status();
	}

	/** Section size and original size of the image. */
	void update_status(){
		image_data.setText(jPanel1.image_data());
		statusbar.setText(jPanel1.statusbar());
	}

	/** Open a file and load it into the daemon's session. */
	void jButton1_actionPerformed(ActionEvent e){
		if(fileChooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
			jPanel1.img_interface.setImage(fileChooser.getSelectedFile());
			jPanel1.showCompleteImage(true,true);
			update_status();
		}
	}

	/** Save the shown section to a local file. */
	void jButton2_actionPerformed(ActionEvent e){
		if(fileChooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION){
			File file=fileChooser.getSelectedFile();
			jPanel1.Save(file.getPath());
		}
	}

	/** Save the shown section on the daemon, through its file device. */
	void jButton3_actionPerformed(ActionEvent e){
		jPanel1.startPrint("Save");
	}

	/** Print the shown section. */
	void jButton4_actionPerformed(ActionEvent e){
		jPanel1.startPrint("Print");
	}

	/** Delete the image from the session. */
	void jButton5_actionPerformed(ActionEvent e){
		jPanel1.delete_image();
		update_status();
	}

	void jButton6_actionPerformed(ActionEvent e){
		jPanel1.zoom_plus();
		update_status();
	}

	void jButton7_actionPerformed(ActionEvent e){
		jPanel1.zoom_minus();
		update_status();
	}

	void jButton8_actionPerformed(ActionEvent e){
		jPanel1.showBeside(1);
		update_status();
	}

	void jButton9_actionPerformed(ActionEvent e){
		jPanel1.showBeside(2);
		update_status();
	}

	void jButton10_actionPerformed(ActionEvent e){
		jPanel1.showBeside(3);
		update_status();
	}

	void jButton11_actionPerformed(ActionEvent e){
		jPanel1.showBeside(4);
		update_status();
	}

	void jButton12_actionPerformed(ActionEvent e){
		jPanel1.undo();
		update_status();
	}

	void jButton13_actionPerformed(ActionEvent e){
		jPanel1.showCompleteImage(true,false);
		update_status();
	}

	void jButton14_actionPerformed(ActionEvent e){
		jPanel1.Refresh();
		update_status();
	}

	/** Switches between high and low quality and fetches the shown image again. */
	void jButton15_actionPerformed(ActionEvent e){
		high_quality=!high_quality;
		// The quality goes to the interface before Refresh so the refetch uses it; the button then
		// names the mode the next click would switch to.
		jPanel1.img_interface.setpreview_hq(high_quality);
		jButton15.setText(Language.__(high_quality?"low_quality":"high_quality"));
		jPanel1.Refresh();
	}

	/** Steps the mouse mode: view, select, colour. */
	void jButton16_actionPerformed(ActionEvent e){
		// Cycles view, select, colour_choose and back to view; any other modus value also falls to
		// view.
		if(jPanel1.modus=="view"){
			jPanel1.change_modus("select");
			jButton16.setText(Language.__("mode_select"));
		}else if(jPanel1.modus=="select"){
			jPanel1.change_modus("colour_choose");
			jButton16.setText(Language.__("mode_colour"));
		}else{
			jPanel1.change_modus("view");
			jButton16.setText(Language.__("mode_view"));
		}
	}

	/** Closes the session and the window. */
	void jButton17_actionPerformed(ActionEvent e){
		try{
			// A failure to close is only printed; dispose still runs, so the window always goes
			// away.
			jPanel1.img_interface.close();
		}catch(Exception ex){
			System.out.println(ex.getMessage());
		}
		dispose();
	}

	void jPanel1_mouseReleased(MouseEvent e){
		update_status();
	}

	void jPanel1_mouseMoved(MouseEvent e){
		rgb_values.setText(jPanel1.rgb_values());
		double[] pos=jPanel1.cursorposition();
		// pos[0] and pos[2] scale, pos[1] and pos[3] offset, pos[4] and pos[5] bound the drawn
		// image: with pos={2,100,2,50,400,300} and the mouse at (10,20) the label shows x: 120 y:
		// 90; outside the bound it is cleared.
		if(e.getX()<pos[4]&&e.getY()<pos[5]){
			cursorposition.setText("x: "+(int)(pos[1]+e.getX()*pos[0])+"  y: "+(int)(pos[3]+e.getY()*pos[2])+" (px)");
		}else{
			cursorposition.setText("");
		}
	}

	void jPanel1_mouseDragged(MouseEvent e){
		// Dragging reuses the move handler so the labels keep following the mouse during a drag.
		jPanel1_mouseMoved(e);
	}

	public static void main(final String[] args){
		// Exit status 2 marks a bad command line, as against 1 for a failed connection below.
		if(args.length<1){
			System.err.println("usage: rowe.RoweView <daemon host> [session id]");
			System.exit(2);
		}
		// The window is built and shown on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				// A missing second argument passes a null session id.
				RoweView view=new RoweView(args[0],args.length>1?args[1]:null);
				if(view.jPanel1.img_interface==null){
					System.err.println("no connection to the image daemon on "+args[0]);
					System.exit(1);
				}
				view.setVisible(true);
			}
		});
	}
}
