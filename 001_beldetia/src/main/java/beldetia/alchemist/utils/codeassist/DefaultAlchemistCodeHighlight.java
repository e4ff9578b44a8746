/*
 * Keeps syntax colouring live in registered text panes. Each caret change restarts a 100 ms Swing
 * timer, and when the timer fires every registered pane is restyled. A restyle first resets all
 * text to black, then colours keywords, built-in function names and plugin names, then quoted
 * spans. The patterns are built once in the constructor from the data provider and
 * ReactionContext.CFNS, and each pane gets its named styles when it is registered.
 */
package beldetia.alchemist.utils.codeassist;

import beldetia.jep.context.ReactionContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.StyleConstants;

public class DefaultAlchemistCodeHighlight {
    /**
     * Delay in milliseconds; each caret event restarts the timer, so a restyle waits until this
     * long after the latest caret change.
     */
    private final static int DELAY = 100;
	private final AlchemistCodeAssistDataProvider codeAssistDataProvider;

	private Pattern quotes;
	private Pattern functions;
	private Pattern plugins;
	private Pattern keywords;

	private static final String FUNCTION_STYLE = "FUNCTION";
	private static final String PLUGIN_STYLE = "PLUGIN";
	private static final String KEYWORD_STYLE = "KEYWORD";
	private static final String PARAMETER_STYLE = "PARAMETER";
	private static final String BLANK_STYLE = "BLANK";

