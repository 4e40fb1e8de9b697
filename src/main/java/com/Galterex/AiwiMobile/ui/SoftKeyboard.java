/*
 * Builds an on-screen keyboard as an absolute-position layout of custom Button views, and turns
 * touches on it into key codes passed to MessageManager.singleton().sendKeyBoard.
 * loadKeyboardWithType rebuilds every child view for one of four layouts (lower case, upper case,
 * numbers, symbols), each with a shared set of editing keys and an ALT plus layout-switch pair.
 * The owner forwards MotionEvents to touchBegin, touchMove and touchEnd. These map the touch point
 * to a key, track one pressed key and one active pointer in fields, and show a larger popup with
 * the key's title above the pressed key. Most keys send their code on release, or when another
 * pointer presses a new key; backspace sends on press.
 */
package com.Galterex.AiwiMobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.Galterex.AiwiMobile.Connection.MessageManager;
import com.Galterex.AiwiMobile.R;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;

/**
 * The layout is the key area plus m_heightOffset pixels on top; that top band holds no keys and
 * leaves room for the popup drawn above the top row.
 */
public class SoftKeyboard extends AbsoluteLayout {
	/**
	 * Built per instance from the runtime class, so a subclass gets its own simple name after the
	 * leading escaped character.
	 */
	protected String DEBUG_TAG = "\u2589" + this.getClass().getSimpleName();

	/**
	 * Selects which of the four key arrays is built, drawn and hit-tested; the alt variants are
	 * the upper-case and symbol layouts.
	 */
	private enum KeyboardType {
		KEYBOARD_TYPE_UPPER_CHARACTER, // character with alt
		KEYBOARD_TYPE_LOWER_CHARACTER, // character without alt
		KEYBOARD_TYPE_NUMBER, // number and symbols without alt
		KEYBOARD_TYPE_SYMBOL;// symbol with alt
	}

	/**
	 * Alt state is kept separately for the letter family and the number family, so switching
	 * families restores the alt choice last made in the other.
	 */
	private enum SwitchType {
		SWTICH_TYPE_OFF, SWITCH_TYPE_ON;
	}

	/**
	 * The layout currently built; set only at the end of loadKeyboardWithType, and read by reset
	 * and by all three touch handlers to pick the key array to search.
	 */
	private KeyboardType m_type = KeyboardType.KEYBOARD_TYPE_LOWER_CHARACTER;
	private SwitchType m_characterSwitchType = SwitchType.SWTICH_TYPE_OFF;
	private SwitchType m_numberSwitchType = SwitchType.SWTICH_TYPE_OFF;

	/**
	 * Sized 10 + 9 + 7 = 26 to match the three letter rows; the load methods write indices 0 to 25
	 * in row order.
	 */
	private Button[] m_upperCaseButtons = new Button[26];
	private Button[] m_lowerCaseButtons = new Button[26];
	/**
	 * The number and symbol layouts both fill 10 + 10 + 7 = 27 slots.
	 */
	private Button[] m_numberButtons = new Button[10 + 10 + 7];
	private Button[] m_symbolButtons = new Button[10 + 10 + 7];
	/**
	 * Holds Delete, comma, space, period and Enter, in that order; these are rebuilt on every
	 * layout load and hit-tested after the layout keys.
	 */
	private Button[] m_otherButtons = new Button[5];
	/**
	 * Slot 0 holds the ALT key and slot 1 the family switch key (?123 or ABC). Both are replaced
	 * whenever a layout loads, and touchBegin reads slot 1's index to tell which family is
	 * showing.
	 */
	private Button[] m_switchButtons = new Button[2];

	/* used as key board */
	private Button m_pointerTouchButton = null;
	/**
	 * Popup that shows the pressed key's title above it. It is created per press by
	 * loadIntructionButton and added as a child only once it has a title; the field is set back to
	 * null whenever the view is removed.
	 */
	private Button m_instruction = null; // instruction button

	/**
	 * Height of the key area alone, without m_heightOffset; each of the four rows is m_height / 4
	 * tall.
	 */
	private float m_height = 0;
	/**
	 * Extra band in pixels above the key area, so the popup over the top row can fall inside this
	 * view; every row's y is measured from it.
	 */
	private float m_heightOffset = 150.0f;

	/**
	 * Pointer id of the last press that hit a layout or editing key other than backspace;
	 * touchMove and touchEnd ignore events from any other pointer.
	 */
	private int m_activeTouchId = 0;

	/**
	 * width and height describe the key area; the view is made m_heightOffset taller. For example,
	 * width 800 and height 400 give an 800 by 550 layout whose rows start at y 150, 250, 350 and
	 * 450.
	 */
	public SoftKeyboard(Context context, int width, int height) {
		super(context);

		// The layout params and m_height must be set before the first load, because every load
		// method reads the width from getLayoutParams and the row height from m_height.
		this.setLayoutParams(new AbsoluteLayout.LayoutParams(width, Float.valueOf(m_heightOffset).intValue() + height, 0,0)); // set width and height
		m_height = height;
		loadKeyboardWithType(KeyboardType.KEYBOARD_TYPE_LOWER_CHARACTER);
	}

