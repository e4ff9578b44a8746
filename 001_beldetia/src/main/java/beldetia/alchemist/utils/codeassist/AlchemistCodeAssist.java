/*
 * Provides code completion and hover help for a JTextPane, using a popup list window, a yellow
 * HTML help window and a repeating hover timer. Ctrl+Space or a right click in the pane calls
 * showList, which filters the items by the word before the caret, sorts the matches and shows both
 * windows, or inserts directly when only one item matches. While the list has focus, typed keys
 * are written into the pane's document and the list is refiltered, so typing continues as usual.
 * Enter or a double click runs acceptSelection, which replaces the word with the chosen name. When
 * the popup is hidden, a pause of the mouse over a known function name shows its description in
 * the same help window, and moving off that word hides it again.
 */
package beldetia.alchemist.utils.codeassist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

public class AlchemistCodeAssist {
	/**
	 * Delay in milliseconds after the last mouse move before the hover help is tried.
	 */
	private static final int TOOLTIP_TIMER_INTERVAL = 1000;
	ImageIcon builtinIcon = null;
	ImageIcon pluginIcon = null;
	ImageIcon userdefinedIcon = null;
	JTextPane textPane;
	/**
	 * Candidate terms; every element is cast to AlchemistCodeCompleteInformation when it is
	 * filtered, rendered or matched.
	 */
	private ArrayList items;
	JWindow window;
	/**
	 * Shared by the list's detailed help and the hover tooltip, and created without an owner,
	 * unlike window.
	 */
	JWindow helpWindow;
	private JTextPane helpText;
	private Window parentFrame;
	Timer toolTipTimer;
	private JList list = new JList();
	/**
	 * Word under the pointer at the last hover attempt, set even when no item matched;
	 * validateTooltip compares against it.
	 */
	private String lastToolTipWord = "";
	private KeyAdapter keyadapter;
	private MouseAdapter listMouseAdapter;
	private MouseAdapter textMouseAdapter;
	/**
	 * Last pointer location reported by mouseMoved, null until the first move, in which case
	 * splashTooltip does nothing.
	 */
	Point mousePosition;

	/**
	 * Icons are resolved relative to this class's package on the classpath and picked per row by
	 * the cell renderer.
	 */
	private void loadImages() {
		builtinIcon = new ImageIcon(getClass().getResource("images/builtin.gif"));
		pluginIcon = new ImageIcon(getClass().getResource("images/plugin.gif"));
		userdefinedIcon = new ImageIcon(getClass().getResource("images/userdefined.gif"));
	}

