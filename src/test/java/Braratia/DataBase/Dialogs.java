package Braratia.DataBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Drives the modal dialogs a window opens from its buttons and menus, for the window tests.
 */
public class Dialogs
{
	/** Presses a form's button or menu item, given by its field name, on the event thread. */
	public static void press(Object form, String name) throws Exception
	{
		javax.swing.AbstractButton b = (javax.swing.AbstractButton) field(form, name);
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	public static Object field(Object form, String name) throws Exception
	{
		Field f = form.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(form);
	}

	/**
	 * Waits for the next dialog and answers it: a file chooser approves file, an option pane takes
	 * its first option or initial input. Returns the text of an option pane's text area.
	 */
	public static String answer(File file) throws Exception
	{
		for (int tries = 0; tries < 400; tries++)
		{
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing())
				{
					String[] text = {""};
					SwingUtilities.invokeAndWait(() -> {
						JFileChooser chooser = find(w, JFileChooser.class);
						JOptionPane pane = find(w, JOptionPane.class);
						if (chooser != null)
						{
							chooser.setSelectedFile(file);
							chooser.approveSelection();
						}
						else
						{
							JTextArea area = find(w, JTextArea.class);
							text[0] = area == null ? "" : area.getText();
							if (pane.getWantsInput())
							{
								pane.setInputValue(pane.getInitialSelectionValue());
							}
							pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : Integer.valueOf(JOptionPane.OK_OPTION));
						}
					});
					while (w.isShowing())
					{
						Thread.sleep(20);
					}
					return text[0];
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog was shown");
	}

	/** Waits until the event thread has handled everything queued so far. */
	public static void settle() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> { });
	}

	static <T> T find(Component c, Class<T> type)
	{
		if (type.isInstance(c))
		{
			return type.cast(c);
		}
		if (c instanceof Container)
		{
			for (Component child : ((Container) c).getComponents())
			{
				T found = find(child, type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