	/**
	 * Places the view so that the key area, not the popup band, starts at pos; the band is pulled
	 * above it by m_heightOffset. pos (0, 700) puts the view's top at 550. Relies on the params
	 * being the AbsoluteLayout params set in the constructor.
	 */
	public void setPosition (Point pos)
	{
		AbsoluteLayout.LayoutParams lp = (LayoutParams) this.getLayoutParams();
		lp.x = pos.x;
		lp.y = pos.y - Float.valueOf(m_heightOffset).intValue();
		this.setLayoutParams(lp);
	}

	/**
	 * Calls reset on each key of the layout now shown and on the editing keys; the two switch keys
	 * are left as they are. The array for m_type is always filled, because m_type is set only
	 * after its load.
	 */
	public void reset() {
		switch (m_type) {
		case KEYBOARD_TYPE_UPPER_CHARACTER:
			for (int i = 0; i < m_upperCaseButtons.length; i++) {
				m_upperCaseButtons[i].reset();
			}
			break;

		case KEYBOARD_TYPE_LOWER_CHARACTER:
			for (int i = 0; i < m_lowerCaseButtons.length; i++) {
				m_lowerCaseButtons[i].reset();
			}
			break;

		case KEYBOARD_TYPE_NUMBER:
			for (int i = 0; i < m_numberButtons.length; i++) {
				m_numberButtons[i].reset();
			}
			break;
		case KEYBOARD_TYPE_SYMBOL:
			for (int i = 0; i < m_symbolButtons.length; i++) {
				m_symbolButtons[i].reset();
			}
			break;

		default:
			break;
		}

		for (int i = 0; i < m_otherButtons.length; i++) {
			m_otherButtons[i].reset();
		}
	}

	/**
	 * Discards all child views and rebuilds the background, layout keys, editing keys and switch
	 * pair for type. The letter layouts add the ?123 switch key and the number layouts the ABC
	 * key; the upper-case and symbol layouts use the alt-on ALT key (index 1001), the others the
	 * alt-off one (1000).
	 */
	private void loadKeyboardWithType(KeyboardType type) {
		// Old key views are dropped here and the arrays are overwritten by the loaders, so a
		// Button reference kept from before a switch no longer belongs to this view.
		this.removeAllViews();

		// Added first so it sits beneath the keys, since a ViewGroup draws its children in the
		// order they were added.
		this.loadBackground();
		switch (type) {
		case KEYBOARD_TYPE_UPPER_CHARACTER:
			this.loadUpperCaseButton();
			this.loadOtherButton();
			this.loadSwitchOn123Button();
			break;

		case KEYBOARD_TYPE_LOWER_CHARACTER:
			this.loadLowerCaseButton();
			this.loadOtherButton();
			this.loadSwitchOff123Button();
			break;

		case KEYBOARD_TYPE_NUMBER:
			this.loadNumberButton();
			this.loadOtherButton();
			this.loadSwitchOffABCButton();
			break;

		case KEYBOARD_TYPE_SYMBOL:
			this.loadSymbolButton();
			this.loadOtherButton();
			this.loadSwitchOnABCButton();
			break;

		default:
			break;

		}

		// Set last, after the new arrays are filled, so hit-testing never reads a type whose keys
		// have not been built.
		m_type = type;
	}

	/**
	 * Covers only the key area: full width, the height minus the popup band, placed at y =
	 * m_heightOffset. With an 800 by 550 layout the image is 800 by 400 at (0, 150).
	 */
	private void loadBackground() {
		LayoutParams lp = (LayoutParams) this.getLayoutParams();

		ImageView bg = new ImageView(this.getContext());
		bg.setBackgroundResource(R.drawable.pic_keyboard_background);
		bg.setLayoutParams(new AbsoluteLayout.LayoutParams(lp.width, lp.height
				- Float.valueOf(m_heightOffset).intValue(), 0, Float.valueOf(m_heightOffset).intValue()));
		this.addView(bg);
	}

