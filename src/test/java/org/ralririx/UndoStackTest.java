/*
 * The tests type into editors through tapEditor, type and newLine, then click undo and redo in the
 * menu. After each step they check the editor count, texts and answers.
 */
package org.ralririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.ralririx.keyboard.ButtonText;

/**
 * Undo and redo from the menu take a new, deleted, cleared or moved editor back together with the
 * edits beside it.
 */
public class UndoStackTest extends AppTest {

    private void undo() {
        shadowOf(activity).clickMenuItem(R.id.undo);
    }

    private void redo() {
        shadowOf(activity).clickMenuItem(R.id.redo);
    }

    /**
     * Backspace on the new empty line deletes it. The first undo brings that line back and the
     * second takes back the newLine. The two redos then replay both steps in the same order.
     */
    @Test
    public void aDeletedLineComesBackAndGoesAgain() {
        tapEditor(editor(0));
        type("1");
        newLine();
        press(ButtonText.backspace);
        assertEquals(1, editorCount());
        undo();
        assertEquals(2, editorCount());
        undo();
        assertEquals(1, editorCount());
        assertEquals("1", editor(0).getText());
        redo();
        assertEquals(2, editorCount());
        redo();
        assertEquals(1, editorCount());
    }

    /**
     * Clear all leaves one editor holding %empty%. A single undo brings back both lines with their
     * text.
     */
    @Test
    public void clearAllIsOneStep() {
        tapEditor(editor(0));
        type("4");
        newLine();
        type("5");
        shadowOf(activity).clickMenuItem(R.id.clearAll);
        assertEquals(1, editorCount());
        undo();
        assertEquals(2, editorCount());
        assertEquals("5", editor(1).getText());
        redo();
        assertEquals(1, editorCount());
        assertEquals("%empty%", editor(0).getText());
    }

    /**
     * Dragging the first editor to just above the bottom of the second puts a*3 first, where it
     * has no answer. Undo restores the order, so a*3 sees a=2 again and answers 6.
     */
    @Test
    public void aMovedLineGoesBackToItsPlace() {
        tapEditor(editor(0));
        type("a=2");
        Editor product = newLine();
        type("a*3");
        drag(editor(0), product.getBottom() - 5);
        assertEquals("a=2", editor(1).getText());
        undo();
        assertEquals("a=2", editor(0).getText());
        assertEquals("6", editor(1).getAnswer());
        redo();
        assertEquals("a*3", editor(0).getText());
        assertNull(editor(0).getAnswer());
    }
}