	public AlchemistCodeAssist(Window parentFrame, final JTextPane textPane, ArrayList items) {
		loadImages();
		// Fires one second after the last mouse move, because mouseMoved restarts it. While the
		// popup is visible it returns without stopping, so it fires again and shows the tooltip
		// once the popup closes.
		toolTipTimer = new Timer(TOOLTIP_TIMER_INTERVAL, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (window.isVisible()) {
					return;
				}
				toolTipTimer.stop();
				splashTooltip();
			}
		});
		toolTipTimer.setRepeats(true);
		JScrollPane scrollPane = new JScrollPane();
		this.textPane = textPane;
		this.items = items;
		this.parentFrame = parentFrame;
		window = new JWindow(parentFrame);
		helpWindow = new JWindow();
		helpText = new JTextPane();
		list.setFocusable(true);
		list.setCellRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = 8921012746315349556L;

			// Chooses the icon from termType, ignoring case; a keyword term, an unknown type or a
			// value of another class is drawn without an icon.
			public Component getListCellRendererComponent(final JList list, Object value, final int index, final boolean isSelected,
					final boolean hasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list,
					value,
					index,
					isSelected,
					hasFocus);
				if (value instanceof AlchemistCodeCompleteInformation) {
					String type = ((AlchemistCodeCompleteInformation) value).termType;
					ImageIcon newIcon = null;
					if (type.equalsIgnoreCase(AlchemistCodeCompleteInformation.TERM_TYPE_BUILT_IN_FUNCTION)) {
						newIcon = builtinIcon;
					} else if (type.equalsIgnoreCase(AlchemistCodeCompleteInformation.TERM_TYPE_PLUGIN_FUNCTION)) {
						newIcon = pluginIcon;
					} else if (type.equalsIgnoreCase(AlchemistCodeCompleteInformation.TERM_TYPE_USER_DEFINED)) {
						newIcon = userdefinedIcon;
					}
					label.setIcon(newIcon);
				} else {
					label.setIcon(null);
				}
				return label;
			}
		});
		window.setFocusable(true);
		window.setFocusableWindowState(true);
		window.getContentPane()
			.setLayout(new BorderLayout());
		window.getContentPane()
			.add(scrollPane, BorderLayout.CENTER);
		scrollPane.setViewportView(list);
		window.setSize(320, 150);
		helpText.setFocusable(false);
		helpText.setEditable(false);
		helpText.setBackground(new Color(255, 246, 158));
		helpText.setContentType("text/html");
		helpText.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new EmptyBorder(2, 2, 2, 2)));
		helpText.setMaximumSize(new java.awt.Dimension(500, 200));
		JScrollPane scroll = new JScrollPane();
		scroll.setFocusable(false);
		scroll.setViewportView(helpText);
		scroll.setMaximumSize(new java.awt.Dimension(500, 200));
		// The help window never takes focus, so the list keeps it and its focusLost listener does
		// not fire when help appears.
		helpWindow.setFocusable(false);
		helpWindow.setFocusableWindowState(false);
		helpWindow.getContentPane()
			.setLayout(new BorderLayout());
		helpWindow.getContentPane()
			.add(scroll, BorderLayout.CENTER);
		keyadapter = new KeyAdapter() {
			// One adapter serves both components: on the pane it only opens the list, and on the
			// list it edits the pane.
			public void keyTyped(KeyEvent e) {
				if (e.getComponent() == textPane) {
					if (e.isControlDown() && (e.getKeyChar() == 32)) {
						showList();
					}
				} else {
					// Focus is on the list here, so each typed character is applied to the pane's
					// document at its caret, which keeps the pane's text in step with what the
					// user types.
					try {
						if (e.getKeyChar() == KeyEvent.VK_ENTER) {
							acceptSelection();
							window.setVisible(false);
						} else if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
							hideWindow();
						} else {
							// Backspace at caret 0 or Delete at the end throws
							// BadLocationException, which is caught and ignored, so nothing
							// changes.
							if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
								textPane.getDocument()
									.remove(textPane.getCaretPosition() - 1, 1);
							} else if (e.getKeyChar() == KeyEvent.VK_DELETE) {
								textPane.getDocument()
									.remove(textPane.getCaretPosition(), 1);
							} else {
								textPane.getDocument()
									.insertString(textPane.getCaretPosition(), String.valueOf(e.getKeyChar()), null);
							}
							// Refiltering after every edit narrows the list to the new word; if
							// nothing matches, setList leaves the previous rows in place.
							if (window.isVisible()) {
								setList();
							}
						}
					} catch (BadLocationException e1) {
					}
				}
			}
		};
		listMouseAdapter = new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2) {
					acceptSelection();
				}
				// Keeps the non-focusable help window above the list after each click on it.
				helpWindow.toFront();
			}
		};
		textMouseAdapter = new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				if (event.getButton() == MouseEvent.BUTTON3) {
					showList();
				}
			}
		};
		this.textPane.addKeyListener(keyadapter);
		// Hover help is hidden first if the pointer left the last word; restarting the timer means
		// the tooltip appears only after a full second without movement.
		this.textPane.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				if (!window.isVisible()) {
					validateTooltip();
				}
				toolTipTimer.restart();
				mousePosition = e.getPoint();
			}
		});
		this.textPane.addMouseListener(textMouseAdapter);
		// Hiding happens only here: Escape and acceptSelection just move focus back to the pane,
		// which triggers this.
		list.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				helpWindow.setVisible(false);
				window.setVisible(false);
			}
		});
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// A cleared selection reports -1; refreshHelp needs a selected value, so it is
				// skipped.
				if (list.getSelectedIndex() == -1) {
					return;
				}
				refreshHelp();
			}
		});
		list.addKeyListener(keyadapter);
		list.addMouseListener(listMouseAdapter);
	}

	/**
	 * Based on the current word, from the pane text items will be selected for
	 * the list
	 */
	final boolean setList() {
		// Filters items by a case-insensitive prefix match on functionName. An empty word matches
		// every item, because the zero-length prefix equals it. Returns false and leaves the list
		// unchanged when no item matches.
		String word = getCurrentWord();
		ArrayList tmpItems = new ArrayList();
		for (int i = 0; i < items.size(); i++) {
			String item = ((AlchemistCodeCompleteInformation) items.get(i)).functionName;
			// The prefix length is capped at the item's length, so item "ab" with word "abc"
			// compares "ab" against "abc" and does not match.
			if (word == "" || item.substring(0,
				word.length() > item.length() ? item.length() : word.length())
				.equalsIgnoreCase(word)) {
				tmpItems.add(items.get(i));
			}
		}
		if (tmpItems.size() > 0) {
			list.removeAll();
			Object[] items = tmpItems.toArray();
			// Rows are sorted by their rendered signature from toString, ignoring case, and the
			// first row is selected.
			Arrays.sort(items, new Comparator() {
				public int compare(final Object o1, final Object o2) {
					return o1.toString()
						.compareToIgnoreCase(o2.toString());
				}
			});
			list.setListData(items);
			list.setSelectedIndex(0);
			return true;
		}
		return false;
	}

	/**
	 * If the list can be shown the popup window will be set visible.
	 */
	final void showList() {
		if (!setList()) {
			return;
		}
		// A single match is inserted at once without opening any window.
		if (list.getModel()
			.getSize() == 1) {
			acceptSelection();
			return;
		}
		Point position;
		// The magic caret position is in pane coordinates and may be null, in which case the popup
		// is anchored at the pane's origin; it is cloned because convertPointToScreen changes the
		// point in place.
		if (textPane.getCaret()
			.getMagicCaretPosition() != null) {
			position = (Point) textPane.getCaret()
				.getMagicCaretPosition()
				.clone();
		} else {
			position = new Point(0, 0);
		}
		SwingUtilities.convertPointToScreen(position, textPane);
		int xpos = position.x;
		// The list opens one font size below the caret. For example, with a 12-point font and the
		// caret at screen y 1000 on a 1080-pixel screen, ypos becomes 1012, and since 1012 + 150
		// exceeds 1080 it is pulled up to 930.
		int ypos = position.y + (textPane.getFont()
			.getSize());
		int helpxpos = xpos;
		int helpypos = ypos + window.getHeight() + 10;
		Dimension screen = parentFrame.getToolkit()
			.getScreenSize();
		if (xpos < 0) {
			xpos = 0;
		}
		if (ypos < 0) {
			ypos = 0;
		}
		if ((xpos + window.getWidth()) > screen.width) {
			xpos = screen.width - window.getWidth();
		}
		if ((ypos + window.getHeight()) > screen.height) {
			ypos = screen.height - window.getHeight();
		}
		// The help window's size is its preferred size, at least its minimum, capped at helpText's
		// maximum of 500 by 200.
		int helperwidth = helpWindow.getMinimumSize().width, helperheight = helpWindow.getMinimumSize().height;
		if (helpWindow.getPreferredSize().width > helperwidth) {
			helperwidth = helpWindow.getPreferredSize().width;
		}
		if (helpWindow.getPreferredSize().height > helperheight) {
			helperheight = helpWindow.getPreferredSize().height;
		}
		if (helperwidth > helpText.getMaximumSize().width) {
			helperwidth = helpText.getMaximumSize().width;
		}
		if (helperheight > helpText.getMaximumSize().height) {
			helperheight = helpText.getMaximumSize().height;
		}
		helpWindow.setSize(helperwidth, helperheight);
		// Help is placed 10 pixels below the list; if it would pass the bottom of the screen it
		// moves to the screen bottom, and if it would pass the right edge it goes 10 pixels left
		// of the list.
		if (helpxpos < 0) {
			helpxpos = 0;
		}
		if (helpypos < 0) {
			helpypos = 0;
		}
		if ((helpypos + helpWindow.getHeight()) > screen.height) {
			helpypos = (int) screen.getHeight() - helpWindow.getHeight();
			helpxpos = xpos + window.getWidth() + 10;
		}
		if ((helpxpos + helpWindow.getWidth()) > screen.width) {
			helpypos = ypos;
			if ((helpypos + helpWindow.getHeight()) > screen.height) {
				helpypos = (int) screen.getHeight() - helpWindow.getHeight();
				helpxpos = xpos + window.getWidth() + 10;
			}
			helpxpos = xpos - (helpWindow.getWidth() + 10);
		}
		helpWindow.setBounds(helpxpos, helpypos, helpWindow.getWidth(), helpWindow.getHeight());
		helpWindow.setVisible(true);
		window.setBounds(xpos, ypos, window.getWidth(), window.getHeight());
		window.setVisible(true);
		// Selection and focus are requested after the windows are shown, and focus on the list is
		// what lets the key adapter forward typing.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (list.getModel()
					.getSize() != 0) {
					list.setSelectedIndex(0);
				}
				list.requestFocus();
			}
		});
		helpWindow.toFront();
	}

	/**
	 * Inserts the selected element from the list into the textPane
	 */
	final void acceptSelection() {
		try {
			// Deletes the word before the caret, then inserts the selected functionName. The caret
			// ends between the new "()" or, when a '(' already follows, just after that bracket.
			String word = getCurrentWord();
			textPane.getDocument()
				.remove(textPane.getCaretPosition() - word.length(), word.length());
			// For example, "pri" with the caret at 3 and "print" selected becomes "print()" with
			// the caret at 6; with "pri(x)" the result is "print(x)" with the caret at 6, after
			// the existing bracket.
			boolean bracketNeeded = true;
			if (textPane.getText()
				.length() > textPane.getCaretPosition()) {
				bracketNeeded = (textPane.getText()
					.charAt(textPane.getCaretPosition())) != '(' ? true : false;
			}
			textPane.getDocument()
				.insertString(
					textPane.getCaretPosition(),
					((AlchemistCodeCompleteInformation) list.getSelectedValue()).functionName + (bracketNeeded ? "()" : ""), null);
			textPane.setCaretPosition(bracketNeeded ? textPane.getCaretPosition() - 1 : textPane.getCaretPosition() + 1);
		} catch (BadLocationException e) {
		}
		hideWindow();
	}

	/**
	 * Returns the focus to the textPane; the popup windows are hidden when the
	 * list loses the focus
	 */
	final void hideWindow() {
		// Deferred so the focus change happens after the current event is handled; the list's
		// focusLost then hides both windows.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textPane.requestFocus();
			}
		});
	}

	/**
	 * Takes the text from the start of the caret's line up to the caret, then drops leading
	 * characters until only word characters remain, so "x = foo" gives "foo" and "a.b" gives "b".
	 * An empty line gives "".
	 */
	private String getCurrentWord() {
		String word = "";
		try {
			int startpos = textPane.getCaretPosition();
			int endpos = startpos;
			while (startpos > 0 && !(textPane.getText(startpos - 1, 1)).equalsIgnoreCase("\n")) {
				startpos--;
			}
			word = textPane.getText(startpos, endpos - startpos);
		} catch (BadLocationException e) {
		}
		while (!Pattern.matches("\\w*", word)) {
			word = word.substring(1);
		}
		return word;
	}

	/**
	 * Builds HTML for the selected term: description, one bullet per parameter with optional and
	 * repeatable notes, then the return value. It reads parameters.length, so the term needs a
	 * parameter array.
	 */
	private void refreshHelp() {
		AlchemistCodeCompleteInformation term = (AlchemistCodeCompleteInformation) list.getSelectedValue();
		StringBuffer message = new StringBuffer();
		message.append("<HTML><BODY><FONT NAME='arial'>" + term.description);
		message.append("<HR COLOR=black><B>Parameters</B>");
		for (int i = 0; i < term.parameters.length; i++) {
			message.append("<LI>" + term.parameters[i].getParameterName() + ": <I>" + term.parameters[i].getDescription() + "</I>");
			if (term.parameters[i].isOptional()) {
				message.append(" (optional)");
			}
			if (term.parameters[i].isMultiple()) {
				message.append(" (repeatable)");
			}
			message.append("</LI>");
		}
		message.append("<HR COLOR=black><B>Returns</B><BR>" + term.returnValue + "</FONT></BODY></HTML>");
		helpText.setText(message.toString());
	}

	/**
	 * Expands around index to the whole run of word characters containing it. If the character
	 * there is not a word character, that single character is returned.
	 */
	private String getWordContainsPosition(final int index) {
		String word = "";
		int leftEnd = index, rightEnd = 1, length = textPane.getText()
			.length();
		try {
			word = textPane.getText(index, 1);
			if (Pattern.matches("\\w*", word)) {
				// leftEnd-- hands the old value to getText while the length uses the new one, so
				// each check covers leftEnd through index. The loop overshoots by one, and the
				// next loop walks back. Trace for "a foo" with index 3: left stops at 2 ("fo"),
				// and the right side grows to "foo".
				while (Pattern.matches("\\w*", textPane.getText(leftEnd--, index - leftEnd)) && leftEnd >= 0) {
					word = textPane.getText(leftEnd, index - leftEnd + 1);
				}
				while (!Pattern.matches("\\w*", word)) {
					leftEnd++;
					word = textPane.getText(leftEnd, index - leftEnd + 1);
				}
				if (leftEnd < 0) {
					leftEnd = 0;
				}
				while (Pattern.matches("\\w*", word) && (index + rightEnd + 1) <= length) {
					word = textPane.getText(leftEnd, index - leftEnd + 1 + rightEnd);
					rightEnd++;
				}
				while (!Pattern.matches("\\w*", word)) {
					rightEnd--;
					word = textPane.getText(leftEnd, index - leftEnd + 1 + rightEnd);
				}
				return word;
			} else {
				return word;
			}
		} catch (BadLocationException e) {
		}
		return word;
	}

	/**
	 * Shows the description of the term whose name equals the word under the pointer, ignoring
	 * case. The help window is packed to its content and placed one font size below the pointer,
	 * or 10 pixels left of it if it would pass the right edge.
	 */
	private void splashTooltip() {
		Point position = mousePosition;
		if (position == null) {
			return;
		}
		int charIndex = textPane.viewToModel(position);
		// Positions 0 and end of text are skipped, so a word at the very start of the pane gets no
		// hover help.
		if (charIndex == 0 || charIndex == textPane.getText()
			.length()) {
			return;
		}
		String word = getWordContainsPosition(charIndex);
		// Recorded before matching, so validateTooltip compares later positions against it even
		// when no term matched.
		lastToolTipWord = word;
		if (word == "") {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			if (((AlchemistCodeCompleteInformation) items.get(i)).functionName.equalsIgnoreCase(word)) {
				helpText.setText(((AlchemistCodeCompleteInformation) items.get(i)).description);
				helpWindow.pack();
				// convertPointToScreen changes the point in place, and here that point is the
				// shared mousePosition object itself.
				SwingUtilities.convertPointToScreen(position, textPane);
				Dimension screen = parentFrame.getToolkit()
					.getScreenSize();
				int helpxpos = position.x;
				int helpypos = position.y + (textPane.getFont()
					.getSize());
				if ((helpypos + helpWindow.getHeight()) > screen.height) {
					helpypos = (int) screen.getHeight() - helpWindow.getHeight();
				}
				if ((helpxpos + helpWindow.getWidth()) > screen.width) {
					helpypos = position.y;
					if ((helpypos + helpWindow.getHeight()) > screen.height) {
						helpypos = (int) screen.getHeight() - helpWindow.getHeight();
					}
					helpxpos = position.x - (helpWindow.getWidth() + 10);
				}
				helpWindow.setBounds(helpxpos, helpypos, helpWindow.getWidth(), helpWindow.getHeight());
				helpWindow.setVisible(true);
				return;
			}
		}
	}

	/**
	 * Hides the visible help window when no word has been recorded or the word under mousePosition
	 * differs from lastToolTipWord, ignoring case.
	 */
	final void validateTooltip() {
		if (!helpWindow.isVisible()) {
			return;
		}
		if (lastToolTipWord == "" || !lastToolTipWord.equalsIgnoreCase(getWordContainsPosition(textPane.viewToModel(mousePosition)))) {
			helpWindow.setVisible(false);
		}
	}
}
