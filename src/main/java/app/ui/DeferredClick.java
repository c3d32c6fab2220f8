package app.ui;

import com.talvenia.app.QuickTile;

/**
 * Kind 4: the tile tap that QuickTile deferred until the device is unlocked. Once unlocked, the
 * tap runs again and takes the unlocked path.
 */
public final class DeferredClick implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredClick(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ((QuickTile) this.target).onClick();
    }
}
