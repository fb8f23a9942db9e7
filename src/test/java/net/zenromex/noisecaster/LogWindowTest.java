/*
 * Checks that lines printed to both the log and the error printer of a LogWindow reach its text
 * component, in order.
 */
package net.zenromex.noisecaster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * Needs a display, as under xvfb-run.
 */
class LogWindowTest
{
	@Test
	void linesPrintedToEitherPrinterAppearInTheWindow() throws Exception
	{
		LogWindow window = new LogWindow();
		try
		{
			window.getLogPrinter().println("Server listening");
			window.getErrPrinter().println("Server error");
			String[] text = new String[1];
			// The insertions are queued on the event thread, so reading the text there through
			// invokeAndWait runs after them and sees both lines.
			SwingUtilities.invokeAndWait(() -> text[0] = findText(window.getContentPane()).getText());
			assertEquals("Server listening\nServer error\n", text[0]);
		}
		finally
		{
			window.dispose();
		}
	}

	/**
	 * Depth-first search for the first text component, or null if there is none.
	 */
	private static JTextComponent findText(Container container)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof JTextComponent)
			{
				return (JTextComponent) component;
			}
			JTextComponent found = component instanceof Container ? findText((Container) component) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