	/**
	 * Builds a fresh square popup key using the same hint image for the pressed and released
	 * states, and stores it in m_instruction without adding it; callers position it, give it a
	 * title and add it.
	 */
	private void loadIntructionButton() {
		LayoutParams lp = (LayoutParams) this.getLayoutParams();

		// (width / 10) * 2.5 is 2.5 key widths, so an 800-wide view gets a 200 by 200 popup.
		float buttonWidth = ((float) lp.width / 10) * 2.5F;
		float buttonHeight = buttonWidth;
		Button button = new Button(this.getContext());

		button.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_hint_background));
		button.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_hint_background));

		button.setBound(buttonWidth, buttonHeight);

		m_instruction = button;
	}

	// width and height 10 * 4
	private void loadUpperCaseButton() {
		// Builds the three upper-case rows in QWERTY order and stores them in m_upperCaseButtons.
		// Each key is a tenth of the width wide and a quarter of m_height tall, and the rows step
		// down by that height from m_heightOffset.
		float y = m_heightOffset;
		int indexInArray = 0;
		float h = m_height / 4.0F;

		/* first layer */
		float x = 0;
		String keyboardString[] = { "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P" };
		float w = (float) this.getLayoutParams().width / 10;
		Button tmpButton = null;
		for (int i = 0; i < keyboardString.length; i++) {
			String tmpString = keyboardString[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			// The key's index is the character's code, so 'Q' gives 81; this is the value later
			// passed to sendKeyBoard.
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_upperCaseButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}

		/* second layer */
		y += h;
		String keyBoardString1[] = { "A", "S", "D", "F", "G", "H", "J", "K", "L" };
		w = (float) this.getLayoutParams().width / 10;
		// Centers a row narrower than ten keys. Nine keys at width / 10 leave half a key on each
		// side, so an 800-wide view starts this row at x 40.
		x = ((float) this.getLayoutParams().width - (float) keyBoardString1.length * w) / 2;
		for (int i = 0; i < keyBoardString1.length; i++) {
			String tmpString = keyBoardString1[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_upperCaseButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}

		/* third layer */
		y += h;
		String keyBoardString2[] = { "Z", "X", "C", "V", "B", "N", "M" };
		w = (float) this.getLayoutParams().width / 10;
		// Seven keys leave 1.5 key widths on each side, x = 0.15 × width. This lines up with the
		// 1.5-wide ALT key on the left and with the 1.5-wide Delete key starting at 8.5 widths on
		// the right.
		x = ((float) this.getLayoutParams().width - (float) keyBoardString2.length * w) / 2;
		for (int i = 0; i < keyBoardString2.length; i++) {
			String tmpString = keyBoardString2[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_upperCaseButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}
	}

	// width and height 10 * 4
	private void loadLowerCaseButton() {
		// Same geometry as the upper-case rows but with lower-case characters, so the index codes
		// differ: 'q' is 113 rather than 81.
		float y = m_heightOffset;
		int indexInArray = 0;
		float h = m_height / 4.0F;

		/* first layer */
		float x = 0;
		String keyboardString[] = { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p" };
		float w = (float) this.getLayoutParams().width / 10;
		Button tmpButton = null;
		for (int i = 0; i < keyboardString.length; i++) {
			String tmpString = keyboardString[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_lowerCaseButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}

		/* second layer */
		y += h;
		String keyBoardString1[] = { "a", "s", "d", "f", "g", "h", "j", "k", "l" };
		w = (float) this.getLayoutParams().width / 10;
		x = ((float) this.getLayoutParams().width - (float) keyBoardString1.length * w) / 2;
		for (int i = 0; i < keyBoardString1.length; i++) {
			String tmpString = keyBoardString1[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_lowerCaseButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}

		/* third layer */
		y += h;
		String keyBoardString2[] = { "z", "x", "c", "v", "b", "n", "m" };
		w = (float) this.getLayoutParams().width / 10;
		x = ((float) this.getLayoutParams().width - (float) keyBoardString2.length * w) / 2;
		for (int i = 0; i < keyBoardString2.length; i++) {
			String tmpString = keyBoardString2[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_lowerCaseButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}
	}

	/**
	 * Builds the number layout: digits, a ten-key row of symbols and a seven-key row, stored at 0
	 * to 26 in m_numberButtons with the same key size as the letter rows.
	 */
	private void loadNumberButton() {
		float y = m_heightOffset;
		int indexInArray = 0;
		float h = m_height / 4.0F;

		/* first layer */
		float x = 0;
		String keyboardString[] = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
		float w = (float) this.getLayoutParams().width / 10;
		Button tmpButton = null;
		for (int i = 0; i < keyboardString.length; i++) {
			String tmpString = keyboardString[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_numberButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}

		/* second layer */
		y += h;
		String keyBoardString1[] = { "@", "#", "$", "%", "&", "*", "-", "+", "(", ")" };
		w = (float) this.getLayoutParams().width / 10;
		// Ten keys fill the width, so the centering formula yields x = 0 for this row.
		x = ((float) this.getLayoutParams().width - (float) keyBoardString1.length * w) / 2;
		for (int i = 0; i < keyBoardString1.length; i++) {
			String tmpString = keyBoardString1[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_numberButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}

		/* third layer */
		y += h;
		String keyBoardString2[] = { "!", "\"", "'", ":", ";", "/", "?" };
		w = (float) this.getLayoutParams().width / 10;
		x = ((float) this.getLayoutParams().width - (float) keyBoardString2.length * w) / 2;
		for (int i = 0; i < keyBoardString2.length; i++) {
			String tmpString = keyBoardString2[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_numberButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}
	}

	/**
	 * Builds the alt symbol layout in m_symbolButtons with the same 10, 10, 7 row shape as the
	 * number layout; hit-testing stops at the first rect that holds the point, so a character
	 * repeated on two keys is still sent from whichever key is touched.
	 */
	private void loadSymbolButton() {
		float y = m_heightOffset;
		int indexInArray = 0;
		float h = m_height / 4.0F;

		/* first layer */
		float x = 0;
		String keyboardString[] = { "!", "`", "|", ".", "*", "-", "/", "+", "{", "}" };
		float w = (float) this.getLayoutParams().width / 10;
		Button tmpButton = null;
		for (int i = 0; i < keyboardString.length; i++) {
			String tmpString = keyboardString[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_symbolButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}

		/* second layer */
		y += h;
		String keyBoardString1[] = { "@", "#", "$", "%", "&", "^", "_", "=", "[", "]" };
		w = (float) this.getLayoutParams().width / 10;
		x = ((float) this.getLayoutParams().width - (float) keyBoardString1.length * w) / 2;
		for (int i = 0; i < keyBoardString1.length; i++) {
			String tmpString = keyBoardString1[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_symbolButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}

		/* third layer */
		y += h;
		String keyBoardString2[] = { "!", "\"", "'", ":", "\\", "<", ">" };
		w = (float) this.getLayoutParams().width / 10;
		x = ((float) this.getLayoutParams().width - (float) keyBoardString2.length * w) / 2;
		for (int i = 0; i < keyBoardString2.length; i++) {
			String tmpString = keyBoardString2[i];

			/* set up button */
			tmpButton = new Button(this.getContext());
			tmpButton.setIndex(tmpString.charAt(0));
			tmpButton.setReleaseDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_release));
			tmpButton.setPressDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pic_keyboard_key_background_press));
			tmpButton.setTitle(tmpString, Color.WHITE, 16.0f, true);
			tmpButton.setBound(w, h);
			tmpButton.setPosition(x, y);

			this.addView(tmpButton);
			m_symbolButtons[indexInArray] = tmpButton;

			indexInArray++;
			x += w;
		}
	}

	/**
	 * Adds the five editing keys shared by every layout: Delete on the third row, and comma,
	 * space, period and Enter across the fourth. Widths are in tenths of the view: the fourth row
	 * covers 2 to 3, 3 to 7, 7 to 8 and 8 to 10, leaving 0 to 2 for the switch key.
	 */
	private void loadOtherButton() {
		int indexInArray = 0;
		float h = m_height / 4.0F;
		// Row 2, counting from zero, is the third row; with m_height 400 that is y = 200 + 150 =
		// 350.
		float y = h * 2 + m_heightOffset;
		float w = 0;
		float x = 0;
		Button tmpButton = null;
		/* third layer, delete key */
		String keyBoardStringDel[] = { "Del" };
		w = (float) this.getLayoutParams().width / 10 * 1.5F;
		// Delete spans 8.5 to 10 tenths, 1.5 keys wide, ending at the right edge.
		x = (float) this.getLayoutParams().width / 10 * 8.5F;
		tmpButton = new Button(this.getContext());
		// Only this key is given a name. touchEnd checks for the name "Del" to skip sending it on
		// release, because touchBegin already sent index 8 on press.
		tmpButton.setName(keyBoardStringDel[0]);
		tmpButton.setIndex(8); // backspace
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_delete));
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_otherButtons[indexInArray] = tmpButton;
		indexInArray++;

		/* fourth layer */
		y = h * 3 + m_heightOffset;
		String keyBoardStringComma[] = { "," };
		w = (float) this.getLayoutParams().width / 10;
		// The comma starts two key widths in, right after the 2-wide switch key.
		x = w * 2;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(keyBoardStringComma[0].charAt(0));
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_press));
		tmpButton.setTitle(keyBoardStringComma[0], Color.WHITE, 16.0f, true);
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_otherButtons[indexInArray] = tmpButton;
		indexInArray++;

		String keyBoardStringSpace[] = { " " };
		// x advances by the previous key's width, so each key starts where the last one ended; the
		// step must come before w is reassigned for the next key.
		x += w; // start x
		w = (float) this.getLayoutParams().width / 10 * 4;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(keyBoardStringSpace[0].charAt(0));
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_space));
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_otherButtons[indexInArray] = tmpButton;
		indexInArray++;

		x += w; // start x
		String keyBoardStringPeriod[] = { "." };
		w = (float) this.getLayoutParams().width / 10;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(keyBoardStringPeriod[0].charAt(0));
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_press));
		tmpButton.setTitle(keyBoardStringPeriod[0], Color.WHITE, 16.0f, true);
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_otherButtons[indexInArray] = tmpButton;
		indexInArray++;

		String keyBoardStringEnter[] = { "Enter" };
		x += w; // start x
		w = (float) this.getLayoutParams().width / 10 * 2;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(13); // carriage return
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_enter));
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_otherButtons[indexInArray] = tmpButton;
		indexInArray++;
		x += w; // end x
	}

	/**
	 * Adds the switch pair for the lower-case layout. The alt-off ALT key (index 1000) goes at the
	 * left of the third row, and the ?123 key (index 2000), two widths wide, at the left of the
	 * fourth; touchBegin switches on these indices.
	 */
	private void loadSwitchOff123Button() {
		int indexInArray = 0;
		float h = m_height / 4.0F;
		float y = h * 2 + m_heightOffset;
		float w = 0;
		float x = 0;
		Button tmpButton = null;

		/* alt button */
		String altButton[] = { "ALT" };
		w = (float) this.getLayoutParams().width / 10 * 1.5F;
		x = 0;
		y = h * 2 + m_heightOffset;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(1000);
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_off_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_off_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_off));
		tmpButton.setTitle(altButton[0], Color.WHITE, 16.0f, false);
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_switchButtons[indexInArray] = tmpButton;
		indexInArray++;

		/* ?123 button */
		String switchButton[] = { "?123" };
		w = (float) this.getLayoutParams().width / 10 * 2;
		x = 0;
		y = h * 3 + m_heightOffset;
		tmpButton = new Button(this.getContext());
		// Index 2000 in slot 1 marks the letter family; touchBegin reads it to decide which alt
		// flag ALT toggles.
		tmpButton.setIndex(2000);
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_switch_number));
		tmpButton.setTitle(switchButton[0], Color.WHITE, 16.0f, false);
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_switchButtons[indexInArray] = tmpButton;
		indexInArray++;
	}

	/**
	 * Same pair for the upper-case layout; only the ALT key differs, using index 1001 and the
	 * images named for the on state.
	 */
	private void loadSwitchOn123Button() {
		int indexInArray = 0;
		float h = m_height / 4.0F;
		float y = h * 2 + m_heightOffset;
		float w = 0;
		float x = 0;
		Button tmpButton = null;

		/* alt button */
		String altButton[] = { "ALT" };
		w = (float) this.getLayoutParams().width / 10 * 1.5F;
		x = 0;
		y = h * 2 + m_heightOffset;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(1001);
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_on_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_on_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_on));
		tmpButton.setTitle(altButton[0], Color.WHITE, 16.0f, false);
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_switchButtons[indexInArray] = tmpButton;
		indexInArray++;

		/* ?123 button */
		String switchButton[] = { "?123" };
		w = (float) this.getLayoutParams().width / 10 * 2;
		x = 0;
		y = h * 3 + m_heightOffset;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(2000);
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_switch_number));
		tmpButton.setTitle(switchButton[0], Color.WHITE, 16.0f, false);
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_switchButtons[indexInArray] = tmpButton;
		indexInArray++;
	}

	/**
	 * Pair for the number layout: the alt-off ALT key (1000) and the ABC key (2001) that returns
	 * to the letter family.
	 */
	private void loadSwitchOffABCButton() {
		int indexInArray = 0;
		float h = m_height / 4.0F;
		float y = h * 2 + m_heightOffset;
		float w = 0;
		float x = 0;
		Button tmpButton = null;

		/* alt button */
		String altButton[] = { "ALT" };
		w = (float) this.getLayoutParams().width / 10 * 1.5F;
		x = 0;
		y = h * 2 + m_heightOffset;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(1000);
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_off_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_off_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_off));
		tmpButton.setTitle(altButton[0], Color.WHITE, 16.0f, false);
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_switchButtons[indexInArray] = tmpButton;
		indexInArray++;

		/* ABC button */
		String switchButton[] = { "ABC" };
		w = (float) this.getLayoutParams().width / 10 * 2;
		x = 0;
		y = h * 3 + m_heightOffset;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(2001);
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_switch_character));
		tmpButton.setTitle(switchButton[0], Color.WHITE, 16.0f, false);
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_switchButtons[indexInArray] = tmpButton;
		indexInArray++;
	}

	/**
	 * Pair for the symbol layout: the alt-on ALT key (1001) and the ABC key (2001).
	 */
	private void loadSwitchOnABCButton() {
		int indexInArray = 0;
		float h = m_height / 4.0F;
		float y = h * 2 + m_heightOffset;
		float w = 0;
		float x = 0;
		Button tmpButton = null;

		/* alt button */
		String altButton[] = { "ALT" };
		w = (float) this.getLayoutParams().width / 10 * 1.5F;
		x = 0;
		y = h * 2 + m_heightOffset;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(1001);
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_on_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_on_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_alt_switch_on));
		tmpButton.setTitle(altButton[0], Color.WHITE, 16.0f, false);
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_switchButtons[indexInArray] = tmpButton;
		indexInArray++;

		/* ABC button */
		String switchButton[] = { "ABC" };
		w = (float) this.getLayoutParams().width / 10 * 2;
		x = 0;
		y = h * 3 + m_heightOffset;
		tmpButton = new Button(this.getContext());
		tmpButton.setIndex(2001);
		tmpButton.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_release));
		tmpButton.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_background_press));
		tmpButton.setForegroundDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_keyboard_key_switch_character));
		tmpButton.setTitle(switchButton[0], Color.WHITE, 16.0f, false);
		tmpButton.setBound(w, h);
		tmpButton.setPosition(x, y);
		this.addView(tmpButton);
		m_switchButtons[indexInArray] = tmpButton;
		indexInArray++;
	}

	/**
	 * Handles a pointer going down. It maps the point to a key of the current layout, then to an
	 * editing key, then to a switch key. A layout or editing key becomes the pressed key and gets
	 * the popup, backspace is sent at once, and a switch key rebuilds the keyboard immediately.
	 */
	public void touchBegin(MotionEvent e) {
		/* calculate touch point; the keyboard sits at the bottom of the scaled screen */
		int screenHeight = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE).intValue();
		LayoutParams mylp = (LayoutParams) this.getLayoutParams();
		// Converts screen y to view y on the assumption that the view's bottom is at the bottom of
		// the scaled screen. With a scaled screen height of 1280 and a 550-high view, offset is
		// 730, so a touch at y 900 becomes 170, inside the first row (150 to 250).
		float offset = screenHeight - mylp.height;

		int actionIndex;
		// getActionIndex exists only from API level 8; earlier platforms fall back to the first
		// pointer.
		if (Build.VERSION.SDK_INT >= 8) {
			actionIndex = e.getActionIndex();
		} else {
			actionIndex = 0;
		}
		Point touchPoint = new Point(Float.valueOf(e.getX(actionIndex))
				.intValue(),
				Float.valueOf(e.getY(actionIndex) - offset).intValue());
		int touchId = e.getPointerId(actionIndex);
		Button tmpButton = null;
		// The search stops at the first key whose rect holds the point, and layout keys take
		// precedence over the editing keys checked below.
		switch (m_type) {
		case KEYBOARD_TYPE_UPPER_CHARACTER: // character with alt
			for (int i = 0; i < m_upperCaseButtons.length; i++) {
				if (Utility.rectContainPoint(m_upperCaseButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_upperCaseButtons[i];
					break;
				}
			}
			break;

		case KEYBOARD_TYPE_LOWER_CHARACTER: // character without alt
			for (int i = 0; i < m_lowerCaseButtons.length; i++) {
				if (Utility.rectContainPoint(m_lowerCaseButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_lowerCaseButtons[i];
					break;
				}
			}
			break;

		case KEYBOARD_TYPE_NUMBER: // number and symbols without alt
			for (int i = 0; i < m_numberButtons.length; i++) {
				if (Utility.rectContainPoint(m_numberButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_numberButtons[i];
					break;
				}
			}
			break;

		case KEYBOARD_TYPE_SYMBOL: // symbol with alt
			for (int i = 0; i < m_symbolButtons.length; i++) {
				if (Utility.rectContainPoint(m_symbolButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_symbolButtons[i];
					break;
				}
			}
			break;

		default:
			break;
		}

		// Editing keys are searched only when no layout key was hit.
		if (tmpButton == null) {
			for (int i = 0; i < m_otherButtons.length; i++) {
				if (Utility.rectContainPoint(m_otherButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_otherButtons[i];
					break;
				}
			}
		}

		if (tmpButton != null) {
			// Backspace sends on press and does not take over m_pointerTouchButton or
			// m_activeTouchId, so a letter held by another pointer stays pressed.
			if (tmpButton.getIndex() == 8) { // backspace
				tmpButton.touchBegin(touchId);
				MessageManager.singleton().sendKeyBoard(tmpButton.getIndex());
			} else {
				m_activeTouchId = touchId;
				// A key still held by an earlier pointer is committed now: its code is sent and it
				// is released before the new key takes over, so two overlapping presses both
				// produce input. The earlier popup is removed with it.
				if (m_pointerTouchButton != null) {
					MessageManager.singleton().sendKeyBoard(m_pointerTouchButton.getIndex());
					m_pointerTouchButton.touchEnd();

					// remove instraction button
					this.removeView(m_instruction);
					m_instruction = null;
				}
				m_pointerTouchButton = tmpButton;
				m_pointerTouchButton.touchBegin(touchId);

				/* load intruction */
				this.loadIntructionButton();

				// Centers the popup over the key and puts its bottom on the key's top edge. For an
				// 800-wide view, a key at x 80 that is 80 wide and a 200-wide popup give x = 80 +
				// 40 − 100 = 20.
				float x = m_pointerTouchButton.getPosition().x
						+ m_pointerTouchButton.getRect().width() / 2.0F
						- m_instruction.getRect().width() / 2.0F;

				float y = m_pointerTouchButton.getPosition().y
						- (float) m_instruction.getRect().height();

				// Keeps the popup inside the view horizontally. The 'q' key at x 0 would give −60
				// and is moved to 0; a key at the right edge is moved to width − 200.
				if (x < 0) {
					x = 0;
				} else if (x + m_instruction.getRect().width() > this
						.getLayoutParams().width) {
					x = this.getLayoutParams().width
							- m_instruction.getRect().width();
				}

				String instructionNote = m_pointerTouchButton.getTitle();
				// A key without a title gets no popup; the new m_instruction stays built but is
				// not added to the view.
				if (instructionNote == null) {
					return;
				}

				// The title size is a third of the popup width, about 66.7 for a 200-wide popup.
				m_instruction.setTitle(instructionNote, Color.BLACK,
						(float) m_instruction.getRect().width() / 3, true);
				m_instruction.setPosition(x, y);
				this.addView(m_instruction);
			}

			// A hit on a layout or editing key never falls through to the switch keys.
			return;
		}

		/* change keyboard */
		for (int i = 0; i < m_switchButtons.length; i++) {
			// A switch key acts on press: its touchBegin is called, then the layout is rebuilt,
			// which removes it and creates fresh switch keys.
			if (Utility.rectContainPoint(m_switchButtons[i].getRect(),
					touchPoint)) {
				m_switchButtons[i].touchBegin(touchId);
				switch (m_switchButtons[i].getIndex()) {
				case 1000: // alt off
				case 1001: // alt on
					// Slot 1 holding 2000 means the ?123 key is present, so a letter layout is
					// showing and ALT flips between lower and upper case; otherwise it flips
					// between numbers and symbols. Each toggle also updates the remembered flag
					// for that family.
					if (m_switchButtons[1].getIndex() == 2000) { // character
						// switch
						if (m_characterSwitchType == SwitchType.SWTICH_TYPE_OFF) {
							m_characterSwitchType = SwitchType.SWITCH_TYPE_ON;
							this.loadKeyboardWithType(KeyboardType.KEYBOARD_TYPE_UPPER_CHARACTER);
						} else {
							m_characterSwitchType = SwitchType.SWTICH_TYPE_OFF;
							this.loadKeyboardWithType(KeyboardType.KEYBOARD_TYPE_LOWER_CHARACTER);
						}
					} else { // number switch
						if (m_numberSwitchType == SwitchType.SWTICH_TYPE_OFF) {
							m_numberSwitchType = SwitchType.SWITCH_TYPE_ON;
							this.loadKeyboardWithType(KeyboardType.KEYBOARD_TYPE_SYMBOL);
						} else {
							m_numberSwitchType = SwitchType.SWTICH_TYPE_OFF;
							this.loadKeyboardWithType(KeyboardType.KEYBOARD_TYPE_NUMBER);
						}
					}
					break;

				// Enters the number family in whichever alt state it was last left.
				case 2000:// keyboard ?123
					if (m_numberSwitchType == SwitchType.SWTICH_TYPE_OFF) {
						this.loadKeyboardWithType(KeyboardType.KEYBOARD_TYPE_NUMBER);
					} else {
						this.loadKeyboardWithType(KeyboardType.KEYBOARD_TYPE_SYMBOL);
					}
					break;

				// Back to letters, in upper case if ALT was last on there.
				case 2001:// keyboard ABC
					if (m_characterSwitchType == SwitchType.SWTICH_TYPE_OFF) {
						this.loadKeyboardWithType(KeyboardType.KEYBOARD_TYPE_LOWER_CHARACTER);
					} else {
						this.loadKeyboardWithType(KeyboardType.KEYBOARD_TYPE_UPPER_CHARACTER);
					}

					break;

				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Tracks a sliding finger for the active pointer only. When it enters a different key, the old
	 * key is released and the new one pressed without sending anything, and the popup follows it;
	 * sliding onto a switch key marks it and drops the popup. touchEnd later sends the key under
	 * the finger.
	 */
	public void touchMove(MotionEvent e) {
		/* calculate touch point; the keyboard sits at the bottom of the scaled screen */
		int screenHeight = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE).intValue();
		LayoutParams mylp = (LayoutParams) this.getLayoutParams();
		float offset = screenHeight - mylp.height;

		int actionIndex;
		if (Build.VERSION.SDK_INT >= 8) {
			actionIndex = e.getActionIndex();
		} else {
			actionIndex = 0;
		}
		Point touchPoint = new Point(Float.valueOf(e.getX(actionIndex))
				.intValue(),
				Float.valueOf(e.getY(actionIndex) - offset).intValue());
		int touchId = e.getPointerId(actionIndex);
		Button tmpButton = null;
		// Pressing backspace or a switch key does not set m_activeTouchId, so moves are followed
		// only for the pointer of the last press on another key.
		if (m_activeTouchId != touchId) {
			return;
		}

		switch (m_type) {
		case KEYBOARD_TYPE_UPPER_CHARACTER: // character with alt
			for (int i = 0; i < m_upperCaseButtons.length; i++) {
				if (Utility.rectContainPoint(m_upperCaseButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_upperCaseButtons[i];
					break;
				}
			}
			break;

		case KEYBOARD_TYPE_LOWER_CHARACTER: // character without alt
			for (int i = 0; i < m_lowerCaseButtons.length; i++) {
				if (Utility.rectContainPoint(m_lowerCaseButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_lowerCaseButtons[i];
					break;
				}
			}
			break;

		case KEYBOARD_TYPE_NUMBER: // number and symbols without alt
			for (int i = 0; i < m_numberButtons.length; i++) {
				if (Utility.rectContainPoint(m_numberButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_numberButtons[i];
					break;
				}
			}
			break;

		case KEYBOARD_TYPE_SYMBOL: // symbol with alt
			for (int i = 0; i < m_symbolButtons.length; i++) {
				if (Utility.rectContainPoint(m_symbolButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_symbolButtons[i];
					break;
				}
			}
			break;

		default:
			break;
		}

		if (tmpButton == null) {
			for (int i = 0; i < m_otherButtons.length; i++) {
				if (Utility.rectContainPoint(m_otherButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_otherButtons[i];
					break;
				}
			}
		}

		if (tmpButton != null) {
			// Staying within the same key changes nothing.
			if (m_pointerTouchButton == tmpButton) {
				return;
			}

			// Ending the old key before beginning the new one keeps a single key in the pressed
			// state.
			if (m_pointerTouchButton != null) {
				m_pointerTouchButton.touchEnd();
				m_pointerTouchButton = tmpButton;
				m_pointerTouchButton.touchBegin(touchId);
			} else {
				m_pointerTouchButton = tmpButton;
				m_pointerTouchButton.touchBegin(touchId);
			}

			String instructionNote = m_pointerTouchButton.getTitle();
			if (instructionNote != null) {
				// The popup may have been removed by an earlier move over an untitled or switch
				// key, so it is rebuilt and added before positioning; unlike touchBegin, here it
				// is added before its title is set.
				if (m_instruction == null) {
					this.loadIntructionButton();
					this.addView(m_instruction);
				}

				float x = m_pointerTouchButton.getPosition().x
						+ m_pointerTouchButton.getRect().width() / 2.0F
						- m_instruction.getRect().width() / 2.0F;

				float y = m_pointerTouchButton.getPosition().y
						- (float) m_instruction.getRect().height();

				if (x < 0) {
					x = 0;
				} else if (x + m_instruction.getRect().width() > this
						.getLayoutParams().width) {
					x = this.getLayoutParams().width
							- m_instruction.getRect().width();
				}

				m_instruction.setTitle(instructionNote, Color.BLACK,
						(float) m_instruction.getRect().width() / 3, true);
				m_instruction.setPosition(x, y);
			} else {
				// Keys without a title hide the popup; the field goes to null so the next titled
				// key rebuilds it.
				this.removeView(m_instruction);
				m_instruction = null;
			}
			return;
		}

		/* repeat for switch button */
		for (int i = 0; i < m_switchButtons.length; i++) {
			// A switch key can become the pressed key while sliding, but the layout changes only
			// in touchBegin.
			if (Utility.rectContainPoint(m_switchButtons[i].getRect(),
					touchPoint)) {
				if (m_pointerTouchButton != null) {
					m_pointerTouchButton.touchEnd();
					m_pointerTouchButton = m_switchButtons[i];
					m_pointerTouchButton.touchBegin(touchId);
					if (m_instruction != null) {
						this.removeView(m_instruction);
						m_instruction = null;
					}
				} else {
					m_pointerTouchButton = m_switchButtons[i];
					m_pointerTouchButton.touchBegin(touchId);
				}
				break;
			}
		}
	}

	/**
	 * Handles a pointer going up, for the active pointer only. It sends the code of the key under
	 * the finger when this pointer pressed that key, skipping Delete, then clears the pressed key
	 * and the popup whatever was hit.
	 */
	public void touchEnd(MotionEvent e) {
		/* calculate touch point; the keyboard sits at the bottom of the scaled screen */
		int screenHeight = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE).intValue();
		LayoutParams mylp = (LayoutParams) this.getLayoutParams();
		float offset = screenHeight - mylp.height;

		int actionIndex;
		if (Build.VERSION.SDK_INT >= 8) {
			actionIndex = e.getActionIndex();
		} else {
			actionIndex = 0;
		}
		// Casting with (int) truncates the same way as intValue in the other handlers.
		Point touchPoint = new Point((int) e.getX(actionIndex),
				(int) (e.getY(actionIndex) - offset));
		int touchId = e.getPointerId(actionIndex);
		Button tmpButton = null;
		if (m_activeTouchId != touchId) {
			return;
		}

		switch (m_type) {
		case KEYBOARD_TYPE_UPPER_CHARACTER: // character with alt
			for (int i = 0; i < m_upperCaseButtons.length; i++) {
				if (Utility.rectContainPoint(m_upperCaseButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_upperCaseButtons[i];
					break;
				}
			}
			break;

		case KEYBOARD_TYPE_LOWER_CHARACTER: // character without alt
			for (int i = 0; i < m_lowerCaseButtons.length; i++) {
				if (Utility.rectContainPoint(m_lowerCaseButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_lowerCaseButtons[i];
					break;
				}
			}
			break;

		case KEYBOARD_TYPE_NUMBER: // number and symbols without alt
			for (int i = 0; i < m_numberButtons.length; i++) {
				if (Utility.rectContainPoint(m_numberButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_numberButtons[i];
					break;
				}
			}
			break;

		case KEYBOARD_TYPE_SYMBOL: // symbol with alt
			for (int i = 0; i < m_symbolButtons.length; i++) {
				if (Utility.rectContainPoint(m_symbolButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_symbolButtons[i];
					break;
				}
			}
			break;

		default:
			break;
		}

		if (tmpButton == null) {
			for (int i = 0; i < m_otherButtons.length; i++) {
				if (Utility.rectContainPoint(m_otherButtons[i].getRect(),
						touchPoint)) {
					tmpButton = m_otherButtons[i];
					break;
				}
			}
		}

		/* post input flag */
		if (tmpButton != null) {
			// The key must report this pointer's id, as given to its touchBegin from touchBegin or
			// touchMove; a key under the finger that this pointer never pressed sends nothing.
			if (tmpButton.getTouchId() == touchId) {
				// Delete was already sent on press, so its release only ends its touch.
				if (!tmpButton.getName().equals("Del")) {
					MessageManager.singleton().sendKeyBoard(tmpButton.getIndex());
				}
				tmpButton.touchEnd();
				m_pointerTouchButton = null;

				if (m_instruction != null) {
					this.removeView(m_instruction);
					m_instruction = null;
				}
			}
		}

		/* repeat for switch button */
		if (tmpButton == null) {
			// Releasing over a switch key only ends its touch; the layout already changed on
			// press.
			for (int i = 0; i < m_switchButtons.length; i++) {
				if (Utility.rectContainPoint(m_switchButtons[i].getRect(),
						touchPoint)) {
					m_switchButtons[i].touchEnd();
					if (m_instruction != null) {
						this.removeView(m_instruction);
						m_instruction = null;
					}
					break;
				}
			}
		}

		// Always clears the pressed key and the popup at the end, which covers a release outside
		// every key and a release over a key other than the pressed one.
		if (m_pointerTouchButton != null) {
			m_pointerTouchButton.touchEnd();
		}
		m_pointerTouchButton = null;

		if (m_instruction != null) {
			this.removeView(m_instruction);
		}
		m_instruction = null;
	}
}
