/*
 * Shows text written through PrintStreams in a read-only, scrolling, monospaced pane, with each
 * printer's text in its own color. Each write becomes a String whose insertion at the end of the
 * document is queued on the Swing event thread. The caret is then moved to the end so the pane
 * follows the newest text. Since invokeLater runs tasks in the order they were queued, writes from
 * any thread appear in that order.
 */
package net.zenromex.noisecaster;

import java.awt.Color;
import java.awt.Font;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Window that shows the log; errors are shown in red.
 */
public class LogWindow extends JFrame
{
	private final JTextPane textPane = new JTextPane();

	public LogWindow()
	{
		textPane.setEditable(false);
		textPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		add(new JScrollPane(textPane));
		setSize(640, 400);
	}

	public PrintStream getLogPrinter()
	{
		return getPrinter(Color.BLACK);
	}

	public PrintStream getErrPrinter()
	{
		return getPrinter(Color.RED);
	}

	private PrintStream getPrinter(Color color)
	{
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		// One attribute set per printer, shared by every insertion that printer queues.
		StyleConstants.setForeground(attributes, color);

		return new PrintStream(new OutputStream()
		{
			@Override
			public void write(int b)
			{
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len)
			{
				String text = new String(b, off, len);
				// Swing components are only changed on the event thread.
				SwingUtilities.invokeLater(() -> {
					try
					{
						textPane.getDocument().insertString(textPane.getDocument().getLength(), text, attributes);
						textPane.setCaretPosition(textPane.getDocument().getLength());
					}
					catch (BadLocationException e)
					{
						// The end of the document is always a valid location.
					}
				});
			}
		}, true);
	}
}
