package Braratia.aam;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog that asks for one line of text: the prompt, a text field, OK and Cancel.
 * Enter in the field is OK.
 */
public class TypeInDialog extends JDialog implements ActionListener
{
	JTextField field = new JTextField(20);
	JButton okButton = new JButton("OK");
	JButton cancelButton = new JButton("Cancel");
	boolean ok = false;

	public TypeInDialog(Frame owner, String title, String prompt)
	{
		super(owner, title, true);
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(new JLabel(prompt), BorderLayout.NORTH);
		getContentPane().add(field, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		field.addActionListener(this);
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e)
	{
		ok = (e.getSource() != cancelButton);
		setVisible(false);
	}

	/** Whether the dialog was closed with OK. */
	public boolean hitOK()
	{
		return ok;
	}

	public String getText()
	{
		return field.getText();
	}
}
