/*
 * Holds a mutable pair of float x and y values; append adds another size component-wise, clone
 * returns a new copy, and toString prints 3.0 and 4.0 as 3.0x4.0.
 */
package org.ralririx;

public class Size {
    public float x = 0;
    public float y = 0;

    public Size() {
    }

    public Size(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void append(Size s) {
        x += s.x;
        y += s.y;
    }

    @Override
    public String toString() {
        return x + "x" + y;
    }

    @Override
    public Size clone() {
        return new Size(x, y);
    }
}