	/**
	 * Runs on the Swing event thread and restyles every pane in textPaneList, not only the one
	 * whose caret moved.
	 */
	private Timer timer = new Timer(DELAY, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Iterator iterator = textPaneList.iterator();
			while (iterator.hasNext()) {
				refreshHighlight((JTextPane) iterator.next());
			}
		}
	});
	

	public DefaultAlchemistCodeHighlight(AlchemistCodeAssistDataProvider codeAssistDataProvider) {
		this.codeAssistDataProvider = codeAssistDataProvider;
		initializePatterns();
	}

	private LinkedList textPaneList = new LinkedList();

	public void addComponent(JTextPane editor) {
		// A pane that is already registered is skipped, so it never gets a second caret listener
		// or a second set of styles.
		if (!textPaneList.contains(editor)) {
			editor.addCaretListener(new CaretListener() {
				public void caretUpdate(CaretEvent e) {
					timer.restart();
				}
			});
			textPaneList.add(editor);
			initializeHighlightStyles(editor);
		}
	}

	public void removeComponent(JTextPane editor) {
		textPaneList.remove(editor);
	}

	private void initializeHighlightStyles(JTextPane editor) {
		StyleConstants.setForeground(editor.addStyle(BLANK_STYLE, null), Color.BLACK);
		StyleConstants.setForeground(editor.addStyle(FUNCTION_STYLE, null), Color.BLUE);
		
		float[] hsbValues = new float[3];
		// The RGB value is converted to HSB and back through getHSBColor, and the same array is
		// reused for the parameter colour below.
		Color.RGBtoHSB(164, 0, 164, hsbValues);
		StyleConstants.setForeground(editor.addStyle(PLUGIN_STYLE, null), Color.getHSBColor(hsbValues[0], hsbValues[1], hsbValues[2]));

		StyleConstants.setForeground(editor.addStyle(KEYWORD_STYLE, null), Color.RED);
		
		Color.RGBtoHSB(0, 230, 70, hsbValues);
		StyleConstants.setForeground(editor.addStyle(PARAMETER_STYLE, null), Color.getHSBColor(hsbValues[0], hsbValues[1], hsbValues[2]));
	}

	private void initializePatterns() {
		quotes = Pattern.compile("\"");
		String[] highlightableKeywords = getHighlightableKeywords();
		StringBuffer keywordPattern = new StringBuffer();
		// Each keyword adds its given form and its lower-case form as alternatives, e.g.
		// ["IF","Max"] gives "IF|if|Max|max".
		for (int i = 0; i < highlightableKeywords.length; i++) {
			keywordPattern.append(new StringBuffer().append(highlightableKeywords[i]).append("|").append(
					highlightableKeywords[i].toLowerCase()).toString());
			if (i != highlightableKeywords.length - 1) {
				keywordPattern.append("|");
			}
		}
		keywords = Pattern.compile(keywordPattern.toString());

		String[] highlightableFunctions = getHighlightableBuiltInFunctions();
		StringBuffer functionPattern = new StringBuffer();
		for (int i = 0; i < highlightableFunctions.length; i++) {
			// Each name must be followed by "(" to match, e.g. "Sum" gives "Sum\(|sum\(", so a
			// bare name without a call is not coloured.
			functionPattern.append(new StringBuffer().append(highlightableFunctions[i]).append("\\(").append("|").append(
					highlightableFunctions[i].toLowerCase()).append("\\(").toString());
			if (i != highlightableFunctions.length - 1) {
				functionPattern.append("|");
			}
		}
		functions = Pattern.compile(functionPattern.toString());

		String[] highlightablePlugins = getHighlightablePlugins();
		StringBuffer pluginPattern = new StringBuffer();
		for (int i = 0; i < highlightablePlugins.length; i++) {
			pluginPattern.append(new StringBuffer().append(highlightablePlugins[i]).append("\\(").append("|").append(
					highlightablePlugins[i].toLowerCase()).append("\\(").toString());
			if (i != highlightablePlugins.length - 1) {
				pluginPattern.append("|");
			}
		}
		plugins = Pattern.compile(pluginPattern.toString());

	}

	private void refreshHighlight(JTextPane editor) {
		// Line breaks are reduced to single "\n" characters so that match offsets line up with the
		// document offsets passed to setCharacterAttributes.
		String expression = editor.getText().replaceAll("\r\n", "\n").replaceAll("\r", "\n");

		// reset all styles to blank
		editor.getStyledDocument().setCharacterAttributes(0, expression.length(), editor.getStyle(BLANK_STYLE), false);

		// set keyword style
		Matcher matcher = keywords.matcher(expression);
		// The passes run in a fixed order, and each later pass overwrites the foreground set by an
		// earlier one, so quoted text finally wins over keyword or function colours.
		while (matcher.find()) {
			editor.getStyledDocument().setCharacterAttributes(matcher.start(), matcher.end() - matcher.start(),
					editor.getStyle(KEYWORD_STYLE), false);
		}

		// set function style
		matcher = functions.matcher(expression);
		while (matcher.find()) {
			// The minus 1 leaves the matched "(" unstyled, e.g. "sum(" at offset 4 has end 8, so
			// only the 3 characters "sum" are coloured.
			editor.getStyledDocument().setCharacterAttributes(matcher.start(), matcher.end() - matcher.start() - 1,
					editor.getStyle(FUNCTION_STYLE), false);
		}

		// set plugin style
		matcher = plugins.matcher(expression);
		while (matcher.find()) {
			editor.getStyledDocument().setCharacterAttributes(matcher.start(), matcher.end() - matcher.start() - 1,
					editor.getStyle(PLUGIN_STYLE), false);
		}

		// set " " style
		matcher = quotes.matcher(expression);
		// Quotes are paired in order: odd ones open and even ones close a span. A trailing
		// unmatched quote is left unstyled.
		boolean first = true;
		int[] positions = new int[2];
		while (matcher.find()) {
			if (first) {
				positions = new int[2];
				positions[0] = matcher.start();
			} else {
				positions[1] = matcher.start();
				// The plus 1 includes the closing quote, e.g. quotes at 3 and 9 colour the 7
				// characters from 3 through 9.
				editor.getStyledDocument().setCharacterAttributes(positions[0], positions[1] - positions[0] + 1,
						editor.getStyle(PARAMETER_STYLE), false);
			}
			first = !first;
		}
	}

	private String[] getHighlightableKeywords() {
		return ReactionContext.CFNS;
	}

	private String[] getHighlightableBuiltInFunctions() {
		return codeAssistDataProvider.getBuiltInFunctionNames();
	}

	private String[] getHighlightablePlugins() {
		return codeAssistDataProvider.getPluginNames();
	}
}
