// Stand-in for the data-binding library's ViewDataBinding, which is not served here: a plain base
// class with the members the app calls (the root view and setVariable). Bindings are written by hand.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    /** The outermost view of the bound layout. */
    public View getRoot() {
        return root;
    }

    /** Sets the layout variable with the given id; false when the layout has no such variable. */
    public abstract boolean setVariable(int variableId, Object value);
}
