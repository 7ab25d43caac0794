/*
 * Builds the scripted input for each tutorial level: get maps a level number to a Script. Each
 * appended step takes one argument c and calls one action on it, such as touching an editor,
 * swiping the keyboard, pressing a ButtonText key or clearing. Steps are appended in the order
 * they are meant to run, so reordering lines changes what is typed and into which editor. Every
 * defined level starts with touchEditor(0) and ends with an empty step followed by clear, and the
 * four levels pass the same 1500 to the Script constructor.
 */
package org.ralririx.tutorial;

import org.ralririx.keyboard.ButtonText;

/**
 * Holds no fields; all level content lives in the switch inside get.
 */
class Scripts {
    /**
     * Builds a new Script on every call, so two runs of one level never share a Script object.
     * Levels other than 1 to 4 yield null, which callers must handle.
     */
    static Script get(int level) {
        // Each case returns directly, so no case falls through into the next.
        switch (level) {
            case 1:
                // Level 1 fills three editors: a, equally, 2 in editor 0; b, equally, 3 after the
                // first touchToCreateEditor; then a, multiply, 4, plus, b after the second. Each
                // letter key follows swipeKeyboardRight(2), and swipeKeyboardLeft(1) comes before
                // the digit or operator keys that follow. equally is pressed before that left
                // swipe.
                return new Script(1500)
                        .append(c -> c.touchEditor(0))
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.pressKey(ButtonText.a))
                        .append(c -> c.pressKey(ButtonText.equally))
                        .append(c -> c.swipeKeyboardLeft(1))
                        .append(c -> c.pressKey(ButtonText._2))
                        .append(c -> c.touchToCreateEditor())
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.pressKey(ButtonText.b))
                        .append(c -> c.pressKey(ButtonText.equally))
                        .append(c -> c.swipeKeyboardLeft(1))
                        .append(c -> c.pressKey(ButtonText._3))
                        .append(c -> c.touchToCreateEditor())
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.pressKey(ButtonText.a))
                        .append(c -> c.swipeKeyboardLeft(1))
                        .append(c -> c.pressKey(ButtonText.multiply))
                        .append(c -> c.pressKey(ButtonText._4))
                        .append(c -> c.pressKey(ButtonText.plus))
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.pressKey(ButtonText.b))
                        .append(c -> c.swipeKeyboardLeft(1))
                        // idle step before clearing
                        .append(c -> {})
                        .append(c -> c.clear());
            case 2:
                // Level 2 types y, brackets, x, equally, 3, x, plus, 5 into editor 0, then y,
                // brackets, 2 and y, brackets, 5 into two created editors. It uses the same
                // right-2 and left-1 swipe pattern and ends with the same empty step and clear.
                return new Script(1500)
                        .append(c -> c.touchEditor(0))
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.pressKey(ButtonText.y))
                        .append(c -> c.pressKey(ButtonText.brackets))
                        .append(c -> c.pressKey(ButtonText.x))
                        .append(c -> c.pressKey(ButtonText.equally))
                        .append(c -> c.swipeKeyboardLeft(1))
                        .append(c -> c.pressKey(ButtonText._3))
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.pressKey(ButtonText.x))
                        .append(c -> c.swipeKeyboardLeft(1))
                        .append(c -> c.pressKey(ButtonText.plus))
                        .append(c -> c.pressKey(ButtonText._5))
                        .append(c -> c.touchToCreateEditor())
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.pressKey(ButtonText.y))
                        .append(c -> c.pressKey(ButtonText.brackets))
                        .append(c -> c.swipeKeyboardLeft(1))
                        .append(c -> c.pressKey(ButtonText._2))
                        .append(c -> c.touchToCreateEditor())
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.pressKey(ButtonText.y))
                        .append(c -> c.pressKey(ButtonText.brackets))
                        .append(c -> c.swipeKeyboardLeft(1))
                        .append(c -> c.pressKey(ButtonText._5))
                        .append(c -> {})
                        .append(c -> c.clear());
            case 3:
                // Level 3 uses no swipes, so every key it presses is reached without changing the
                // keyboard. A doubleTouchEditor step sits between the typed operands: index 0
                // before multiply, 4 in the first editor, and index 1 before divide, 5 after the
                // created editor gets 2, plus, 8.
                return new Script(1500)
                        .append(c -> c.touchEditor(0))
                        .append(c -> c.pressKey(ButtonText._3))
                        .append(c -> c.pressKey(ButtonText.plus))
                        .append(c -> c.pressKey(ButtonText._2))
                        .append(c -> c.doubleTouchEditor(0))
                        .append(c -> c.pressKey(ButtonText.multiply))
                        .append(c -> c.pressKey(ButtonText._4))
                        .append(c -> c.touchToCreateEditor())
                        .append(c -> c.pressKey(ButtonText._2))
                        .append(c -> c.pressKey(ButtonText.plus))
                        .append(c -> c.pressKey(ButtonText._8))
                        .append(c -> c.doubleTouchEditor(1))
                        .append(c -> c.pressKey(ButtonText.divide))
                        .append(c -> c.pressKey(ButtonText._5))
                        .append(c -> {})
                        .append(c -> c.clear());
            case 4:
                // Level 4 moves the keyboard one index per swipe: left 1 then 0 to reach cos,
                // right 1 then 2 to return for x, and right 2 then 3 for plot, then back through 2
                // and 1. hideKeyboard runs before the empty step and clear.
                return new Script(1500)
                        .append(c -> c.touchEditor(0))
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.pressKey(ButtonText.y))
                        .append(c -> c.pressKey(ButtonText.brackets))
                        .append(c -> c.pressKey(ButtonText.x))
                        .append(c -> c.pressKey(ButtonText.equally))
                        .append(c -> c.swipeKeyboardLeft(1))
                        .append(c -> c.swipeKeyboardLeft(0))
                        .append(c -> c.pressKey(ButtonText.cos))
                        .append(c -> c.swipeKeyboardRight(1))
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.pressKey(ButtonText.x))
                        .append(c -> c.swipeKeyboardLeft(1))
                        .append(c -> c.touchToCreateEditor())
                        .append(c -> c.swipeKeyboardRight(2))
                        .append(c -> c.swipeKeyboardRight(3))
                        .append(c -> c.pressKey(ButtonText.plot))
                        .append(c -> c.swipeKeyboardLeft(2))
                        .append(c -> c.pressKey(ButtonText.y))
                        .append(c -> c.swipeKeyboardLeft(1))
                        .append(c -> c.hideKeyboard())
                        .append(c -> {})
                        .append(c -> c.clear());
            // Any level number with no case, including zero and negatives, falls here.
            default:
                return null;
        }
    }
}
