/*
 * Shows a guessing-game answer with each character that matches the alphanumeric pattern masked by
 * black spans, and reveals characters as guesses arrive. setAnswer must run first: it builds the
 * spaced, masked text and counts the distinct maskable characters. Each checkAnswer call unmasks
 * the guessed character and adds to the answered count. When that count equals the total, the
 * FinishListener gets the displayed text.
 */
package com.welvabex.tebak.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welvabex.tebak.utils.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TebakTextView extends TextView {

	public static final String TAG = "TebakTextView";
	private final String patternToMatch = TextUtils.PATTERN_ALPHANUMERIC;
	private final Pattern pattern = Pattern.compile(patternToMatch);
	private Context context;

	private SpannableString text;
	private FinishListener finishListener;

	private int totalCharacter;
	private int answeredCharacter;
	private boolean isFinish;

	public TebakTextView(Context context) {
		super(context);
		initView(context);
	}

	public TebakTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TebakTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;

		answeredCharacter = 0;
		isFinish = false;

		setTypeface(Typeface.createFromAsset(this.context.getAssets(),
				"fonts/LUCON.TTF"));
	}

	/**
	 * Counts distinct characters that pass the same test setAnswer uses for masking, so "ABBA"
	 * gives 2 and a repeated letter needs only one guess.
	 */
	private void countCharacter() {
		ArrayList<Character> charList = new ArrayList<Character>();
		Matcher matcher;
		for (int i = 0; i < text.length(); i++) {
			matcher = pattern.matcher(text.toString().substring(i, i + 1));
			if (text.charAt(i) != ' ' && matcher.find()) {
				if (!charList.contains(text.charAt(i)))
					charList.add(text.charAt(i));
			}
		}
		totalCharacter = charList.size();
	}

	private void checkFinish() {
		if (isFinish && finishListener != null)
			finishListener.onFinish(text.toString());
	}

	public void setAnswer(String answer) {
		// Uppercasing lets the uppercase keys of KeyboardLayout match through the exact char
		// comparison in checkAnswer.
		answer = answer.toUpperCase(Locale.getDefault());

		StringBuilder builder = new StringBuilder();
		int i;
		// A non-breaking space goes between every pair of characters. For example, "AB C" becomes
		// A, B, space, C joined by three of them, so line breaks can only fall at the answer's own
		// spaces.
		for (i = 0; i < answer.length(); i++) {
			builder.append(answer.charAt(i));
			if (i + 1 < answer.length())
				builder.append("\u00A0");
		}

		answer = builder.toString();

		text = new SpannableString(answer);

		// Hide each letter and digit behind a black block until it is guessed
		Matcher matcher;
		for (i = 0; i < answer.length(); i++) {
			matcher = pattern.matcher(answer.substring(i, i + 1));
			if (answer.charAt(i) != ' ' && matcher.find()) {
				// A black foreground on a black background hides the character but keeps its
				// width, so the masked answer still shows its length.
				text.setSpan(new BackgroundColorSpan(Color.BLACK), i, i + 1,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				text.setSpan(new ForegroundColorSpan(Color.BLACK), i, i + 1,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		setText(text, TextView.BufferType.SPANNABLE);
		this.invalidate();
		answeredCharacter = 0;
		countCharacter();
	}

	public void checkAnswer(char currChar) {
		char c;
		ArrayList<Character> charList = new ArrayList<Character>();
		// Only the black background gets a transparent span over it, so a revealed character shows
		// as black text. The comparison is exact, so lowercase input never matches.
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if (c == currChar) {
				text.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), i,
						i + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				if (!charList.contains(c))
					charList.add(c);
			}
		}
		// charList holds at most the one guessed character, so a hit adds 1 and a miss adds 0.
		answeredCharacter += charList.size();
		setText(text, TextView.BufferType.SPANNABLE);
		this.invalidate();

		isFinish = answeredCharacter == totalCharacter;
		checkFinish();
	}

	public void setFinishListener(FinishListener finishListener) {
		this.finishListener = finishListener;
	}

	public interface FinishListener {

		public void onFinish(String message);

	}
}
