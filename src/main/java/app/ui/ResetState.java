/*
 * Resets the inherited fields to state 2, an empty data array and zero size.
 */
package app.ui;

public final class ResetState extends BaseState {
    @Override
    public final void reset() {
        this.state = 2;
        this.data = new byte[0];
        this.size = 0;
    }
}
