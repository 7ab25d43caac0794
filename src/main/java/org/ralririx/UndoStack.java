/*
 * Records edits to a set of editors so they can be undone and redone, using two lists plus one
 * pending item held outside both. Expression edits arrive through put and stay pending in current,
 * so a later put with the same editor, text and selection path is dropped. Each new entry pushes
 * the pending one onto the undo list and empties the redo list. Structural events (creation,
 * deletion, clear, attach, detach) are added and flushed at once, so they never stay pending. undo
 * and redo move items between the two lists, keeping an expression item as the new pending one.
 */
package org.ralririx;

import java.util.LinkedList;

public class UndoStack {

    private static final String TAG = "UndoStack";

    private LinkedList<Item> undo = new LinkedList<Item>();
    private LinkedList<Item> redo = new LinkedList<Item>();

    /**
     * Pending item that is on neither list; only EXPRESSION items stay here, since every
     * structural put flushes and undo/redo set it to null for other types.
     */
    private Item current;

    public boolean isEmpty() {
        return undo.isEmpty() && redo.isEmpty();
    }

    public boolean isRedoEmpty() {
        return redo.isEmpty();
    }

    /**
     * Counts only the two lists; a pending item in current is not included, the same as in
     * isEmpty.
     */
    public int size() {
        return undo.size() + redo.size();
    }

    /**
     * Pops the newest undo item and moves the old pending item to redo; an expression item becomes
     * pending, while a structural one goes straight to redo. Example: undo=[A,B], current=C, all
     * expressions: returns B, redo=[C], current=B.
     */
    public Item undo() {
        Item item = pollLast(undo);
        if (item == null) {
            return null;
        }

        if (current != null) {
            redo.add(current);
        }
        if (item.type == ItemType.EXPRESSION) {
            current = item;
        } else {
            current = null;
            redo.add(item);
        }

        return item;
    }

    /**
     * Mirror of undo with the lists swapped: the old pending item returns to undo, and a
     * structural item is pushed onto undo rather than held.
     */
    public Item redo() {
        Item item = pollLast(redo);
        if (item == null) {
            return null;
        }

        if (current != null) {
            undo.add(current);
        }
        if (item.type == ItemType.EXPRESSION) {
            current = item;
        } else {
            current = null;
            undo.add(item);
        }

        return item;
    }

    boolean isPreviousCreateOrDelete() {
        Item item = peekLast(undo);
        return item != null && (item.type == ItemType.CREATE || item.type == ItemType.DELETE);
    }

    /**
     * Unlike isPreviousCreateOrDelete, this also matches DELETE_ALL, ATTACHED and DEATTACHED
     * entries.
     */
    boolean isNextCreateOrDelete() {
        Item item = peekLast(redo);
        return item != null && (item.type == ItemType.CREATE || item.type == ItemType.DELETE
                || item.type == ItemType.DELETE_ALL || item.type == ItemType.ATTACHED
                || item.type == ItemType.DEATTACHED);
    }

    private Item peekLast(LinkedList<Item> list) {
        return list.isEmpty() ? null : list.getLast();
    }

    private Item pollLast(LinkedList<Item> list) {
        return list.isEmpty() ? null : list.removeLast();
    }

    public void putCreation(int index) {
        Logger.log(TAG, "putCreation: " + index);
        add(new Item(index, ItemType.CREATE));
        flush();
    }

    public void putDeletion(int index) {
        Logger.log(TAG, "putDeletion: " + index);
        add(new Item(index, ItemType.DELETE));
        flush();
    }

    /**
     * The selection path is recorded only when the editor has a selection; otherwise the item
     * keeps a null path.
     */
    public void putDetach(int editorIndex, Editor editor) {
        String expression = editor.getSaveText();
        String path = null;
        if (editor.selected()) {
            path = editor.getSelectedNode().getPath();
        }
        Logger.log(TAG, "putDetach: " + editorIndex);
        add(new Item(editorIndex, expression, path, ItemType.DEATTACHED));
        flush();
    }

    public void putAttach(int editorIndex, Editor editor) {
        String expression = editor.getSaveText();
        String path = null;
        if (editor.selected()) {
            path = editor.getSelectedNode().getPath();
        }
        Logger.log(TAG, "putAttach: " + editorIndex);
        add(new Item(editorIndex, expression, path, ItemType.ATTACHED));
        flush();
    }

    public void putClear(String expression) {
        Logger.log(TAG, "putClear: " + expression);
        add(new Item(0, expression, ItemType.DELETE_ALL));
        flush();
    }

    /**
     * Any new entry invalidates redo history, so the redo list is emptied after the old pending
     * item is pushed to undo.
     */
    private void add(Item item) {
        if (current != null) {
            undo.add(current);
        }
        current = item;
        redo.clear();
    }

    void flush() {
        if (current != null) {
            undo.add(current);
            current = null;
        }
    }

    public void put(int editorIndex, Editor editor) {
        // Negative editor indexes record nothing.
        if (editorIndex < 0) {
            return;
        }

        String expression = editor.getSaveText();
        String path = editor.getSelectedNode().getPath();

        final Item item = current;
        boolean add = true;
        // Skips the entry when the pending item has the same editor index, text and path, so
        // repeated puts of an unchanged state record nothing; the undo list itself is not checked.
        if (item != null) {
            if (item.editorIndex == editorIndex) {
                if (expression.equals(item.expression)) {
                    if (path.equals(item.path)) {
                        add = false;
                    }
                }
            }
        }

        if (add) {
            add(new Item(editorIndex, editor.getSaveText(), editor.getSelectedNode().getPath()));
            Logger.log(TAG, "put: index: " + editorIndex + ", expression: " + expression + ", path: " + path);
        }
    }

    public void clear() {
        undo.clear();
        redo.clear();
        current = null;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        if (current != null) {
            builder.append(current).append('\n');
        }

        // The redo list is not printed.
        for (Item u : undo) {
            builder.append(u).append('\n');
        }

        return builder.toString();
    }

    static class Item {
        private int editorIndex;
        private String expression;
        private String path;
        private ItemType type;

        private Item() {
        }

        Item(int editorIndex, String expression, String path) {
            this(editorIndex, expression, path, ItemType.EXPRESSION);
        }

        Item(int editorIndex, String expression, ItemType type) {
            this(editorIndex, expression, null, type);
        }

        Item(int editorIndex, ItemType type) {
            this(editorIndex, null, null, type);
        }

        Item(int editorIndex, String expression, String path, ItemType type) {
            this.editorIndex = editorIndex;
            this.expression = expression;
            this.path = path;
            this.type = type;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "editorIndex=" + editorIndex +
                    ", expression='" + expression + '\'' +
                    ", path='" + path + '\'' +
                    ", type=" + type +
                    '}';
        }

        public int getEditorIndex() {
            return editorIndex;
        }

        public String getExpression() {
            return expression;
        }

        public String getPath() {
            return path;
        }

        public ItemType getType() {
            return type;
        }
    }

    enum ItemType {
        EXPRESSION, CREATE, DELETE, DELETE_ALL, ATTACHED, DEATTACHED
    }
}
